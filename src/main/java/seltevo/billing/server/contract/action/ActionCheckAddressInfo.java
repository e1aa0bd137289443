/*
 * Checks whether other contracts already hold an address parameter with the same house, flat and
 * room. When they do, the response is marked with status error, the match count and up to three
 * contract titles. Nothing is checked when both the house.need_check and address.unique.check
 * settings are non-positive, when cid, pid or hid is missing, or when flat is empty.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ActionCheckAddressInfo
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		int pid=getIntParameter("pid",-1);
		int contarctId = getIntParameter("cid",-1);
		String flat = getParameter("flat");
		int hid = getIntParameter("hid", -1);
		String room=getParameter("room", "").trim();
		
		// house.need_check wins; address.unique.check is read only when the first setting is zero
		// or below.
		int need_check = setup.getInt("house.need_check", 0);
		if(need_check <= 0)
			need_check = setup.getInt("address.unique.check", 0);
		
		if(!(pid < 0 || contarctId < 0 || hid == -1))
		{
			if(need_check > 0 && (flat != null) && flat.length()>0)
			{
				String query="SELECT contract.title FROM contract_parameter_type_2 AS cp LEFT JOIN contract ON cp.cid=contract.id WHERE  cp.cid!=?  AND cp.hid=? AND cp.flat=? AND cp.room=?";
				
				try (PreparedStatement ps = con.prepareStatement(query)) {
					ps.setInt(1, contarctId);
					ps.setInt(2, hid);
					ps.setString(3, flat);
					// room is compared exactly, so a missing room parameter matches only rows
					// whose room is the empty string.
					ps.setString(4, room);
					StringBuilder contract=new StringBuilder();
					int cnt=0;
					try (ResultSet rs = ps.executeQuery()) {
						while(rs.next())
						{
							//ограничим кол-во контрактов в сообщении до 3-х, иначе диалог получается большой.
							if(++cnt<4)
							{
								if(contract.length()>0)
								{
									contract.append(", ");
								}
								contract.append(rs.getString(1));
							}
						}
					}
					// With more than three matches the titles are dropped and only the count
					// remains: five matches give count 5 and an empty contract attribute.
					if(cnt>3)
					{
						contract=new StringBuilder();
					}
					
					if(cnt>0)
					{
						rootNode.setAttribute("status","error");
						rootNode.setAttribute("count", String.valueOf(cnt));
						rootNode.setAttribute("contract", contract.toString());
					}
				}
			}
		}
	}
}
