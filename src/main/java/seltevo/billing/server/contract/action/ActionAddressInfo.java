/*
 * Returns one contract address parameter, chosen by cid and pid, as attributes of an address
 * element, joining the parameter row with its house, street, city, area, quarter and country.
 * Extra house parameters listed in the setup key address.house go under a separate extraParams
 * element. The formatted-address table is built only when the parameter refers to a real house. A
 * create element carrying the address.create setting is appended in every case, even when the ids
 * are missing or no row matches.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;

public class ActionAddressInfo
		extends ActionBase {
	@Override
	public void doAction()
			throws Exception {
		int contractId = getIntParameter("cid", -1);
		int parameterId = getIntParameter("pid", -1);
		Element address = createElement(rootNode, "address");

		// Both ids must be non-negative; otherwise the address element stays empty apart from the
		// create child added at the end.
		if (contractId > -1 && parameterId > -1) {
			String selectedKey = "";
			StringBuffer query = new StringBuffer();

			query.append("SELECT param.hid, country.id AS countryid, country.title AS country, street.cityid AS cityid, city.title AS city, ");
			query.append("area.title AS area, quarter.title AS quarter, ");
			query.append("house.street_id AS street_id, street.title AS street, house.frac, house.box_index, ");
			query.append("house.id, house.house, param.pod, param.floor, param.flat, param.room, param.comment, param.format_key, param.address ");

			query.append("FROM contract_parameter_type_2 AS param ");
			// All joins are LEFT JOINs, so a parameter without a house still yields a row, with
			// the house, street and place columns null.
			query.append("LEFT JOIN address_house AS house ON param.hid=house.id ");
			query.append("LEFT JOIN address_street AS street ON house.street_id=street.id ");
			query.append("LEFT JOIN address_city AS city ON street.cityid=city.id ");
			query.append("LEFT JOIN address_area AS area ON house.areaid=area.id ");
			query.append("LEFT JOIN address_quarter AS quarter ON house.quarterid=quarter.id ");
			query.append("LEFT JOIN address_country AS country ON city.country_id=country.id ");
			query.append("WHERE param.cid=? AND param.pid=?");

			try (PreparedStatement ps = con.prepareStatement(query.toString())) {
				ps.setInt(1, contractId);
				ps.setInt(2, parameterId);
				try (ResultSet rs = ps.executeQuery()) {
					// Only the first matching row is read.
					if (rs.next()) {
						address.setAttribute("hid", rs.getString("hid"));
						address.setAttribute("index", rs.getString("box_index"));
						address.setAttribute("cityid", rs.getString("cityid"));
						address.setAttribute("city", rs.getString("city"));
						
						// getInt turns a null house id into 0, which later skips the format table.
						int houseid = rs.getInt("house.id");
						
						String temp = rs.getString("area");
						// areaValue keeps the raw value, possibly null, while area gets a
						// placeholder text for display; quarter is handled the same way.
						address.setAttribute("areaValue", temp);
						if (temp == null) temp = "Не указано";
						address.setAttribute("area", temp);
						
						temp = rs.getString("quarter");
						address.setAttribute("quarterValue", temp);
						if (temp == null) temp = "Не указано";
						address.setAttribute("quarter", temp);
						
						address.setAttribute("streetid", rs.getString("street_id"));
						address.setAttribute("street", rs.getString("street"));
						address.setAttribute("comment", rs.getString("comment"));
						// A house number of 0 counts as absent: house 12 with fraction a gives
						// 12a, and house 0 without a fraction gives an empty string.
						address.setAttribute("house", (rs.getInt("house") == 0 ? "" : rs.getString("house")) + (rs.getString("frac") == null ? "" : rs.getString("frac")));
						address.setAttribute("flat", rs.getString("flat"));
						address.setAttribute("room", rs.getString("room"));
						address.setAttribute("pod", (rs.getInt("pod") == 0 ? "" : rs.getString("pod")));
						address.setAttribute("floor", (rs.getInt("floor") == 0 ? "" : rs.getString("floor")));
						address.setAttribute("address", rs.getString("address"));
						
						String paramString = "address.house";
						List<String> paramList = Utils.toList(setup.get(paramString, null));
						Map<String, String> paramMap = new ParameterDao(con).getAddressParams("address_house", houseid);
						
						Element extraParams = createElement(rootNode, "extraParams");
						
						// Only listed ids that have a value for this house are emitted, each
						// titled from the setup key address.house.<id>.title.
						for (String str : paramList) {
							if (paramMap.get(str) != null) {
								Element param = createElement(extraParams, "param");
								param.setAttribute("param_title", setup.get(paramString + "." + str + ".title", null));
								param.setAttribute("param_value", paramMap.get(str));
								param.setAttribute("param_id", str);
							}
						}
		
						selectedKey = rs.getString("format_key");
						if(houseid > 0)
							getFormatAddressTable(getAddressStruct(rs), parameterId, selectedKey, false);
					}
				}
			}
		}
		Element canCreate = createElement(address, "create");
		canCreate.setAttribute("value", setup.get("address.create", "no"));
	}

	/**
	 * Maps the current result-set row into an AddressStruct, so the row must still be open and
	 * positioned. Any SQLException is wrapped in BGException. Unlike the house attribute above,
	 * the house here is String.valueOf(getInt), so a missing house becomes 0.
	 */
	private AddressStruct getAddressStruct(ResultSet rs) throws BGException {
		try {
			return new AddressStruct().setIndex(rs.getString("box_index")).setCountry(rs.getString("country")).setCity(rs.getString("city"))
					.setArea(rs.getString("area")).setQuarter(rs.getString("quarter")).setStreet(rs.getString("street"))
					.setHouse(String.valueOf(rs.getInt("house"))).setFrac(rs.getString("frac"))
					.setFlat(rs.getString("flat")).setRoom(rs.getString("room"))
					.setPod(rs.getInt("pod") == 0 ? "" : rs.getString("pod"))
					.setFloor(rs.getInt("floor") == 0 ? "" : rs.getString("floor"))
					.setComment(rs.getString("comment"));
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}
}
