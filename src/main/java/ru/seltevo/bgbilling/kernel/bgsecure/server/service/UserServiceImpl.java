/*
 * Implements UserService on top of AbstractService: each method runs its body through tryReturn or
 * tryCall and works on the connection from getConnection. User data goes through UserManager and
 * the menu list through UserMenuDao. Menu restrictions go through MenuRestrictManager and are
 * either read into JSON or rewritten as a whole.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.service;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserMenuDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;

/**
 * Пользователи, их меню и ограничения пунктов меню.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService")
public class UserServiceImpl
    extends AbstractService
    implements UserService
{
    @Override
    public SearchResult<User> findUsers( String field, String value, int status, int groupId, Page page, int roleId )
        throws BGException
    {
        // The filters are stored on the result as string attributes, with ints converted by
        // String.valueOf. The same object is then passed to UserManager.findSearchResult and
        // returned.
        return tryReturn( () -> {
            SearchResult<User> result = new SearchResult<>( page );
            result.setAttribute( "field", field );
            result.setAttribute( "value", value );
            result.setAttribute( "status", String.valueOf( status ) );
            result.setAttribute( "groupId", String.valueOf( groupId ) );
            result.setAttribute( "roleId", String.valueOf( roleId ) );
            new UserManager( getConnection() ).findSearchResult( result );
            return result;
        } );
    }

    @Override
    public User userGet( int userId )
        throws BGException
    {
        return tryReturn( () -> new UserManager( getConnection() ).get( userId ) );
    }

    @Override
    public int userUpdate( User user )
        throws BGException
    {
        return tryReturn( () -> {
            UserManager userManager = new UserManager( getConnection() );
            // When checkLogin returns true, the save stops with a message before update runs.
            if( userManager.checkLogin( user.getLogin(), user.getId() ) )
            {
                throw new BGMessageException( "Пользователь с логином " + user.getLogin() + " уже существует" );
            }
            userManager.update( user );
            // The id is read from user only after update has run.
            return user.getId();
        } );
    }

    @Override
    public void deleteUser( int userId )
        throws BGException
    {
        tryCall( () -> {
            // Ids below 1, such as 0 or negatives, are refused before anything is deleted.
            if( userId < 1 )
            {
                throw new BGMessageException( "Этого пользователя удалить нельзя" );
            }
            Connection con = getConnection();
            new UserManager( con ).delete( userId );
            // After the user row, the bgs_user_group and user_menu rows for that uid are removed
            // in turn. Each query gets its own PreparedStatement, closed by try-with-resources.
            for( String query : new String[] { "DELETE FROM bgs_user_group WHERE uid=?", "DELETE FROM user_menu WHERE uid=?" } )
            {
                try( PreparedStatement ps = con.prepareStatement( query ) )
                {
                    ps.setInt( 1, userId );
                    ps.executeUpdate();
                }
            }
        } );
    }

    @Override
    public List<MenuItem> userMenuList( boolean roleCount )
        throws BGException
    {
        return tryReturn( () -> {
            UserMenuDao dao = new UserMenuDao( getConnection() );
            List<MenuItem> list = dao.list();
            // The list goes to setRoleCount only when roleCount is true; otherwise it is returned
            // as listed.
            if( roleCount )
            {
                dao.setRoleCount( list );
            }
            return list;
        } );
    }

    @Override
    public String userMenuRestriction( int userId )
        throws BGException
    {
        return tryReturn( () -> {
            MenuRestrictManager manager = new MenuRestrictManager( getConnection() );
            // Both readers share menuRestriction and differ only in whether user or group
            // restrictions are fetched.
            return menuRestriction( manager, manager.getUserMenuRestrictions( userId ) );
        } );
    }

    @Override
    public String groupMenuRestriction( int groupId )
        throws BGException
    {
        return tryReturn( () -> {
            MenuRestrictManager manager = new MenuRestrictManager( getConnection() );
            return menuRestriction( manager, manager.getGroupMenuRestrictions( groupId ) );
        } );
    }

    /**
     * JSON {"menu": [{"id", "title", "hidden"}]} по всем пунктам меню.
     */
    private String menuRestriction( MenuRestrictManager manager, Map<String, Boolean> restrictions )
    {
        // Every item from menuBarList appears, with idTitle[0] as id and idTitle[1] as title; an
        // item missing from restrictions gets hidden false. Example: items a and b with
        // restrictions {b=true} give
        // {"menu":[{"id":"a",...,"hidden":false},{"id":"b",...,"hidden":true}]}.
        JSONArray menu = new JSONArray();
        for( String[] idTitle : manager.menuBarList() )
        {
            menu.put( new JSONObject()
                .put( "id", idTitle[0] )
                .put( "title", idTitle[1] )
                .put( "hidden", restrictions.getOrDefault( idTitle[0], false ) ) );
        }
        return new JSONObject().put( "menu", menu ).toString();
    }

    @Override
    public void userMenuRestrictionSet( int userId, List<String> hiddenIds )
        throws BGException
    {
        tryCall( () -> {
            MenuRestrictManager manager = new MenuRestrictManager( getConnection() );
            // The HashSet drops duplicate ids, and a null list means nothing is hidden.
            Set<String> hidden = hiddenIds != null ? new HashSet<>( hiddenIds ) : new HashSet<>();
            // Every existing restriction of the user is deleted first, then each hidden id is
            // added with true. An id left out of hiddenIds therefore ends up visible, and an empty
            // list clears them all.
            for( String menuId : manager.getUserMenuRestrictions( userId ).keySet() )
            {
                manager.deleteUserMenuRestriction( userId, menuId );
            }
            for( String menuId : hidden )
            {
                manager.addUserMenuRestriction( userId, menuId, true );
            }
        } );
    }

    @Override
    public void groupMenuRestrictionSet( int groupId, List<String> hiddenIds )
        throws BGException
    {
        tryCall( () -> {
            MenuRestrictManager manager = new MenuRestrictManager( getConnection() );
            // Same replace-all steps as userMenuRestrictionSet, applied to a group.
            Set<String> hidden = hiddenIds != null ? new HashSet<>( hiddenIds ) : new HashSet<>();
            for( String menuId : manager.getGroupMenuRestrictions( groupId ).keySet() )
            {
                manager.deleteGroupMenuRestriction( groupId, menuId );
            }
            for( String menuId : hidden )
            {
                manager.addGroupMenuRestriction( groupId, menuId, true );
            }
        } );
    }
}
