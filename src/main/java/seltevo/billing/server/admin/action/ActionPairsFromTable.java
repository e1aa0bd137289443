/*
 * Serves list, add, delete and rename requests on simple id/title lookup tables whose name comes
 * from the request, with _<mid> appended when a module id is set. The table name is accepted only
 * if it is a single identifier and the table exists. Otherwise the request goes to tariffDetail,
 * which answers only for tariff_detail_cost_type tables, from module config. An unknown command on
 * a valid table does nothing, and the root is prepared for serialization in every case.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

@SuppressWarnings("unused")
public class ActionPairsFromTable 
	extends ActionBase
{
	@Override
    public void doAction()
		throws Exception
	{
		String table = getParameter( "table" );
        
        // для соответствующих таблиц нужно добавлять модульные идентификаторы
        if( mid > 0 )
        	table = table + "_" + mid;

        String title = getParameter( "title" );
        String command = getParameter( "command", "list" );
        String titleColumn = getParameter( "title_column", "title" );
        
    	// работаем с обычной таблицей "id title" (название полей по умолчанию)
    	// имя таблицы подставляется в запрос, поэтому допускаем только идентификатор
    	if( table != null && table.matches( "[\\p{L}\\p{N}_]+" ) && ServerUtils.tableExists( con, table ) )
		{
    		// Command defaults to list; a value matching none of the four branches writes nothing.
    		if( command.equals( "list" ) )
			{
    			Element list = createElement( rootNode, "list" );
				loadItems( list, table, titleColumn );
			}
    		else
    		if( command.equals( "add" ) )
    		{
    			addItem( table, title );
    		}    		
    		else
        	if( command.equals( "delete" ) )
    		{
    			int id = getIntParameter( "id", -1 );
        		// Delete and rename need a positive id; the default -1 makes them do nothing.
        		if( id > 0 )
        		{
	    			deleteItem( table, id );
        		}
    		}
    		else
        	if( command.equals( "rename" ) )
    		{
    			int id = getIntParameter( "id", -1 );
        		if( id > 0 && title != null )
        		{
	    			renameItem( table, id, title );
        		}
    		}
		}
    	// для остальных специфические названия полей
		else
		{
			// Names failing the check or naming no existing table end here; only
			// tariff_detail_cost_type names produce a list.
			tariffDetail( table, command, title );
		}
    	
		ServerUtils.prepareElementToSerialize( rootNode );
   	}
    
    /**
     * Формирует список значений из выбранной таблицы.
     * @param table
     */
    private void loadItems( Element list, String table, String titleColumn )
    	throws Exception
    {
    	// имя колонки подставляется в запрос, поэтому допускаем только идентификатор
    	if( !titleColumn.matches( "[\\p{L}\\p{N}_]+" ) )
    		throw new BGIllegalArgumentException();
    	// With title_column name and table t the query is SELECT id, name FROM t ORDER BY name;
    	// both columns are read as strings.
    	final String query = "SELECT id, " + titleColumn + " FROM " + table + " ORDER BY " + titleColumn;
    	try( PreparedStatement ps = con.prepareStatement( query );
    		 ResultSet rs = ps.executeQuery()
    	   )
    	{
    		while( rs.next() )
    		{
    			Element item = createElement( list, "item" );
    			item.setAttribute( "id", rs.getString( 1 ) );
    			item.setAttribute( "value", rs.getString( 2 ) );
    		}
    	}
    }
    
    /**
     * Добавление элемента справочника
     * @param table
     * @param title
     * @throws Exception 
     */
   	private void addItem( String table, String title )
   		throws Exception
   	{
   		// Inserts always write the title column, whatever title_column is used for listing; the
   		// new row's generated id is returned as the root's id attribute.
   		final String query = "INSERT INTO " + table + " ( title ) VALUES ( ? )";
   		try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
   		{
   			ps.setString( 1, title );
   			ps.executeUpdate();
   			rootNode.setAttribute( "id", String.valueOf( ServerUtils.lastInsertId( ps ) ) );
   		}
   	}
   	
    /**
     * Удаляет элемент справочника
     * @param table
     * @param id
     * @throws Exception 
     */
	private void deleteItem( String table, int id )
		throws Exception
	{
		final String query = "DELETE FROM " + table + " WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
   		{
   			ps.setInt( 1, id );
   			ps.executeUpdate();
   		}
	}

    /**
     * Переименовывает элемент справочника
     * @param table
     * @param id
     * @throws Exception 
     */
	private void renameItem( String table, int id, String title )
		throws Exception
	{
		// Rename likewise always targets the title column.
		final String query = "UPDATE " + table + " SET title=? WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query ) )
   		{
   			ps.setString( 1, title );
   			ps.setInt( 2, id );
   			ps.executeUpdate();
   		}
	}
	
	// данные таблицы "+ пара (id, название)" выгружаются из конфига
    private boolean tariffDetail( String table, String command, String title )
    {
    	if( table != null && table.startsWith( "tariff_detail_cost_type" ) )
    	{
    		Element list = createElement( rootNode, "list" );
        	// Keys under the tariff_detail.cost_type. prefix are taken as ids: key 2 gives an item
        	// with id 2, and non-numeric or non-positive keys are skipped because parseInt falls
        	// back to 0.
        	for( Map.Entry<String, String> e : moduleSetup.sub( "tariff_detail.cost_type." ).entrySet() )
        	{
        		int id = Utils.parseInt( e.getKey(), 0 );
        		if( id > 0 )
        		{
	        		Element item = createElement( list, "item" );
	        		item.setAttribute( "id", String.valueOf( id ) );
	        		item.setAttribute( "value", e.getValue() );
        		}
        	}
        	return true;
    	}
    	return false;
    }
}
