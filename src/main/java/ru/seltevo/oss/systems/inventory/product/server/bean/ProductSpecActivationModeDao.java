/*
 * Reads and writes activation-mode rows in the table inv_product_spec_activation_mode, using the
 * connection and table name held by the parent class. Every read method turns rows into
 * ProductSpecActivationMode objects through getFromRS. get returns one mode or null, and the list
 * methods select by module, by product spec, by a list of ids or with no filter; all of them sort
 * by title. update both inserts and updates, choosing by the bean's id.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;

public class ProductSpecActivationModeDao extends AbstractDaoConstant {

	public ProductSpecActivationModeDao(Connection con, int moduleId) {
		super(con, "inv_product_spec_activation_mode", moduleId);
	}

	/**
	 * Returns null when no row matches; if several rows matched, the loop would keep the last one
	 * read.
	 */
	public ProductSpecActivationMode get(int id) throws SQLException {
		ProductSpecActivationMode activationMode = null;

		final String query = "SELECT * FROM "+tableName+" WHERE id=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, id);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					activationMode = getFromRS(rs);
				}
			}
		}

		return activationMode;
	}

	public void delete(int id) throws SQLException {
		final String query = "DELETE FROM "+tableName+" WHERE id=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, id);
			ps.executeUpdate();
		}
	}

	/**
	 * Reads columns by name, so any query feeding it must return all nine of them; every query in
	 * this class selects * or mode.*.
	 */
	protected ProductSpecActivationMode getFromRS(ResultSet rs) throws SQLException {
		return new ProductSpecActivationMode()
				.setId(rs.getInt("id"))
				.setModuleId(rs.getInt("moduleId"))
				.setTitle(rs.getString("title"))
				.setDateFrom(rs.getDate("dateFrom"))
				.setDateTo(rs.getDate("dateTo"))
				.setPeriodMode(rs.getInt("periodMode"))
				.setPeriodAmount(rs.getInt("periodAmount"))
				.setDeactivationMode(rs.getInt("deactivationMode"))
				.setReactivationMode(rs.getInt("reactivationMode"));
	}

	/**
	 * An id above zero builds UPDATE ... SET ... WHERE id=?, and any other id builds the
	 * MySQL-style INSERT ... SET with the same eight assignments. Both therefore share one
	 * parameter order, and the id is bound as a ninth parameter only for an update. After an
	 * insert, the generated key is written back into the bean, so a caller passing a mode with id
	 * 0 gets the new row id in that same object.
	 */
	public void update(ProductSpecActivationMode activationMode) throws SQLException {
		Objects.requireNonNull(activationMode);
		final boolean update = activationMode.getId() > 0;

		final String query = (update ? "UPDATE " : "INSERT INTO ")+tableName
				+" SET moduleId=?, title=?, dateFrom=?, dateTo=?, periodMode=?, periodAmount=?, deactivationMode=?, reactivationMode=?" + (update ? " WHERE id=?" : "");

		try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			int index = 1;
			ps.setInt(index++, activationMode.getModuleId());
			ps.setString(index++, activationMode.getTitle());
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(activationMode.getDateFrom()));
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(activationMode.getDateTo()));
			ps.setInt(index++, activationMode.getPeriodMode());
			ps.setInt(index++, activationMode.getPeriodAmount());
			ps.setInt(index++, activationMode.getDeactivationMode());
			ps.setInt(index++, activationMode.getReactivationMode());
			if (update) {
				ps.setInt(index++, activationMode.getId());
			}

			ps.executeUpdate();

			if (!update) {
				activationMode.setId(ServerUtils.lastInsertId(ps));
			}
		}
	}

	/**
	 * Rows with moduleId 0 are returned for every module, so moduleId 3 yields the modes of module
	 * 3 plus the module-independent ones.
	 */
	public List<ProductSpecActivationMode> listByModuleId(int moduleId) throws SQLException {
		List<ProductSpecActivationMode> result = new ArrayList<>();

		final String query = "SELECT mode.* FROM "+tableName+" AS mode WHERE moduleId=0 OR moduleId=? ORDER BY title";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, moduleId);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					result.add(getFromRS(rs));
				}
			}
		}

		return result;
	}

	/**
	 * Filters on this table's productSpecId column; ProductSpecDao uses it when a spec's data
	 * carries no activationModes array.
	 */
	public List<ProductSpecActivationMode> list(int productSpecId) throws SQLException {
		List<ProductSpecActivationMode> result = new ArrayList<>();

		final String query = "SELECT mode.* FROM "+tableName+" AS mode WHERE productSpecId=? ORDER BY title";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, productSpecId);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					result.add(getFromRS(rs));
				}
			}
		}

		return result;
	}

	/**
	 * A null or empty list returns an empty result without a query, since "IN ( )" would not be
	 * valid SQL. The ids are joined into the SQL text by Utils.toString rather than bound as
	 * parameters. Because IN matches each row once, repeated ids still return each mode only once.
	 */
	public List<ProductSpecActivationMode> list(List<Integer> ids) throws SQLException {
		List<ProductSpecActivationMode> result = new ArrayList<>();

		if (ids != null && !ids.isEmpty()) {
			final String query = "SELECT mode.* FROM "+tableName+" AS mode WHERE id IN ( "+Utils.toString(ids)+" ) ORDER BY title";
			try (PreparedStatement ps = con.prepareStatement(query);
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					result.add(getFromRS(rs));
				}
			}
		}

		return result;
	}

	/**
	 * Returns every mode of every module, with no moduleId filter.
	 */
	public List<ProductSpecActivationMode> list() throws SQLException {
		List<ProductSpecActivationMode> result = new ArrayList<>();

		final String query = "SELECT * FROM "+tableName+" AS mode ORDER BY title";
		try (PreparedStatement ps = con.prepareStatement(query);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				result.add(getFromRS(rs));
			}
		}

		return result;
	}
}
