/*
 * Persists countries in address_country and serves them as a directory of titles. Reads use the
 * inherited base mapping. updateImpl picks UPDATE or INSERT by looking the id up first, and
 * searchCountryList fills a paged SearchResult from a query built by hand.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

public class CountryDao
	extends AbstractAddressDao<Country>
	implements Directory<Country>
{
	public CountryDao( Connection con )
	{
		super( con, "address_country" );
	}

	@Override
	protected Country newBean()
	{
		return new Country();
	}

	@Override
	protected Country getFromRS( ResultSet rs )
			throws SQLException, BGException
	{
		return super.getBaseFromRS( rs );
	}

	@Override
	protected void updateImpl(Country country)
			throws BGException, SQLException
	{
		// A null country fails here with NullPointerException before any query runs.
		Objects.requireNonNull( country );

		// Only an existing row is updated; id 0 or an unknown id inserts, and the stored id is
		// then taken from the generated keys.
		Country old = country.getId() > 0 ? get( country.getId() ) : null;
		boolean update = old != null;
		String query = update ?
				"UPDATE "+tableName+" SET title=? WHERE id=?" :
				"INSERT INTO "+tableName+" (title, id) VALUES (?, ?)";

		try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			int index = 1;

			ps.setString(index++, country.getTitle());
			ps.setInt(index++, country.getId());

			ps.executeUpdate();

			if (!update) {
				// установим ИД добавленной записи
				country.setId( ServerUtils.lastInsertId(ps) );
			}
		}
	}

	@Override
	public List<Country> directoryItems()
			throws Exception
	{
		// Returns all countries ordered by title, with no filter.
		return super.list( null, "title" );
	}

	public List<Country> list( String title )
			throws BGException
	{
		// A blank title makes the first placeholder true so all countries match; otherwise "Ru"
		// matches titles starting with Ru.
		return super.list( "(? OR title LIKE ?)",
				"title",
				Utils.isBlankString(title), title + "%" );
	}

	@Override
	public Country getDirectoryItem( String name )
			throws Exception
	{
		return super.get( "title=?", name );
	}

	public void searchCountryList( SearchResult<Country> searchResult, String countryMask )
			throws BGException
	{
		if(searchResult != null) {
			Page page = searchResult.getPage();
			List<Country> list = searchResult.getList();

			// Without a mask the WHERE true clause keeps the query valid; the mask goes to LIKE as
			// given, and SQL_CALC_FOUND_ROWS lets foundRows count all matches beyond the page
			// limit.
			String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + " WHERE true" +
					((countryMask != null && !countryMask.isEmpty()) ? " AND " + tableName + ".title LIKE ?" : "") +
					" ORDER BY " + tableName + ".title" + Page.toSqlLimit(page);

			try (PreparedStatement ps = con.prepareStatement(query)) {
				int index = 1;
				if (countryMask != null && !countryMask.isEmpty()) {
					ps.setString(index++, countryMask);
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
}
