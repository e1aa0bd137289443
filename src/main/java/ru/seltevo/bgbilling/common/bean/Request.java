/*
 * Mutable request builder. Every setter returns this so calls chain, and parameters are stored as
 * text in insertion order. setPage and the page helpers store paging as ordinary parameters, and
 * toString prints all fields.
 */
package ru.seltevo.bgbilling.common.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Запрос клиента к XML-действию сервера: модуль, действие, договор, код модуля и параметры
 * (из них клиент строит HTTP-запрос).
 */
public class Request
{
    private String module;
    private String action;
    private int contractId;
    private int moduleId;
    /**
     * LinkedHashMap keeps parameters in the order they were first set; setting a name again
     * replaces its value in place.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public String getModule()
    {
        return module;
    }

    public Request setModule( String module )
    {
        this.module = module;
        return this;
    }

    public String getAction()
    {
        return action;
    }

    public Request setAction( String action )
    {
        this.action = action;
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public Request setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public Request setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public Request setModuleId( String moduleId )
    {
        // The text is converted by Utils.parseInt with 0 as the fallback argument.
        return setModuleId( Utils.parseInt( moduleId, 0 ) );
    }

    /** Параметр запроса строкой; null убирает параметр. */
    public Request setAttribute( String name, Object value )
    {
        if( value == null )
        {
            attributes.remove( name );
        }
        else
        {
            // String.valueOf turns numbers into decimal text; for example, pageSize 25 becomes
            // "25".
            attributes.put( name, String.valueOf( value ) );
        }
        return this;
    }

    public String getAttribute( String name )
    {
        return attributes.get( name );
    }

    public Map<String, String> getAttributes()
    {
        // Returns the live map, so changes made through it change the request.
        return attributes;
    }

    public Request setPageIndex( int pageIndex )
    {
        return setAttribute( "pageIndex", pageIndex );
    }

    public Request setPageSize( int pageSize )
    {
        return setAttribute( "pageSize", pageSize );
    }

    /** Номер и размер страницы из панели страниц. */
    public Request setPage( BGControlPanelPages pages )
    {
        Page page = pages.getPage();
        // Chained call: the page index is stored first, then the page size.
        return setPageIndex( page.getPageIndex() ).setPageSize( page.getPageSize() );
    }

    @Override
    public String toString()
    {
        // Example output: module=contract; action=Get; cid=5; mid=0; {pageIndex=0, pageSize=25}.
        return "module=" + module + "; action=" + action + "; cid=" + contractId + "; mid=" + moduleId + "; " + attributes;
    }
}
