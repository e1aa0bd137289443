/*
 * Builds the response list of houses for an address picker: doAction reads city, quarter and
 * street ids and a search string, and filterHouses narrows the rows in SQL by the ids, then in
 * Java by the string. Each kept house becomes a list item labelled "street, number" with the full
 * number also stored in a house attribute.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

// Фильтрация списка домов по заданным условиям.
public class ActionFilterHouse extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        Element list = createElement(rootNode, "list");
        int city = getIntParameter("city", 0);
        int quarter = getIntParameter("quarter", 0);
        int street = getIntParameter("street", 0);
        // The search string is lowercased here and each built house number is lowercased at the
        // check, so matching ignores case; an empty string keeps every row.
        String houseFrac = getParameter("house_frac", "").toLowerCase();
        filterHouses(list, city, quarter, street, houseFrac);
    }

    // Добавление в ответ списка домов, удовлетворяющих параметрам фильтра.
    private void filterHouses(Element list, int city, int quarter, int street, String houseFrac)
            throws Exception
    {
        // Запрос на конструирование списка домов в заданном городе, квартале, улице.
        String query = "SELECT t1.*, t2.title FROM address_house AS t1 " + "LEFT JOIN address_street AS t2 ON t2.id=t1.street_id "
                + "WHERE t1.street_id=t2.id ";
        // Each id filter is added only for a positive value, so 0 (the default when a parameter is
        // absent) leaves that level unfiltered.
        if (city > 0)
        {
            query = query + " AND t2.cityid=" + city;
        }
        if (quarter > 0)
        {
            query = query + " AND t1.quarterid=" + quarter;
        }
        if (street > 0)
        {
            query = query + " AND t1.street_id=" + street;
        }
        query = query + " ORDER BY t1.street_id, t1.house";
        try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
        {
            String house = null;
            String frac = null;
            String streetTitle = null;
            while (rs.next())
            {
                // собираем параметры очередного дома
                house = rs.getString("t1.house");
                frac = rs.getString("t1.frac");
                streetTitle = rs.getString("t2.title");
                // A fraction that starts with a digit is joined with a slash, others directly:
                // house "12" with frac "3" gives "12/3", with frac "a" gives "12a".
                if (Utils.notEmptyString(frac))
                {
                    if (Character.isDigit(frac.charAt(0)))
                    {
                        house = house + "/";
                    }
                    house = house + frac;
                }
                // добавляем дом в список, если указанная строка входит в номер дома
                if (houseFrac.isEmpty() || house.toLowerCase().indexOf(houseFrac) > -1)
                {
                    addListItem(list, rs.getString("id"), streetTitle + ", " + house).setAttribute("house", house);
                }
            }
        }
    }

}
