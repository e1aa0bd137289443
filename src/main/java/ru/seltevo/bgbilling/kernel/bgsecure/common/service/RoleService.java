/*
 * Declares the SOAP web service for roles, BGS action groups, permission kits, unregistered
 * request records, action-recording sessions and action expressions. Every operation may throw
 * BGException. The @WebParam names set the parameter names in the service contract, so renaming
 * one changes what clients must send.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.service;

import java.util.List;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

@WebService
public interface RoleService
{
    public List<Role> getRoles() throws BGException;

    /**
     * Both flags are named initChilds and sortByTitle in the contract.
     */
    public List<RoleItem> getRoleItems( @WebParam(name = "initChilds") boolean initChilds, @WebParam(name = "sortByTitle") boolean sortByTitle ) throws BGException;

    public Role getByRoleId( @WebParam(name = "roleId") int roleId ) throws BGException;

    public void updateRole( @WebParam(name = "role") Role role ) throws BGException;

    /**
     * A role can be deleted by passing the whole object or, below, by its id alone.
     */
    public void deleteRole( @WebParam(name = "role") Role role ) throws BGException;

    public void deleteRoleById( @WebParam(name = "roleId") int roleId ) throws BGException;

    public List<BGSActionGroup> getBGSActionGroups() throws BGException;

    public void updateBGSActionGroup( @WebParam(name = "group") BGSActionGroup group ) throws BGException;

    public void deleteBGSActionGroup( @WebParam(name = "group") BGSActionGroup group ) throws BGException;

    public List<IdTitle> getKitItems() throws BGException;

    public List<PermissionKitItem> getPermissionKitItems() throws BGException;

    public PermissionKit getByKitId( @WebParam(name = "kitId") int kitId ) throws BGException;

    /**
     * Returns an int, unlike updateRole and updateBGSActionGroup, which return nothing.
     */
    public int updatePermissionKit( @WebParam(name = "kit") PermissionKit kit ) throws BGException;

    public void deletePermissionKit( @WebParam(name = "permissionKitId") int permissionKitId ) throws BGException;

    /**
     * Returns an int rather than a boolean.
     */
    public int checkRoleContainsKit( @WebParam(name = "permissionKitId") int permissionKitId ) throws BGException;

    /**
     * The result is paged by the Page argument and comes back as a SearchResult.
     */
    public SearchResult<UnregRequestRecord> searchUnregRequestRecordList( @WebParam(name = "page") Page page ) throws BGException;

    /**
     * Records are addressed by string ids, not ints.
     */
    public void clearUnregRequestRecordList( @WebParam(name = "recordIds") List<String> recordIds ) throws BGException;

    public void recheckUnregRequestRecordList() throws BGException;

    /**
     * Takes no Page, unlike searchUnregRequestRecordList.
     */
    public SearchResult<RequestRecordLog> searchRequestRecordLogList() throws BGException;

    public void deleteRequestRecordLog( @WebParam(name = "log") RequestRecordLog log ) throws BGException;

    /**
     * Starts a session keyed by user id; stopRecordingActions ends it for the same id and returns
     * the RequestRecordLog.
     */
    public void startRecordingActions( @WebParam(name = "userId") int userId, @WebParam(name = "title") String title ) throws BGException;

    /**
     * The Java parameter is userId, but its contract name is "user", unlike "userId" in
     * startRecordingActions, so clients send the value under "user".
     */
    public RequestRecordLog stopRecordingActions( @WebParam(name = "user") int userId ) throws BGException;

    public void updateRequestLog( @WebParam(name = "requestRecordLog") RequestRecordLog requestRecordLog ) throws BGException;

    /**
     * The contract names are "componentId" and "actionsIds", the latter spelled with two s.
     */
    public List<ActionExpressionData> actionExpressionDataList( @WebParam(name = "componentId") String componentId, @WebParam(name = "actionsIds") List<Integer> actionsIds ) throws BGException;

    public ActionExpressionData actionExpressionDataGet( @WebParam(name = "id") int id ) throws BGException;

    public void actionExpressionDataUpdate( @WebParam(name = "actionExpressionData") ActionExpressionData actionExpressionData ) throws BGException;

    public void actionExpressionDataDelete( @WebParam(name = "id") int id ) throws BGException;

    /**
     * BGSActionUtils.getActionDataRoot builds this kind of ActionData tree from a component's
     * actions file.
     */
    public ActionData actionDataRoot( @WebParam(name = "componentName") String componentName ) throws BGException;
}
