/*
 * Data access for quarters in the address_quarter table, built on AbstractCityItemDao, which
 * supplies the table handling, result mapping and search.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;

public class QuarterDao extends AbstractCityItemDao<Quarter> {

    public QuarterDao(Connection con) {
        super(con, "address_quarter");
    }

    @Override
    protected Quarter newBean() {
        return new Quarter();
    }

    public void searchQuarterList(SearchResult<Quarter> searchResult, int cityId, String quarterMask) {
        if (searchResult != null) {
            // Reuses the base searchStreetList with getFromRS as the row mapper; a row that fails
            // to map is logged and yields null.
            super.searchStreetList(searchResult, cityId, quarterMask, rs -> {
                try {
                    return getFromRS(rs);
                } catch (Exception ex) {
                    logError(ex);
                    return null;
                }
            });
        }
    }

    public int cityQuarterCount(int cityId)
            throws BGException {
        // Counts quarters whose cityid equals the given city id.
        return getEntityCount(cityId, "cityid");
    }
}
