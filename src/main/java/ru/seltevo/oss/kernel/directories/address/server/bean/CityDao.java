/*
 * Persists cities in address_city and serves them as a directory, reading each row together with
 * its country through a LEFT JOIN on address_country aliased as country. Row mapping builds a
 * Country from the joined columns and attaches it to the city. The query builders and listImpl
 * supply that join for the inherited read methods, while updateImpl, the search and the count
 * methods work on the table directly.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

public class CityDao
	extends AbstractAddressDao<City>
	implements Directory<City> 
{
	public CityDao( Connection con )
	{
		super( con, "address_city" );
	}

	@Override
	protected City newBean()
	{
		return new City();
	}

	@Override
	protected City getFromRS(ResultSet rs)
			throws SQLException, BGException
	{
		Country country = new Country();
		// With no matching country the LEFT JOIN yields nulls, which getInt reads as 0 and
		// getString as null.
		country.setId( rs.getInt( "country.id" ) );
		country.setTitle( rs.getString( "country.title" ) );

		City result = super.getBaseFromRS(rs);
		result.setCountryId( rs.getInt( "country_id" ) );
		result.setCountry( country );
		return result;
	}

	protected List<City> listImpl(Page page, String filter, String orderBy, Object... params )
			throws BGException, SQLException
	{
		String join = "LEFT JOIN address_country AS country ON " + tableName + ".country_id=country.id ";

		return super.listImpl(page, "*", join, filter, orderBy, params);
	}

	protected String getQueryById() {
		return "SELECT * FROM " + tableName + " LEFT JOIN " +
				"address_country AS country ON " + tableName + ".country_id=country.id " +
				"WHERE " + tableName + ".id=?";
	}

	@Override
	protected String getQuery() {
		// The text ends with the table name and a dot, so it is only complete once a column
		// condition such as id=? is appended.
		return "SELECT " + tableName + ".*, country.* FROM " + tableName + " LEFT JOIN " +
				"address_country AS country ON " + tableName + ".country_id=country.id  WHERE " +
				tableName + ".";
	}

	@Override
	protected void updateImpl(City city)
			throws BGException, SQLException
	{
		// A positive id with no existing row falls through to INSERT carrying that id; id 0 also
		// inserts, and the new id is then read back from the generated keys.
		City old = city.getId() > 0 ? get(city.getId()) : null;
		boolean update = old != null;
		String query = update ?
				"UPDATE "+tableName+" SET country_id=?, title_prefix=?, title=?, title_suffix=? WHERE id=?"
				:
				"INSERT INTO "+tableName+
				" (country_id, title_prefix, title, title_suffix, id) VALUES (?, ?, ?, ?, ?)";

		try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			// Both statements list id last, so one binding order serves UPDATE and INSERT.
			int index = 1;

			ps.setInt(index++, city.getCountryId());
			ps.setString(index++, city.getTitlePrefix());
			ps.setString(index++, city.getTitle());
			ps.setString(index++, city.getTitleSuffix());
			ps.setInt(index++, city.getId());

			ps.executeUpdate();

			if (!update) {
				// установим ИД добавленной записи
				city.setId( ServerUtils.lastInsertId(ps) );
			}
		}
	}

	@Override
	public List<City> directoryItems()
			throws Exception
	{
		// The city columns are selected before the country columns so that duplicate names such as
		// id and title resolve to the city's values.
		return super.listImpl(new Page(), tableName + ".*, country.*",
				"LEFT JOIN address_country AS country ON country.id=country_id",
				null,
				tableName + ".title");
	}

	public List<City> list( int countryId )
			throws BGException
	{
		return super.list( "country_id=?",
				tableName + ".title",
				countryId );
	}

	public List<City> list( int countryId, String title )
			throws BGException
	{
		// Each boolean makes its filter optional: countryId 0 with title "Mos" binds (true OR
		// country_id=0) AND (false OR title LIKE 'Mos%'), returning cities of every country whose
		// titles start with Mos.
		return super.list( "(? OR country_id=?) AND (? OR " + tableName + ".title LIKE ?)",
				tableName + ".title",
				countryId <= 0, countryId, Utils.isBlankString(title), title + "%" );
	}

	@Override
	public City getDirectoryItem( String name )
			throws Exception
	{
		return super.get( tableName + ".title=?", name );
	}

	public City get( String name, int countryId )
			throws BGException
	{
		return super.get( tableName + ".title=? AND " + tableName + ".country_id=?", name, countryId );
	}

	public void searchCityList( SearchResult<City> searchResult, int countryId, String cityMask )
			throws BGException
	{
		// A null searchResult is ignored; otherwise rows are appended to its existing list.
		if(searchResult != null) {
			Page page = searchResult.getPage();
			List<City> list = searchResult.getList();

			// The mask goes into LIKE unchanged, so the caller supplies any wildcards;
			// SQL_CALC_FOUND_ROWS lets foundRows report the total without the page limit.
			String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + " LEFT JOIN " +
					"address_country AS country ON " + tableName + ".country_id=country.id  WHERE true" +
					((countryId > 0) ? " AND " + tableName + ".country_id=?" : "") +
					((cityMask != null && !cityMask.isEmpty()) ? " AND " + tableName + ".title LIKE ?" : "") +
					" ORDER BY " + tableName + ".title" + Page.toSqlLimit(page);

			try (PreparedStatement ps = con.prepareStatement(query)) {
				int index = 1;
				// Parameters are bound in the order the optional clauses were appended; adding a
				// clause means adding its binding at the matching spot.
				if (countryId > 0) {
					ps.setInt(index++, countryId);
				}
				if (cityMask != null && !cityMask.isEmpty()) {
					ps.setString(index++, cityMask);
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						list.add(getFromRS(rs));
					}
				}
				Page.setRecordCount(page, ServerUtils.foundRows(con));
			} catch (Exception ex) {
				throw new BGException(ex);
			}
		}
	}

	public int countryCityCount( int countryId )
			throws BGException
	{
		return getEntityCount( countryId, "country_id" );
	}
}
