package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Класс для построения аудитора ресурсов (множества номеров) на некоторую дату
 * по заданным категориям ресурсов
 *
 */
public class NumberResourceAuditor
{
	/**
	 * Множество, включающее все номера заданных категорий, действующие на выбранную дату
	 */
	private Set<Long> resourceSet;
	
	/**
	 * Инициализация аудитора ресурсов (номеров) на конкретную дату
	 * @param con соединение с базой
	 * @param ModuleId идентификатор модуля
	 * @param resourceDate дата, на которую нужно вычислить множество номеров
	 * @param counterCategories категории ресурсов, разделенные запятой
	 */
	public NumberResourceAuditor(Connection con, int ModuleId, Date resourceDate, String counterCategories)
	{
		// The set is created before any check. containsNumber then returns false instead of
		// failing when categories are blank, the table is missing or the query fails.
		resourceSet = new HashSet<Long>();

		// There is one number table per module. For module 5 it is number_resource_5.
		String tableName = "number_resource_" + ModuleId;
		
		if(Utils.notBlankString(counterCategories) && ServerUtils.tableExists(con, tableName))
		{
            try
            {
                List<Integer> categoryIds = parseCategoryIds(counterCategories);
                // Input made only of commas and blanks gives no ids. The query is skipped because
                // "IN ()" would not be valid SQL.
                if(!categoryIds.isEmpty())
                {
                    // A number counts when its period covers the date. It must start on or before
                    // the date and be open-ended or end on or after it, with both bounds
                    // inclusive.
                    String query = "SELECT number FROM " + tableName 
                        + " WHERE date1<=? AND (date2 IS NULL OR ?<=date2) AND category_id IN ("
                        + String.join(",", Collections.nCopies(categoryIds.size(), "?")) + ")";
                    
                    try(PreparedStatement ps = con.prepareStatement(query))
                    {
                        ps.setDate(1, TimeUtils.convertDateToSqlDate(resourceDate));
                        ps.setDate(2, TimeUtils.convertDateToSqlDate(resourceDate));
                        // Category placeholders start at 3 because the two date parameters take
                        // positions 1 and 2.
                        int index = 3;
                        for(Integer categoryId : categoryIds)
                        {
                            ps.setInt(index++, categoryId);
                        }
                        
                        try(ResultSet rs = ps.executeQuery())
                        {
                            while(rs.next())
                            {
                                resourceSet.add(Utils.parseLong(rs.getString(1)));
                            }
                        }
                    }
                }
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Blank items are dropped, so " 1, ,2" gives [1, 2]. A non-numeric item throws
	 * NumberFormatException. The constructor catches it and leaves the set empty.
	 */
	private static List<Integer> parseCategoryIds(String categories)
	{
		List<Integer> result = new ArrayList<>();
		for(String part : categories.split(","))
		{
			String value = part.trim();
			if(!value.isEmpty())
			{
				result.add(Integer.parseInt(value));
			}
		}
		return result;
	}
	
	/**
	 * проверка принадлежности ресурса к множеству, сформированному для текущего аудитора
	 * @param resource ресурс для проверки
	 * @return true -- если ресурс принадлежит списку учитываемых, false - иначе
	 */
    public boolean containsNumber(String resource)
    {
    	boolean result = false;
    	
        // ресурс может быть не числом, тогда он не учитывается
    	long longValue = Utils.parseLong(resource, -1);
    	// Strings that do not parse become -1. Zero and negative values never match, even if
    	// stored.
    	result = longValue > 0 && resourceSet.contains(longValue);
    	
    	return result;
    }
}
