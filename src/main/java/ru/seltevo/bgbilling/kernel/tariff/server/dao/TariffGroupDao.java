/*
 * Reads and writes tariff groups in table tariff_group together with each group's plan links in
 * tariff_group_tariff, where each link holds a plan id, a date range and a comment. getFromRS
 * builds a group from a row and fills its plan list through a second query. That query's statement
 * is prepared on first use, reused for every later row, and released only in close(). updateImpl
 * inserts or updates the group row, then replaces all of its plan links. The listing methods that
 * build maps print any exception and return whatever was collected up to that point.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.dao;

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

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class TariffGroupDao extends AbstractDirectoryIdDao<TariffGroup> {
	
	public TariffGroupDao(Connection con) {
		super(con, "tariff_group", 0);
	}

	public List<TariffGroup> getTariffGroupList(int domainId) throws BGException {
		return list("domain_id=?", "title", domainId);
	}
	
	@Deprecated
	public Map<Integer, TariffGroup> getTariffGroupMap() {
		// Identical to getTariffGroupMask: every group keyed by id, with plan lists loaded through
		// getFromRS.
		Map<Integer, TariffGroup> tariffGroupMap = new HashMap<Integer, TariffGroup>();
		
		String query = "SELECT * FROM tariff_group";
		try(PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery()){
			while(rs.next()){
				TariffGroup tpg = getFromRS(rs);
				tariffGroupMap.put(tpg.getId(), tpg);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return tariffGroupMap;
	}
	
	public Map<Integer, TariffGroup> getTariffGroupMap(String ids) {
		Map<Integer, TariffGroup> tariffGroupMap = new HashMap<Integer, TariffGroup>();
		
		// ids подставляются в запрос напрямую, поэтому допускаются только цифры и запятые
		if (ids == null || !ids.matches("[0-9,\\s]*")) {
			return tariffGroupMap;
		}
		
		String query = "SELECT * FROM tariff_group WHERE id IN ("+ids+")";
		try(PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery()){
			while(rs.next()){
				TariffGroup tpg = getFromRS(rs);
				tariffGroupMap.put(tpg.getId(), tpg);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return tariffGroupMap;
	}
	
	@Deprecated
	public TariffGroup getTariffGroupById(int id){
		try {
			// A lookup error is logged and reported to the caller as null rather than thrown.
			return get(id);
		} catch (BGException ex) {
			logError(ex);
            return null;
		}
	}

	@Deprecated
	public Map<Integer, TariffGroup> getTariffGroupMask(){
		Map<Integer, TariffGroup> maskMap = new HashMap<Integer, TariffGroup>();
		String query = "SELECT * FROM tariff_group";
		
		try(PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery()){
			while(rs.next()){
				TariffGroup tpg = getFromRS(rs);
				maskMap.put(tpg.getId(), tpg);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return maskMap;
	}
	
	private void updateGroupTariffList(TariffGroup tariffGroup) throws SQLException {
		// Links are deleted before inserting, so the stored set always equals the current plan
		// list; a null list leaves the group with no links.
		deleteGroupTariffList(tariffGroup.getId());
		if (tariffGroup.getPlanList() != null) {
			String query = "INSERT INTO tariff_group_tariff (tgid, tpid, date1, date2, comment) VALUES (?, ?, ?, ?, ?)";
			try(PreparedStatement ps = con.prepareStatement(query)) {
				// The group id is bound once and stays set while the loop rebinds the other four
				// parameters on the same statement for each plan.
				ps.setInt(1, tariffGroup.getId());
				for (TariffGroupTariff plan : tariffGroup.getPlanList()) {
					ps.setInt(2, plan.getId());
					ps.setDate(3, TimeUtils.convertDateToSqlDate(plan.getDate1()));
					ps.setDate(4, TimeUtils.convertDateToSqlDate(plan.getDate2()));
					ps.setString(5, plan.getComment());
					ps.executeUpdate();
				}
			}
		}
	}

	private void deleteGroupTariffList(int tariffGroupId) throws SQLException {
		String query = "DELETE FROM tariff_group_tariff WHERE tgid=?";
		try(PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, tariffGroupId);
			ps.executeUpdate();
		}
	}

	@Override
	public TariffGroup getDirectoryItem(String title) throws Exception {
		return super.get("title=?", title);
	}

	@Override
	public List<TariffGroup> directoryItems() throws Exception {
		return super.list(null, "title");
	}

	private PreparedStatement loadPlanListPS;

	@Override
	@SuppressWarnings("resource")
	protected TariffGroup getFromRS(ResultSet rs) throws SQLException, BGException {
        TariffGroup tariffGroup = new TariffGroup()
        										.setId(rs.getInt("id"))
        										.setTitle(rs.getString("title"))
        										.setTransferMode(rs.getInt("tm"))
        										.setDaysForward(rs.getInt("df"))
        										.setPos(rs.getInt("pos"))
        										.setDomainId(rs.getInt("domain_id"));

		// The statement is created once per DAO instance and shared by all rows read, so each
		// group costs one extra query rather than one extra prepare; it stays open until close().
		if (loadPlanListPS == null) {
			// LEFT JOIN keeps links whose plan is missing from tariff_plan, with a null title.
			loadPlanListPS = con.prepareStatement("SELECT `group`.tpid, tariff.title, `group`.date1, `group`.date2, `group`.comment FROM tariff_group_tariff as `group` LEFT JOIN tariff_plan as `tariff` ON tariff.id=`group`.tpid WHERE `group`.tgid=?");
		}

		loadPlanListPS.setInt(1, tariffGroup.getId());
		// A fresh list replaces any previous one, so a group with no links gets an empty list, not
		// null.
		tariffGroup.setPlanList(new ArrayList<TariffGroupTariff>());

		try (ResultSet planListRS = loadPlanListPS.executeQuery()) {
			while (planListRS.next()) {
				int tariffId = planListRS.getInt(1);
				String tariffTitle = planListRS.getString(2);
				Date date1 = TimeUtils.convertSqlDateToDate(planListRS.getDate(3));
				Date date2 = TimeUtils.convertSqlDateToDate(planListRS.getDate(4));
				String comment = planListRS.getString(5);
				tariffGroup.addPlanList(tariffId, tariffTitle, date1, date2, comment);
			}
		}

		return tariffGroup;
	}

	@Override
	protected void updateImpl(TariffGroup tariffGroup) throws BGException, SQLException {
		// An id below 1 marks a new group; both forms use the SET column list, and only UPDATE
		// adds the WHERE id placeholder.
		boolean insert = tariffGroup.getId() < 1;
		String query = (insert ? "INSERT INTO " : "UPDATE ") + tableName +
						" SET title=?, tm=?, df=?, pos=?, domain_id=?" + 
						(insert ? "" : " WHERE id=?");
		try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
			int parameterIndex = 1;
			ps.setString(parameterIndex++, tariffGroup.getTitle());
			ps.setInt(parameterIndex++, tariffGroup.getTransferMode());
			ps.setInt(parameterIndex++, tariffGroup.getDaysForward());
			ps.setInt(parameterIndex++, tariffGroup.getPos());
			ps.setInt(parameterIndex++, tariffGroup.getDomainId());

			// parameterIndex is 6 here, the slot of the id placeholder in the UPDATE form.
			executeUpdate(tariffGroup, parameterIndex, ps);
		}
		// Plan links are rewritten only after the group row statement has run and been closed.
		updateGroupTariffList(tariffGroup);
	}

	@Override
	public void close() throws BGException {
        // The shared plan-list statement is closed after the parent's resources; an SQL failure
        // while closing it is rethrown wrapped in BGException.
        super.close();
        try {
            if (loadPlanListPS != null && !loadPlanListPS.isClosed()) {
                loadPlanListPS.close();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
}
