/*
 * Reads area rows of the address_area table for a city, offering a paged search by title mask and
 * a count per city, with row mapping inherited from the city-item base DAO.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;

public class AreaDao
	extends AbstractCityItemDao<Area>
{
	public AreaDao( Connection con )
	{
		super( con, "address_area" );
	}

	@Override
	protected Area newBean()
	{
		return new Area();
	}

    public void searchAreaList( SearchResult<Area> searchResult, int cityId, String areaMask )
    {
        if(searchResult != null) {
            // The mapper logs a failing row and returns null for it instead of throwing.
            super.searchStreetList(searchResult, cityId, areaMask, rs -> {
                try {
                    return getFromRS(rs);
                } catch (Exception ex) {
                    logError(ex);
                }
                return null;
            });
        }
    }

    public int cityAreaCount( int cityId )
            throws BGException
    {
        return getEntityCount( cityId, "cityid" );
    }
}
