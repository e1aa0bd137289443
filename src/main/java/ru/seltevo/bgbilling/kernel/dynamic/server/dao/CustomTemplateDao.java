/*
 * Persists custom templates in the script_custom_template table over a caller-supplied connection.
 * updateImpl inserts or updates one template according to its id, getList loads one page of rows
 * with the total count, and getFromRS maps one result row to a CustomTemplate.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class CustomTemplateDao extends AbstractIdDao<CustomTemplate>
{
	public CustomTemplateDao(Connection con)
	{
		super(con, "script_custom_template");
	}

	@Override
	protected void updateImpl(CustomTemplate template) throws SQLException
	{
		Objects.requireNonNull(template);

		// An id of zero or less means the template was never saved, so it is inserted; a positive
		// id such as 7 updates row 7.
		boolean update = template.getId() > 0;

		// Both statements stamp date_last_mod with NOW(), but only the insert fills create_date,
		// so updates keep the creation time.
		String query = update ? "UPDATE " + tableName + " SET title=?, date_last_mod=NOW(), user_id=?, template_data=?, comment=?, extension=? WHERE id=?" :
				"INSERT INTO " + tableName + " (title, date_last_mod, user_id, template_data, comment, extension, create_date) VALUES (?, NOW(), ?, ?, ?, ?, NOW())";

		try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
		{
			// Bind order matches the placeholders of both statements; the id goes last and only
			// for the update's WHERE clause.
			int index = 1;
			ps.setString(index++, template.getTitle());
			ps.setInt(index++, template.getUserId());
			ps.setString(index++, template.getTemplateData());
			ps.setString(index++, template.getComment());
			ps.setString(index++, template.getExtension());

			if(update)
				ps.setInt(index++, template.getId());

			ps.executeUpdate();

			// The generated key is copied onto the template, so the caller's object carries its
			// new id.
			if(!update)
				template.setId(ServerUtils.lastInsertId(ps));
		}
	}

	public void getList(SearchResult<CustomTemplate> searchResult) throws SQLException
	{
		List<CustomTemplate> result = searchResult.getList();
		if(result == null)
			result = new ArrayList<>();

		Page page = searchResult.getPage();
		// SQL_CALC_FOUND_ROWS lets MySQL count all matches regardless of the page LIMIT; foundRows
		// reads that count on the same connection afterwards.
		String query = "SELECT SQL_CALC_FOUND_ROWS * FROM " + tableName + Page.toSqlLimit(page);
		try(PreparedStatement ps = con.prepareStatement(query))
		{
			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
					result.add(getFromRS(rs));
			}
			Page.setRecordCount(page, ServerUtils.foundRows(con));
		}
	}

	@Override
	protected CustomTemplate getFromRS(ResultSet rs) throws SQLException
	{
		return new CustomTemplate(rs.getInt("id"), rs.getString("title"))
				.setCreateDate(TimeUtils.convertTimestampToDate(rs.getTimestamp("create_date")))
				.setLastModificationDate(TimeUtils.convertTimestampToDate(rs.getTimestamp("date_last_mod")))
				.setUserId(rs.getInt("user_id"))
				.setTemplateData(rs.getString("template_data"))
				.setComment(rs.getString("comment"))
				.setExtension(rs.getString("extension"));
	}
}
