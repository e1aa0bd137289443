package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

/**
 * Класс для работы с таблицей contract_parameter_group.
 */
@Deprecated
public class ContractParameterGroupManager {
	public static final String TABLE_CONTRACT_PARAMETER_GROUP = "contract_parameter_group";
	protected Connection con = null;
    protected DefaultServerSetup setup = null;

	/**
	 * Конструктор
	 * @param connection Коннект к базе данных
	 */
	public ContractParameterGroupManager(Connection connection) {
        // With this constructor setup stays null.
        con = connection;
    }
	
	/**
	 * Конструктор
	 * @param connection Коннект к базе данных
     * @param setup DefaultServerSetup
	 */
	public ContractParameterGroupManager(Connection connection, DefaultServerSetup setup) {
        con = connection;
        this.setup = setup;
    }

    /**
     * Удаляет все параметры в указанной группе
     * @param groupId Id группы
     */
    public void deleteAllParameterInGroup(int groupId) {
        // Errors in the delete and insert methods are only printed, so callers cannot tell whether
        // they succeeded.
        String query = "DELETE FROM " + TABLE_CONTRACT_PARAMETER_GROUP + " WHERE gid=?";
        try (PreparedStatement ps = con.prepareStatement(query)){
            ps.setInt(1, groupId);
            ps.executeUpdate();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Добавляет параметры в указанную группу
     * @param groupId Id группы
     * @param pids Список Id параметров
     */
    public void addParameterInGroup(int groupId, List<Integer> pids) {
        // The group id is bound once and each pid becomes a separate insert. An empty list inserts
        // nothing, and a null list throws, which the catch then prints.
        String query = "INSERT INTO " + TABLE_CONTRACT_PARAMETER_GROUP + " (gid, pid)" +
                " VALUES (?, ?)";
        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, groupId);
            for(Integer pid: pids) {
                ps.setInt(2, pid);
                ps.executeUpdate();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Получает множество параметров из указанной группы
	 * @param groupId Id группы параметров
	 * @return Множество параметров из указанной группы
	 * @throws BGException Исключение возникающее при работе с БД
	 */
	public Set<Integer> getParameterSetInGroup(int groupId) throws BGException {
		// Unlike the methods above, SQL errors here surface as BGException. The set removes
		// duplicate pids.
		Set<Integer> parameterSet = new HashSet<Integer>();
		String query = "SELECT pid FROM "+TABLE_CONTRACT_PARAMETER_GROUP+" WHERE gid="+groupId;
		try(Statement st = con.createStatement()) {
            try (ResultSet rs = st.executeQuery(query)) {
                while (rs.next()) {
                    parameterSet.add(rs.getInt(1));
                }
            }
		} catch (SQLException ex) {
            throw new BGException(ex);
        }
		return parameterSet;
	}
}
