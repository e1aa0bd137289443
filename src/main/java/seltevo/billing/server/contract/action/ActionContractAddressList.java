/*
 * Lists the current contract's address parameters as list items built from each parameter id and
 * its stored address text.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionContractAddressList 
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		Element list=createElement(rootNode, "list");
		// The contract id is bound twice: once to find the contract and its parameter group, and
		// once to pick its parameters. Only parameters in that group are listed, or all of them
		// when the contract's group id is 0.
		String query="SELECT  param.pid, param.address FROM contract_parameter_type_2 AS param LEFT JOIN contract ON contract.id=? "+
			"LEFT JOIN contract_parameter_group AS gr ON gr.gid=contract.pgid WHERE param.cid=? AND (gr.pid=param.pid OR contract.pgid=0)";

		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, getContractId());
			ps.setInt(2, getContractId());
			try (ResultSet rs = ps.executeQuery()) {
				while(rs.next())
				{
					addListItem(list, rs.getString(1), rs.getString(2));
				}
			}
		}
	}
}
