/*
 * Loads and saves product specifications in inv_product_spec through AbstractEntityDao, exposes
 * them as a Directory, and maintains their tree (parentId) and sibling order (sort). Each loaded
 * row also gets its activation modes and, when the module setup names an entity spec, its entity
 * attributes. The activation modes come either from the activationModes array in the JSON data
 * column or, if that key is absent, from mode rows linked by productSpecId. They are then matched
 * against mode records loaded by id through a ProductSpecActivationModeDao that shares this DAO's
 * connection and module id. Deletion first calls ProductDao.checkProductSpecDelete, while move and
 * reorder write the parentId and sort columns directly.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;

public class ProductSpecDao
	extends AbstractEntityDao<ProductSpec>
	implements Directory<ProductSpec>
{

	/**
	 * Created in the constructor on the same connection, so mode lookups done during getFromRSImpl
	 * run on the same connection as the query that produced the row.
	 */
	private final ProductSpecActivationModeDao activationModeDao;

	public ProductSpecDao(Connection con, int moduleId) {
		this(con, moduleId, 0);
	}

	/**
	 * Uses moduleId 0 and userId 0.
	 */
	public ProductSpecDao(Connection con) {
		this(con, 0, 0);
	}

	public ProductSpecDao(Connection con, int moduleId, int userId) {
		super(con, "inv_product_spec", null, moduleId, userId);
		activationModeDao = new ProductSpecActivationModeDao(con, moduleId);
	}

	/**
	 * Builds a spec in three stages: it collects (modeId, dateFrom, dateTo) links, loads the
	 * referenced modes in one query, then reads the plain columns and entity attributes.
	 */
	@Override
	protected ProductSpec getFromRSImpl(ResultSet rs) throws SQLException, BGException {
		final int id = rs.getInt("id");
		String data = rs.getString("data");
		// An empty string becomes "{}" so the JSON parser gets a valid object, and the
		// activationModes key is then absent.
		data = data.isEmpty() ? "{}" : data;

		final JSONObject json = new JSONObject(data);

		final List<ProductSpecActivationModeData> modes = new ArrayList<>();

		// The presence of the key decides the source. An array that is present but empty means no
		// activation modes, and the table rows are not consulted.
		final JSONArray activationModes = json.optJSONArray("activationModes");
		if (activationModes != null) {
			for (int index = 0; index < activationModes.length(); index++) {
				final JSONObject modeJson = activationModes.getJSONObject(index);
				final ProductSpecActivationModeData modeData = new ProductSpecActivationModeData();
				modeData.modeId = modeJson.optInt("modeId");
				// Dates in the JSON are text in dd.MM.yyyy form and are parsed with that pattern.
				modeData.from = TimeUtils.parseDate(modeJson.optString("dateFrom"), "dd.MM.yyyy");
				modeData.to = TimeUtils.parseDate(modeJson.optString("dateTo"), "dd.MM.yyyy");

				modes.add(modeData);
			}
		} else {
			activationModeDao.list(id).forEach(m -> {
				final ProductSpecActivationModeData modeData = new ProductSpecActivationModeData();
				modeData.modeId = m.getId();
				modeData.from = m.getDateFrom();
				modeData.to = m.getDateTo();

				modes.add(modeData);
			});
		}

		// Loads every referenced mode in a single query and keys it by id. If modes is empty, list
		// returns an empty list without touching the database.
		final Map<Integer, ProductSpecActivationMode> modeMap = new HashMap<>();
		activationModeDao.list(modes.stream().map(a -> a.modeId).toList())
				.forEach(a -> modeMap.put(a.getId(), a));

		final List<ProductSpecActivationMode> productSpecActivationModes = new ArrayList<>();
		for (ProductSpecActivationModeData modeData : modes) {
			ProductSpecActivationMode activationMode = modeMap.get(modeData.modeId);
			// Links whose modeId has no mode row are dropped without error.
			if (activationMode != null) {
				// The link's dates are applied to the object returned by clone(), not to the one
				// stored in modeMap. If mode 7 is linked twice with different ranges, the result
				// therefore holds two entries, each carrying its own dates in place of the dates
				// stored in the mode table.
				activationMode = activationMode.clone();
				activationMode.setDateFrom(modeData.from);
				activationMode.setDateTo(modeData.to);
				productSpecActivationModes.add(activationMode);
			}
		}

		// The entity spec comes from the module setup key productSpec.entitySpecId, defaulting to
		// 0. A value of 0 or less leaves the entity attributes null.
		final int moduleId = rs.getInt("moduleId");
		final int productSpecEntitySpecId = Setup.getSetup().getModuleSetup(moduleId)
				.getInt("productSpec.entitySpecId", 0);
		return new ProductSpec()
				.setId(id)
				.setEntityId(rs.getInt("entityId"))
				.setModuleId(moduleId)
				.setParentId(rs.getInt("parentId"))
				.setPeriodic(rs.getBoolean("periodic"))
				.setTitle(rs.getString("title"))
				.setIdentifier(rs.getString("identifier"))
				.setTariffIds(Utils.toIntegerSet(rs.getString("tariffIds")))
				.setContractLabels(Utils.toIntegerSet(rs.getString("contractLabels")))
				.setComment(rs.getString("comment"))
				.setDescription(rs.getString("description"))
				.setDateFrom(rs.getDate("dateFrom"))
				.setDateTo(rs.getDate("dateTo"))
				.setDepends(Utils.toIntegerSet(rs.getString("depends")))
				.setIncompatible(Utils.toIntegerSet(rs.getString("incompatible")))
				.setHideForCustomer(rs.getBoolean("hideForCustomer"))
				.setHideForContractLabels(Utils.toIntegerSet(rs.getString("hideForContractLabels")))
				.setHideForContractGroupsMode(rs.getInt("hideForContractGroupsMode"))
				.setActivationByCustomer(rs.getBoolean("activationByCustomer"))
				.setDeactivationByCustomer(rs.getBoolean("deactivationByCustomer"))
				.setNotRealtime(rs.getBoolean("notRealtime"))
				.setPriority(rs.getInt("priority"))
				.setSort(rs.getInt("sort"))
				.setData(data)
				.setActivationModeList(productSpecActivationModes)
				.setEntitySpecId(productSpecEntitySpecId)
				.setEntityAttributes(productSpecEntitySpecId > 0 ?
						getEntityAttributes(productSpecEntitySpecId, id, false)
						: null);
	}

	/**
	 * An id of 0 or less inserts 22 columns; otherwise the same 22 are updated and the id is bound
	 * as the 23rd parameter. The sort column is not written here; sort and reorder maintain it.
	 * Activation modes are saved only as part of the data JSON string.
	 */
	@Override
	protected void updateImpl(ProductSpec productSpec) throws BGException, SQLException {
		final boolean insert = productSpec.getId() <= 0;

		final String query = insert ?
			"INSERT INTO " + tableName +
			" (entityId, moduleId, parentId, periodic, title, identifier, tariffIds, contractLabels, comment, description, dateFrom, dateTo, depends," +
			" incompatible, hideForCustomer, hideForContractLabels, hideForContractGroupsMode, activationByCustomer," +
			" deactivationByCustomer, notRealtime, priority, data) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
			: "UPDATE " + tableName +
			" SET entityId=?, moduleId=?, parentId=?, periodic=?, title=?, identifier=?, tariffIds=?, contractLabels=?, comment=?, description=?," +
			" dateFrom=?, dateTo=?, depends=?, incompatible=?, hideForCustomer=?, hideForContractLabels=?," +
			" hideForContractGroupsMode=?, activationByCustomer=?, deactivationByCustomer=?, notRealtime=?, priority=?, data=?" +
			" WHERE id=?";

		try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			int index = 1;
			ps.setInt(index++, productSpec.getEntityId());
			ps.setInt(index++, productSpec.getModuleId());
			ps.setInt(index++, productSpec.getParentId());
			ps.setBoolean(index++, productSpec.isPeriodic());
			ps.setString(index++, productSpec.getTitle());
			ps.setString(index++, productSpec.getIdentifier());
			ps.setString(index++, Utils.toString(productSpec.getTariffIds()));
			ps.setString(index++, Utils.toString(productSpec.getContractLabels()));
			ps.setString(index++, productSpec.getComment());
			ps.setString(index++, productSpec.getDescription());
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(productSpec.getDateFrom()));
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(productSpec.getDateTo()));
			ps.setString(index++, Utils.toString(productSpec.getDepends()));
			ps.setString(index++, Utils.toString(productSpec.getIncompatible()));
			ps.setBoolean(index++, productSpec.isHideForCustomer());
			ps.setString(index++, Utils.toString(productSpec.getHideForContractLabels()));
			ps.setInt(index++, productSpec.getHideForContractGroupsMode());
			ps.setBoolean(index++, productSpec.isActivationByCustomer());
			ps.setBoolean(index++, productSpec.isDeactivationByCustomer());
			ps.setBoolean(index++, productSpec.isNotRealtime());
			ps.setInt(index++, productSpec.getPriority());
			ps.setString(index++, productSpec.getData());

			if (!insert) {
				ps.setInt(index, productSpec.getId());
			}

			ps.executeUpdate();

			if (insert) {
				// Writes the generated key back so the caller's object holds the new id after an
				// insert.
				productSpec.setId(ServerUtils.lastInsertId(ps));
			}
		}
	}

	/**
	 * Selects the row by id with a constant entitySpecId of 0, instead of the entity join that
	 * getByIdentifier uses.
	 */
	protected String getQueryById() {
		return "SELECT d.*, 0 AS entitySpecId FROM "+tableName+" AS d WHERE d.id=?";
	}

	/**
	 * Any BGException from get is rethrown wrapped in BGRuntimeException, because this method
	 * declares only SQLException.
	 */
	@Override
	public ProductSpec getDirectoryItem(String title) throws SQLException {
		try {
			return get("title=?", new Object[]{title});
		} catch (BGException ex) {
			throw new BGRuntimeException(ex);
		}
	}

	/**
	 * Each condition is paired with a boolean bound just before it, and a true value disables that
	 * condition. A moduleId below 0 means all modules, a null date drops its bound, and a blank
	 * title drops the LIKE. The window arguments are crossed on purpose: a spec matches when its
	 * dateFrom is not after the requested dateTo and its dateTo is not before the requested
	 * dateFrom, so any overlapping validity period qualifies. Results are ordered by sort, then
	 * id.
	 */
	public List<ProductSpec> list(int moduleId, Date dateFrom, Date dateTo, String title,
								  List<FilterEntityAttr> entityFilter) throws BGException {
		java.sql.Date sqlDateFrom = TimeUtils.convertDateToSqlDate(dateFrom);
		java.sql.Date sqlDateTo = TimeUtils.convertDateToSqlDate(dateTo);
		return super.list(true, null, null, null, entityFilter,
				"(? OR moduleId=?) AND (? OR dateFrom IS NULL OR dateFrom<=?) AND (? OR dateTo IS NULL OR ?<=dateTo) AND (? OR " + tableName + ".title LIKE ?)",
				tableName + ".sort, " + tableName + ".id", null,
				moduleId < 0, moduleId,
				sqlDateTo == null, sqlDateTo,
				sqlDateFrom == null, sqlDateFrom,
				Utils.isBlankString(title), "%" + title + "%"
		);
	}

	public List<ProductSpec> list(int moduleId) throws BGException {
		return list(moduleId, null, null, null, null);
	}

	/**
	 * Passing -1 as moduleId disables the module filter, so the directory lists the specs of every
	 * module.
	 */
	@Override
	public List<ProductSpec> directoryItems() throws Exception {
		return list(-1, null, null, null, null);
	}

	/**
	 * Rejects a negative parent or an empty set. It then builds the full tree and, for each child,
	 * searches that child's subtree for newParentId, refusing a move that would place a node under
	 * its own descendant. The parentId update is a single statement for all children and leaves
	 * sort unchanged. Every failure, including the message exception, reaches the caller wrapped
	 * in BGException.
	 */
	public void move(int newParentId, Set<Integer> children) throws BGException {
		if ((newParentId < 0) || (children == null) || (children.size() == 0)) {
			throw new BGIllegalArgumentException();
		}
		try {
			List<ProductSpec> list = directoryItems();
			// проверяем, что в новом предке отсутствуют дети (нельзя переставлять родительские объекты в дочерние)
			for (Integer id : children) {
				ProductSpec child = TreeUtils.tree(list, id);
				if (TreeUtils.find(child, newParentId) != null) {
					throw new BGMessageException("Невозможно переместить родительский объект в дочерний.");
				}
			}

			String query = "UPDATE " + tableName + " SET parentId=? WHERE id IN (" + Utils.toString(children) + ")";
			try (PreparedStatement ps = con.prepareStatement(query)) {
				ps.setInt(1, newParentId);
				ps.executeUpdate();
			}
		} catch (Exception ex) {
			throw new BGException(ex);
		}
	}

	public ProductSpec getByIdentifier(String identifier) throws BGException {
		// A moduleId of 0 applies no module filter.
		return getByIdentifier(identifier, 0);
	}

	/**
	 * The LEFT JOIN adds entitySpecId and entityTitle from the entity table, and a positive
	 * moduleId adds a module filter. If several rows share the identifier, the last row read is
	 * returned; no match returns null.
	 */
	public ProductSpec getByIdentifier(String identifier, int moduleId) throws BGException {
		ProductSpec result = null;
		final String query = "SELECT " + tableName + ".*, entity.entitySpecId, entity.title as entityTitle FROM " + tableName
				+ " LEFT JOIN entity ON entity.id=" + tableName + ".entityId WHERE " + tableName + ".identifier=?"
				+ (moduleId > 0 ? " AND " + tableName + ".moduleId=?" : "");

		try {
			try (PreparedStatement ps = con.prepareStatement(query)) {
				int index = 1;
				ps.setString(index++, identifier);

				if (moduleId > 0) {
					ps.setInt(index++, moduleId);
				}

				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						result = getFromRS(rs, true);
					}
				}
			}

			return result;
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}

	@Override
	public int delete(int id) throws Exception {
		try (ProductDao productDao = new ProductDao(con)) {
			productDao.checkProductSpecDelete(id);
			return super.delete(id);
		}
	}

	/**
	 * Returns false only when the source spec does not exist. Within the same parent and with pos
	 * of 0 or more, only the siblings are renumbered. Otherwise the spec is first placed into the
	 * new parent's order while it is not yet among that parent's children, so srcPos stays
	 * Integer.MAX_VALUE and pos is used as given. Its parentId is then updated, and the old
	 * parent's children are renumbered to close the gap. With the same parent and pos -1, this
	 * path moves the spec to the end of its siblings.
	 */
	public boolean reorder(int srcProductId, int parentProductId, int pos) throws BGException {
		boolean result = true;

		ProductSpec srcProductSpec = get(srcProductId);
		if (srcProductSpec == null) {
			result = false;
		} else if (srcProductSpec.getParentId() == parentProductId && pos > -1) {
			sort(parentProductId, srcProductId, pos);
		} else {
			// до смены родителя: перемещаемый элемент ещё не среди детей нового родителя
			sort(parentProductId, srcProductId, pos);
			try (PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET `parentId`=? WHERE `id`=?")) {
				ps.setInt(1, parentProductId);
				ps.setInt(2, srcProductId);
				ps.executeUpdate();
			} catch (SQLException ex) {
				throw new BGException(ex);
			}

			// уплотняем порядок дочерних элементов у старого родителя
			sort(srcProductSpec.getParentId(), 0, -1);
		}

		return result;
	}

	/**
	 * Reads the children ordered by sort and id and leaves the source out of the list, noting its
	 * index in srcPos. If pos lies after srcPos, it is reduced by one because the removal shifted
	 * later items. For example, with children [A,B,C,D], source B and pos 3, [A,C,D] becomes
	 * [A,C,B,D]. Every child is then written sort values 0..n-1. A srcDeviceId of 0 only renumbers
	 * the children, and a pos larger than the shortened list makes List.add throw
	 * IndexOutOfBoundsException.
	 */
	private void sort(int parentDeviceId, int srcDeviceId, int pos) throws BGException {
		int srcPos = Integer.MAX_VALUE;
		List<Integer> list = new ArrayList<>();
		try (PreparedStatement ps = con.prepareStatement("SELECT `id` FROM " + tableName + " WHERE `parentId`=? ORDER BY `sort`, `id`")) {
			ps.setInt(1, parentDeviceId);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int id = rs.getInt(1);
					if (srcDeviceId != id) {
						list.add(id);
					} else {
						srcPos = list.size();
					}
				}
			}
		} catch (SQLException ex) {
			throw new BGException(ex);
		}

		if (srcDeviceId > 0) {
			if (pos > -1) {
				list.add(pos - (pos > srcPos ? 1 : 0), srcDeviceId);
			} else {
				list.add(srcDeviceId);
			}
		}

		try (PreparedStatement psUpdate = con.prepareStatement("UPDATE " + tableName + " SET `sort`=? WHERE `id`=?")) {
			for (int index = 0; index < list.size(); index++) {
				psUpdate.setInt(1, index);
				psUpdate.setInt(2, list.get(index));

				psUpdate.executeUpdate();
			}
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}

	@Override
	public ProductSpec getDirectoryItem(int id) throws Exception {
		return get(id);
	}

	@Override
	public ProductSpec updateDirectoryItem(ProductSpec productSpec) throws Exception {
		update(productSpec);
		return productSpec;
	}

	@Override
	public int deleteDirectoryItem(int id) throws Exception {
		return delete(id);
	}

	/**
	 * Holds one activation-mode link read in getFromRSImpl: the mode id plus the validity dates
	 * that apply to this spec.
	 */
	class ProductSpecActivationModeData {
		int modeId;
		Date from;
		Date to;
	}
}
