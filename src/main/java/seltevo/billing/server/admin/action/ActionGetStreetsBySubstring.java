/*
 * Finds streets whose title contains the streetSubstring parameter and lists each one with its id
 * and its city's title, ordered by street title and then city title.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionGetStreetsBySubstring extends ActionBase
{
    /**
     * Получает названия улиц, соответствующие заданной подстроке
     *
     *
     * @see ActionBase
     */
    @Override
	public void doAction() throws Exception
    {
    	String substr = getParameter("streetSubstring",null);
        Element streetList = createElement(rootNode, "streetList");
        loadStreets(streetList, substr);
    }

    private void loadStreets(Element streetList, String substr) throws Exception
    {
        // The inner join drops any street whose cityid matches no address_city row. Same-named
        // streets in different cities appear as separate entries.
        String query = "SELECT street.id, street.title, city.title FROM address_street as street "
                        + "JOIN address_city as city ON street.cityid=city.id WHERE street.title LIKE ? "
                        + "ORDER BY street.title, city.title ";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            // Surrounding the value with % makes a contains-match, so "len" matches any title
            // containing "len". Any % or _ inside the substring still acts as a LIKE wildcard.
            ps.setString(1, "%" + substr + "%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Element streetEl = createElement(streetList, "street");
                    streetEl.setAttribute("streetId", rs.getString("street.id"));
                    streetEl.setAttribute("streetTitle", rs.getString("street.title"));
                    streetEl.setAttribute("cityTitle", rs.getString("city.title"));
                }
            }
        }
    }
}
