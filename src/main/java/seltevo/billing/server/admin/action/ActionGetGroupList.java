/*
 * Builds the list of user groups for the admin client: doAction adds a table/data skeleton under
 * rootNode, and loadGroups appends one row per user_group record, sorted by name.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.ResultSet;
import java.sql.Statement;

import org.w3c.dom.Element;

public class ActionGetGroupList extends ActionBase
{
    /**
     * Возвращает список доступных групп (привелегий)
     *
     * @see ActionBase
     */
    @Override
	public void doAction() throws Exception
    {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        loadGroups(data);
    }

    /**
     * Загружает из БД и записывает соответствующие элементы группы (привелегии)
     * @param data родительский элемент
     * @throws Exception
     */
    private void loadGroups(Element data) throws Exception{
        try(Statement st = con.createStatement()){
            String query = "SELECT gr_code, gr_name FROM user_group ORDER BY gr_name";
            try(ResultSet rs = st.executeQuery(query)){
                while(rs.next()){
                    Element element = createElement(data, "row");
                    // Each row carries gr_code and gr_name twice, once as the positional columns
                    // f0/f1 and once as id/title. Both readings of the same row therefore give the
                    // same values.
                    element.setAttribute("f0", rs.getString(1));
                    element.setAttribute("f1", rs.getString(2));
                    element.setAttribute("id", rs.getString(1));
                    element.setAttribute("title", rs.getString(2));
                }
            }
        }
    }
}
