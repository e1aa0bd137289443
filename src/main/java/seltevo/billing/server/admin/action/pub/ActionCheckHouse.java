/*
 * Serves a house lookup page. It always names findhouse.xsl as the stylesheet and sends the
 * streets that have at least one house, plus an empty houses node. When positive street and house
 * numbers are given, it also adds a house element echoing the input, whose connect attribute is
 * "ok" if a matching house row exists and "no" otherwise.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionCheckHouse extends ActionBase {

	@Override
	public void doAction() throws Exception {
		int street = getIntParameter("street",-1);
		int house = getIntParameter("house",-1);
		String frac = getParameter("frac");


        rootNode.setAttribute("xslt", "findhouse.xsl");
        Element streetList = createElement(rootNode,"street_list");
        loadStreets(streetList);

		createElement(rootNode,"houses");

        // With either number missing or not positive, the default -1 skips the check and only the
        // street list is sent.
        if ((street>0) && (house>0))
        {
        	Element houseEl = createElement(rootNode,"house");
        	// A missing or empty fraction is normalised to "", so the query then matches only
        	// houses whose frac column equals the empty string.
        	if(frac == null || frac.length() == 0){
        		frac = "";
        	}

        	houseEl.setAttribute("street", String.valueOf(street));
        	houseEl.setAttribute("house", String.valueOf(house));
        	houseEl.setAttribute("frac", frac);

			checkHouse(houseEl, street, house, frac);

        }
	}

	private void loadStreets(Element streetList) throws Exception {
        // The inner join with DISTINCT lists each street once, however many houses it has, and
        // leaves out streets with no houses.
        String sql = "SELECT DISTINCT t1.id, t1.title FROM address_street AS t1" +
                " INNER JOIN address_house AS t2 ON t1.id=t2.street_id" +
                " ORDER BY t1.title";
        try(PreparedStatement ps = con.prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Element item = createElement(streetList, "item");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                }

            }
        }
    }

	private void checkHouse(Element houseEl, int street, int house, String frac) throws Exception{

		String query = "SELECT * FROM address_house AS t1 " +
				" INNER JOIN address_street AS t2 ON t1.street_id=t2.id" +
				" WHERE t1.house=" +house+ " AND frac=? AND t1.street_id="+street;


		try(PreparedStatement ps = con.prepareStatement(query)) {

			// The fraction is bound as a parameter, while the house and street numbers are ints
			// placed into the text.
			ps.setString(1, frac);
			try (ResultSet rs = ps.executeQuery()) {

				// Only existence matters here: one matching row is enough for "ok".
				if(rs.next())
				{
					houseEl.setAttribute("connect", "ok");
				}
				else
				{
					houseEl.setAttribute("connect", "no");
				}
			}
		}

	}

}
