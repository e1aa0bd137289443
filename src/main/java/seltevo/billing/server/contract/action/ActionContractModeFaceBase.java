/*
 * Builds an XML table of a contract's change-log rows for paged display. doAction reads cid,
 * creates table and data elements, calls the setExtraParams hook, maps user ids to "login [ name
 * ]" labels, and reads timestamped values from the table named by getTableName. Subclasses
 * override both hooks, because the base getTableName returns null and would yield a query on a
 * table named "null". A final COUNT query fills in the paging attributes.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;

public class ActionContractModeFaceBase extends ActionBase
{

	@Override
	public void doAction() throws Exception
	{		
		int contractId = getIntParameter("cid", -1);
		// Only a negative cid stops the action, so a cid of 0 still runs every query.
		if (contractId<0)
		{
			return;
		}

		Page page 			= getPage();

		int view 			= getIntParameter("view", 1);
		String type 		= getParameter("type");
		
		Element table 		= createElement(rootNode, "table");
		Element data 		= createElement(table, "data");
		
		setExtraParams(table);

        Map<Integer, String> users = new HashMap<>();

        String query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user";
		try (Statement st = con.createStatement()) {
            try (ResultSet rs = st.executeQuery(query)) {
                while (rs.next()) {
                    users.put(rs.getInt(1), rs.getString(2));
                }
            }
        }

        // view 1 sorts oldest first and any other value newest first. Page.toSqlLimit appends the
        // page window.
        query = "SELECT dt, uid, value FROM " + getTableName() + " WHERE cid=?" +
					" ORDER BY dt " + ((view==1) ? "ASC " : "DESC ") + Page.toSqlLimit(page);
		try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Element element = createElement(data, "row");
                    element.setAttribute("date", TimeUtils.formatFullDate(rs.getTimestamp(1)));
                    // The placeholder stays when uid is 0, or when a positive uid is missing from
                    // the users map. A negative uid gets the fixed label below.
                    String user = "?????";
                    if (rs.getInt(2) > 0) {
                        Integer key = rs.getInt(2);
                        if (users.containsKey(key)) {
                            user = users.get(key);
                        }
                    } else if (rs.getInt(2) < 0) {
                        user = "пользователь";
                    }
                    element.setAttribute("user", user);
                    // For type "mode" a stored value of 1 maps to "Дебет" and anything else to
                    // "Кредит". For every other type, 0 maps to "Физическое" and anything else to
                    // "Юридическое".
                    if (type.equals("mode")) {
                        element
                                .setAttribute("value",
                                        rs.getInt(3) == 1 ? "Дебет" : "Кредит");
                    } else {
                        element
                                .setAttribute("value",
                                        rs.getInt(3) == 0 ? "Физическое"
                                                : "Юридическое");
                    }
                }
            }
        }
		
		// The count covers all log rows of the contract, not just the current page, so paging can
		// show the full total.
		query = "SELECT COUNT(*) FROM " + getTableName() + " WHERE cid=?";
		try ( PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                int records = 0;
                while (rs.next()) {
                    records = rs.getInt(1);

                }
                Page.setRecordCount(page, records);
                setPageAttribute(table, page);
                table.setAttribute("allRecord", String.valueOf(records));
            }
        }
	}

	/**
	 * Empty hook. Subclasses add their own attributes to the table element before the rows are
	 * written.
	 */
	protected void setExtraParams(Element table) throws SQLException {

	}
	
    protected String getTableName()
    {
        return null;
    }
	
}
