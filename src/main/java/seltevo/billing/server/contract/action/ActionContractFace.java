/*
 * Gives the shared contract face handling the contract's stored "fc" value as a "face" attribute
 * and names its log table.
 */
package seltevo.billing.server.contract.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractFace extends ActionContractModeFaceBase
{                              

	@Override
	protected void setExtraParams(Element table)
			throws SQLException
	{
		String query = "SELECT fc FROM contract WHERE id=?";

		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, getContractId());

			try (ResultSet rs = ps.executeQuery())
			{
				// With no matching row the attribute is not set; if several rows matched, the last
				// one would win.
				while (rs.next())
					table.setAttribute("face", rs.getString(1));
			}
		}
	}

	@Override
	protected String getTableName()
	{
		return "log_contract_face";
	}
}
