/*
 * Searches the logged request history in one monthly log table and returns a paged table of rows.
 * doAction reduces the action and contract id lists to integers, picks the table from date1, runs
 * selectQueryLog when that table exists and stores the total match count in the page.
 * selectQueryLog collects the contract ids of the rows into a shared buffer and map, and
 * setContractTitles afterwards replaces those ids with contract titles in the same row elements.
 * Dates are bound as parameters, while ids go into the SQL text.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;

/**
 * Поиск в истории запросов
 */
public class ActionFindQueryLog extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        // A userId of -1 (absent) disables the user filter; date1 and date2 may each be null,
        // leaving that side of the period open.
        int userId = getIntParameter("userId", -1);
        Date date1 = getDateParameter("date1", null);
        Date date2 = getDateParameter("date2", null);
        // cal1 starts at the current time, so without date1 the current month's table is searched.
        Calendar cal1 = new GregorianCalendar();
        if (date1 != null)
        {
            cal1.setTime(date1);
        }
        String actionList = toIdList(getParameter("actionList", null));
        String cidList = toIdList(getParameter("contractList", null));
        Page page = getPage();
        // buf and contractElement are filled by selectQueryLog and read by setContractTitles; buf
        // holds a comma separated id list for an SQL IN clause.
        StringBuffer buf = new StringBuffer();
        Map<String, List<Element>> contractElement = new HashMap<>();
        // Результаты запроса
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        // The log is split into monthly tables named after the month of date1, or of today when
        // date1 is absent; March 2024 gives "bgs_query_log_202403" (the table BGSQueryLogDao writes).
        // Rows from date2 that fall in a later month are not searched.
        String tableName = BGSQueryLogDao.getTableName(cal1.getTime());
        // A month without logged requests has no table.
        if (ServerUtils.tableExists(con, tableName))
        {
            selectQueryLog(data, buf, contractElement, tableName, userId, actionList, cidList, date1, date2, page);
            // foundRows reads the count computed by SQL_CALC_FOUND_ROWS in the preceding select,
            // which ignores the page limit, so it has to run right after selectQueryLog on the
            // same connection.
            Page.setRecordCount(page, ServerUtils.foundRows(con));
        }
        else
        {
            Page.setRecordCount(page, 0);
        }
        setPageAttribute(table, page);
        table.setAttribute("allRecord", String.valueOf(page.getRecordCount()));
        // Заголовки для ccылок на договора, если список договоров не пуст
        if (buf.length() > 0)
        {
            setContractTitles(contractElement, buf);
        }
    }

    // Оставляет в списке через запятую только целые числа
    private static String toIdList(String value)
    {
        // Null stays null; otherwise " 1, x ,3" becomes "1,3", and a list with no numbers becomes
        // an empty string, which the callers treat like null, so no filter is applied.
        if (value == null)
        {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (String token : value.split(","))
        {
            try
            {
                int id = Integer.parseInt(token.trim());
                if (result.length() > 0)
                {
                    result.append(",");
                }
                result.append(id);
            }
            catch (NumberFormatException e)
            {
                // нечисловые значения пропускаются
            }
        }
        return result.toString();
    }

    // Выбор из журнала записей, удовлетворяющих критериям поиска
    private void selectQueryLog(Element data, StringBuffer buf, Map<String, List<Element>> contractElement, String tableName, int userId,
            String actionList, String cidList, Date date1, Date date2, Page page)
            throws Exception
    {
        // Column order matters: rows are read by index, 1 name, 2 ip, 3 dt, 4 query, 5 cid, 6
        // module and action.
        // mid_aid is "<mid>_<module>.<action>"
        String query = "SELECT SQL_CALC_FOUND_ROWS t2.name, t1.ip, t1.dtime, t1.query, t1.cid, " //$NON-NLS-1$
                + "SUBSTRING( t1.mid_aid, LOCATE( '_', t1.mid_aid ) + 1 ) " + "FROM " + tableName + " AS t1, user AS t2"; //$NON-NLS-1$
        // user_module_action is joined only when an action filter is given, matching its module
        // and action against the part of mid_aid after the first underscore, so "3_admin.list"
        // becomes "admin.list". buildWhereString adds the t3.id condition under the same check, so
        // t3 is present whenever it is referenced.
        if (actionList != null && actionList.length() > 0)
        {
            query = query + ", user_module_action AS t3 ";
            query = query + "WHERE SUBSTRING( t1.mid_aid, LOCATE( '_', t1.mid_aid ) + 1 )=CONCAT( t3.module, '.', t3.action ) AND";
        }
        else
        {
            query = query + " WHERE";
        }
        // Both branches leave the text ready for this condition, after which buildWhereString
        // appends only AND clauses.
        query = query + " t1.uid=t2.id";
        query = buildWhereString(userId, actionList, cidList, query);
        query = query + " ORDER BY t1.dtime" + Page.toSqlLimit(page);
        try (PreparedStatement ps = con.prepareStatement(query); )
        {
            // The two date placeholders are the only ones and the last conditions appended by
            // buildWhereString, so indexes 1 and 2 are date1 and date2.
            ps.setDate(1, TimeUtils.convertDateToSqlDate(date1));
            ps.setDate(2, TimeUtils.convertDateToSqlDate(date2));
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    String cid = rs.getString(5);
                    // строка с запросом
                    String queryStr = rs.getString(4);
                    // преобразуем сплошную строку с переводами в перечисление запросов через "; "
                    StringBuffer buf1 = new StringBuffer();
                    if (queryStr != null)
                    {
                        // StringTokenizer skips empty lines: "a\n\nb" becomes "a; b".
                        StringTokenizer st = new StringTokenizer(queryStr, "\n");
                        while (st.hasMoreTokens())
                        {
                            buf1.append(st.nextToken());
                            if (st.hasMoreTokens())
                            {
                                buf1.append("; ");
                            }
                        }
                    }
                    // Row attributes: f0 request text, f1 time, f2 user name, f3 ip, f4 contract
                    // id (later replaced by its title), f5 module and action.
                    Element element = createElement(data, "row");
                    element.setAttribute("f0", buf1.toString());
                    element.setAttribute("f1", rs.getString(3));
                    element.setAttribute("f2", rs.getString(1));
                    element.setAttribute("f3", rs.getString(2));
                    element.setAttribute("f4", cid);
                    element.setAttribute("f5", rs.getString(6));
                    // Если договор не пустой, то запоминаем его в списке.
                    if (rs.getInt(5) > 0)
                    {
                        if (buf.length() > 0)
                        {
                            buf.append(", ");
                        }
                        buf.append(cid);
                        List<Element> list = contractElement.get(cid);
                        if (list == null)
                        {
                            list = new ArrayList<Element>();
                            contractElement.put(cid, list);
                        }
                        list.add(element);
                    }
                }
            }
        }
    }

    // Получение заголовков договоров
    private void setContractTitles(Map<String, List<Element>> contractElement, StringBuffer buf)
            throws Exception
    {
        // Contracts not found in this query keep their id in f4.
        String query = "SELECT id, title FROM contract WHERE id IN ( " + buf.toString() + " )";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    String contractTitle = rs.getString(2);
                    List<Element> list = contractElement.get(rs.getString(1));
                    for (Element element : list)
                    {
                        element.setAttribute("f4", contractTitle);
                    }
                }
            }
        }
    }

    /**
     * Adds the optional filters, each only when set, then the period: a null date makes IFNULL
     * fall back to the row's own time so that side always passes, and the upper bound is the day
     * after date2, so a date2 of day D keeps rows up to the end of D.
     */
    private String buildWhereString(int userId, String actionList, String cidList, String query)
    {
        if (userId > -1)
        {
            query = query + " AND t1.uid=" + userId;
        }
        if (cidList != null && cidList.length() > 0)
        {
            query = query + " AND t1.cid IN ( " + cidList + " )";
        }
        if (actionList != null && actionList.length() > 0)
        {
            query = query + " AND t3.id IN ( " + actionList + " )";
        }
        query = query + " AND t1.dtime>=IFNULL( ?, t1.dtime ) AND t1.dtime<IFNULL( DATE_ADD( ?, INTERVAL 1 DAY ), t1.dtime + INTERVAL 1 DAY )";
        return query;
    }
}
