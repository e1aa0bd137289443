/*
 * Contract mode history view: builds on ActionContractModeFaceBase, reads its log from
 * log_contract_mode, and adds the contract's current mode to the table element.
 */
package seltevo.billing.server.contract.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractMode extends ActionContractModeFaceBase
{

	protected void setExtraParams(Element table) throws SQLException {

        final String query = "SELECT mode FROM contract WHERE id=?";
		try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, getContractId());
            try(ResultSet rs = ps.executeQuery()) {
                // If no contract row matches the id, the mode attribute is never set. If several
                // rows were returned, the last one would win.
                while(rs.next()) {
                    table.setAttribute("mode", rs.getString(1));
                }
            }
        }
	}
	
    protected String getTableName()
    {
        return "log_contract_mode";
    }
	
}
