/*
 * Declares the SOAP web service for finding, reading, saving and deleting users, for the menu
 * list, and for menu restrictions per user and per group; UserServiceImpl implements it.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.service;

import java.util.List;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService
public interface UserService
{
    /**
     * Search criteria arrive as separate parameters; UserServiceImpl copies them as string
     * attributes onto the SearchResult it returns.
     */
    public SearchResult<User> findUsers( @WebParam(name = "field") String field, @WebParam(name = "value") String value, @WebParam(name = "status") int status,
                                         @WebParam(name = "groupId") int groupId, @WebParam(name = "page") Page page, @WebParam(name = "roleId") int roleId ) throws BGException;

    public User userGet( @WebParam(name = "userId") int userId ) throws BGException;

    /**
     * Returns the saved user's id.
     */
    public int userUpdate( @WebParam(name = "user") User user ) throws BGException;

    public void deleteUser( @WebParam(name = "userId") int userId ) throws BGException;

    public List<MenuItem> userMenuList( @WebParam(name = "roleCount") boolean roleCount ) throws BGException;

    /**
     * Restriction readers return a JSON string, while the setters take just the list of hidden
     * menu ids.
     */
    public String userMenuRestriction( @WebParam(name = "userId") int userId ) throws BGException;

    /**
     * Replaces the user's whole restriction set, so any id missing from hiddenIds becomes visible.
     */
    public void userMenuRestrictionSet( @WebParam(name = "userId") int userId, @WebParam(name = "hiddenIds") List<String> hiddenIds ) throws BGException;

    public String groupMenuRestriction( @WebParam(name = "groupId") int groupId ) throws BGException;

    public void groupMenuRestrictionSet( @WebParam(name = "groupId") int groupId, @WebParam(name = "hiddenIds") List<String> hiddenIds ) throws BGException;
}
