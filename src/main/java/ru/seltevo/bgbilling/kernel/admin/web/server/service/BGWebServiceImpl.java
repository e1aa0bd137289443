/*
 * Each menu method runs its SQL inside tryReturn on the service connection and closes every
 * statement and result set with try-with-resources. Saving a menu writes the row first, then
 * clears the default flag elsewhere if needed. Contract binding deletes before it inserts. The
 * component list is built from ModuleCache rather than from tables. Limit handler methods use no
 * SQL: they return one fixed handler and build group parameter keys from a static table, reading
 * current values from setup.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.service;

import jakarta.jws.WebService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManagerConfig;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.WebMenuBase;
import ru.seltevo.common.model.BGHandlerParameter;

/**
 * Настройки личного кабинета: меню (web_menu, привязка к договорам - contract_web_menu), элементы меню
 * модулей, модули поиска договора (web_contract_search_module), параметры управления лимитом
 * ({@link LimitManagerConfig}: группы contract.limit.N в конфигурации ядра).
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService")
public class BGWebServiceImpl
    extends AbstractService
    implements BGWebService
{
    /**
     * Pairs of parameter suffix and label, in the order webLimitHandlerGroupParameters returns
     * them. Example: group "1" with "mindays" gives the key contract.limit.1.mindays.
     */
    private static final String[][] LIMIT_GROUP_PARAMETERS = {
        { "label.ids", "Метки договоров группы (коды через запятую)" },
        { "maxnotpayoffed", "Максимум непогашенных понижений" },
        { "maxpartialpayoffed", "Максимум частично погашенных понижений" },
        { "maxexpiredforblock", "Просроченных понижений для блокировки" },
        { "mindays", "Минимум дней понижения" },
        { "maxdays", "Максимум дней понижения" },
        { "delaydays", "Дней между понижениями" },
        { "mode.default", "Режим по умолчанию" },
        { "minsumm", "Минимальная сумма понижения" },
        { "maxsumm", "Максимальная сумма понижения" },
        { "minlimit", "Наименьший лимит" } };

    @Override
    public List<WebMenuItem> webMenuList( boolean withData )
        throws BGException
    {
        return tryReturn( () -> {
            List<WebMenuItem> result = new ArrayList<>();
            // Sorted by title, so the client list follows titles, not ids.
            try( PreparedStatement ps = getConnection().prepareStatement( "SELECT * FROM web_menu ORDER BY title" );
                 ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    WebMenuItem item = new WebMenuItem();
                    item.setId( rs.getInt( "id" ) );
                    item.setTitle( rs.getString( "title" ) );
                    item.setDefault( rs.getBoolean( "default" ) );
                    if( withData )
                    {
                        // Without withData the data column is still selected by SELECT * but is
                        // not copied into the item.
                        item.setData( rs.getString( "data" ) );
                    }
                    result.add( item );
                }
            }
            return result;
        } );
    }

    @Override
    public int webMenuUpdate( WebMenuItem webMenu )
        throws BGException
    {
        return tryReturn( () -> {
            // An id above 0 updates that row, and 0 or less inserts a new one. The column name
            // default is a reserved SQL word, hence the backticks.
            String query = webMenu.getId() > 0 ? "UPDATE web_menu SET title=?, data=?, `default`=? WHERE id=?"
                : "INSERT INTO web_menu (title, data, `default`) VALUES (?, ?, ?)";
            try( PreparedStatement ps = getConnection().prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
            {
                ps.setString( 1, webMenu.getTitle() );
                ps.setString( 2, webMenu.getData() );
                ps.setBoolean( 3, webMenu.isDefault() );
                if( webMenu.getId() > 0 )
                {
                    // Parameter 4 exists only in the UPDATE text, where it fills WHERE id=?.
                    ps.setInt( 4, webMenu.getId() );
                }
                ps.executeUpdate();
                if( webMenu.getId() <= 0 )
                {
                    try( ResultSet rs = ps.getGeneratedKeys() )
                    {
                        // The generated id is written back into the passed item, so the default
                        // reset and the return value below both use it.
                        rs.next();
                        webMenu.setId( rs.getInt( 1 ) );
                    }
                }
            }
            // меню по умолчанию - одно
            if( webMenu.isDefault() )
            {
                // Runs after the insert or update so the id is known, and clears the flag on every
                // other row. Example: saving menu 5 as default clears menu 2 if menu 2 had it.
                // Saving a menu as not default changes no other row.
                try( PreparedStatement ps = getConnection().prepareStatement( "UPDATE web_menu SET `default`=0 WHERE id<>?" ) )
                {
                    ps.setInt( 1, webMenu.getId() );
                    ps.executeUpdate();
                }
            }
            return webMenu.getId();
        } );
    }

    @Override
    public void setWebMenuIdForContract( int webMenuId, int contractId )
        throws BGException
    {
        // Delegates with a one-element list, so single and bulk binding share the same
        // delete-then-insert logic.
        setWebMenuIdForContracts( webMenuId, List.of( contractId ) );
    }

    @Override
    public boolean setWebMenuIdForContracts( int webMenuId, List<Integer> contractIds )
        throws BGException
    {
        return tryReturn( () -> {
            try( PreparedStatement delete = getConnection().prepareStatement( "DELETE FROM contract_web_menu WHERE contract_id=?" );
                 PreparedStatement insert = getConnection().prepareStatement( "INSERT INTO contract_web_menu (contract_id, menu_id) VALUES (?, ?)" ) )
            {
                // An empty list changes nothing and still returns true.
                for( int contractId : contractIds )
                {
                    // Every existing binding of the contract is deleted first, so after this call
                    // it has at most one menu. A webMenuId of 0 or less leaves the contract
                    // unbound.
                    delete.setInt( 1, contractId );
                    delete.executeUpdate();
                    if( webMenuId > 0 )
                    {
                        insert.setInt( 1, contractId );
                        insert.setInt( 2, webMenuId );
                        insert.executeUpdate();
                    }
                }
            }
            // True whenever the loop completes; exceptions are left to tryReturn.
            return true;
        } );
    }

    @Override
    public JSONArray getComponentList()
        throws BGException
    {
        return tryReturn( () -> {
            JSONArray result = new JSONArray();
            for( BGModule module : ModuleCache.getInstance().getModulesList() )
            {
                JSONArray items = new JSONArray();
                // A module whose application module does not implement WebMenuBase is still
                // listed, with an empty items array.
                if( ModuleCache.getInstance().getApplicationModule( module.getName() ) instanceof WebMenuBase webMenuBase )
                {
                    for( MenuItem item : webMenuBase.getWebMenuItems( getConnection(), module.getName(), module.getId(), true ) )
                    {
                        // JSONObject.put removes a key whose value is null, so a missing icon or
                        // description is simply absent from the item's JSON.
                        items.put( new JSONObject().put( "id", item.getId() ).put( "title", item.getTitle() ).put( "icon", item.getIcon() )
                            .put( "action", item.getAction() ).put( "description", item.getDescription() ) );
                    }
                }
                // Each entry has the shape {"moduleName", "moduleTitle", "moduleId", "items":
                // [...]}, in the order ModuleCache lists the modules.
                result.put( new JSONObject().put( "moduleName", module.getName() ).put( "moduleTitle", module.getTitle() )
                    .put( "moduleId", module.getId() ).put( "items", items ) );
            }
            return result;
        } );
    }

    @Override
    public JSONArray getContractSearchModuleList()
        throws BGException
    {
        return tryReturn( () -> {
            JSONArray result = new JSONArray();
            try( PreparedStatement ps = getConnection().prepareStatement( "SELECT * FROM web_contract_search_module ORDER BY title" );
                 ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // A null or blank params column is read as an empty array. Any other text must
                    // be a valid JSON array, otherwise the JSONArray constructor throws.
                    String params = rs.getString( "params" );
                    result.put( new JSONObject().put( "className", rs.getString( "class_name" ) ).put( "title", rs.getString( "title" ) )
                        .put( "params", new JSONArray( params == null || params.isBlank() ? "[]" : params ) ) );
                }
            }
            return result;
        } );
    }

    @Override
    public boolean updateContractSearchModuleParams( String className, JSONArray params )
        throws BGException
    {
        return tryReturn( () -> {
            try( PreparedStatement ps = getConnection().prepareStatement( "UPDATE web_contract_search_module SET params=? WHERE class_name=?" ) )
            {
                // A null params is stored as "[]", matching how getContractSearchModuleList reads
                // blank values.
                ps.setString( 1, params != null ? params.toString() : "[]" );
                ps.setString( 2, className );
                // Returns false when no row has that class name; this method never creates rows.
                return ps.executeUpdate() > 0;
            }
        } );
    }

    @Override
    public List<KeyValue> webLimitHandlers()
        throws BGException
    {
        // Built without the database: the only handler is LimitManagerConfig, keyed by its class
        // name.
        List<KeyValue> result = new ArrayList<>();
        result.add( new KeyValue( LimitManagerConfig.class.getName(), "Понижение лимита абонентом (contract.limit.N)" ) );
        return result;
    }

    /**
     * У {@link LimitManagerConfig} все параметры групповые.
     */
    @Override
    public List<BGHandlerParameter> webLimitHandlerGeneralParameters( String className )
        throws BGException
    {
        // Returns a new empty list on every call, whatever the class name.
        return new ArrayList<>();
    }

    @Override
    public List<BGHandlerParameter> webLimitHandlerGroupParameters( String className, String groupKey )
        throws BGException
    {
        List<BGHandlerParameter> result = new ArrayList<>();
        // Any other class name, or a null group key, yields an empty list.
        if( LimitManagerConfig.class.getName().equals( className ) && groupKey != null )
        {
            for( String[] parameter : LIMIT_GROUP_PARAMETERS )
            {
                String key = "contract.limit." + groupKey + "." + parameter[0];
                // The current value comes from setup, or an empty string when the key is not set.
                // Example: groupKey "2" reads contract.limit.2.label.ids through
                // contract.limit.2.minlimit, eleven keys in all.
                result.add( new BGHandlerParameter( key, parameter[1], getSetup().get( key, "" ) ) );
            }
        }
        return result;
    }
}
