/*
 * Exposes a web service that manages security roles, permission kits, action groups, action
 * expression data and action-recording logs, mostly by delegating to DAOs built on one JDBC
 * connection opened in init. Most changes to roles, groups, kits and expression data are followed
 * by a RoleUpdateEvent or PermissionKitUpdateEvent sent to the EventProcessor, and only after the
 * DAO call returns. Recording of user actions is split between the RequestRecordLogDao store and
 * the in-memory UserActionRecorderCache map of in-progress recordings keyed by user id, and
 * several methods keep the two in step. Unregistered request records go through a UserRecordLogDao
 * created per call on a freshly obtained connection.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.server.UserActionRecorderCache;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.ActionExpressionDataDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSActionGroupDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSActionUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.PermissionKitDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RequestRecordLogDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RoleDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserRecordLogDao;
import ru.seltevo.bgbilling.kernel.container.security.server.FindAction;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.event.PermissionKitUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.common.event.RoleUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Service endpoint implementing RoleService; the userId used in the events below is not declared
 * here, so it comes from AbstractService.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService")
public class RoleServiceImpl extends AbstractService implements RoleService {

    /**
     * Shared by all five DAO getters below; it is assigned once in init, so those getters must not
     * run before init.
     */
    private Connection connection;
    private RoleDao roleDao;
    private BGSActionGroupDao actionGroupDao;
    private PermissionKitDao permissionKitDao;
    private RequestRecordLogDao requestRecordLogDao;
    private ActionExpressionDataDao actionExpressionDataDao;

    @PostConstruct
    public void init() {
        // Auto-commit is turned on so each DAO statement commits on its own without an explicit
        // commit here; a failure is only logged and the service keeps the connection as it is.
        connection = getConnection();
        try {
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            logError(e);
        }
    }

    /**
     * Returns a RoleDao bound to the shared connection; the other four getters follow the same
     * pattern for their DAO types.
     */
    private RoleDao getRoleDao() {
        return Optional.ofNullable(roleDao).orElse(roleDao = new RoleDao(connection));
    }

    private BGSActionGroupDao getBGSActionGroupDao() {
        return Optional.ofNullable(actionGroupDao).orElse(actionGroupDao = new BGSActionGroupDao(connection));
    }

    private PermissionKitDao getPermissionKitDao() {
        return Optional.ofNullable(permissionKitDao).orElse(permissionKitDao = new PermissionKitDao(connection));
    }

    private RequestRecordLogDao getRequestRecordLogDao() {
        return Optional.ofNullable(requestRecordLogDao).orElse(requestRecordLogDao = new RequestRecordLogDao(connection));
    }

    private ActionExpressionDataDao getActionExpressionDataDao() {
        return Optional.ofNullable(actionExpressionDataDao).orElse(actionExpressionDataDao = new ActionExpressionDataDao(connection));
    }

    @Override
    public List<Role> getRoles() throws BGException {
        return tryReturn(() -> getRoleDao().list(null, null));
    }

    @Override
    public List<RoleItem> getRoleItems(boolean initChilds, boolean sortByTitle) throws BGException {
        return tryReturn(() -> {
            List<RoleItem> roleItems = getRoleDao().roleItemList(initChilds);
            if (sortByTitle) {
                // Sorts the DAO's list in place by title with String.compareTo, which is
                // case-sensitive, so "Zeta" sorts before "alpha"; the role id plays no part in the
                // order.
                Collections.sort(roleItems, Comparator.comparing(IdTitle::getTitle, String::compareTo));
            }
            return roleItems;
        });
    }

    @Override
    public Role getByRoleId(int roleId) throws BGException {
        return tryReturn(() -> getRoleDao().get(roleId));
    }

    @Override
    public void updateRole(Role role) throws BGException {
        tryCall(() -> {
            getRoleDao().update(role);
            // The event is sent only if the DAO update returned normally, and carries the changed
            // role's id and the acting user.
            EventProcessor.getInstance().request(new RoleUpdateEvent(role.getId(), userId));
        });
    }

    @Override
    public void deleteRole(Role role) throws BGException {
        tryCall(() -> {
            // A null role is accepted and ignored with no error and no event.
            if(role == null) {
                return;
            }
            deleteRoleById(role.getId());
        });
    }

    @Override
    public void deleteRoleById(int roleId) throws BGException {
        tryCall(() -> {
            List<String> users = new ArrayList<>();
            // Collects the title of every user in UserMap whose role is this one; deletion only
            // proceeds when nobody holds the role.
            UserMap.getMap().values().forEach(user -> {
                if(user.getRoleId() == roleId) {
                    users.add(user.getTitle());
                }
            });
            if(users.isEmpty()) {
                getRoleDao().delete(roleId);
                EventProcessor.getInstance().request(new RoleUpdateEvent(roleId, userId));
            } else {
                // The message names at most two users and then a count of the rest; for users A,
                // B, C, D it reads "…A; B; ( еще +2", and for A alone just "…A".
                String errorMessage = "Роль используется у пользователей: ";
                errorMessage += users.size() > 0 ? users.get(0) : "";
                errorMessage += users.size() > 1 ? "; " + users.get(1) : "";
                errorMessage += users.size() > 2 ? "; ( еще +" + (users.size() - 2) : "";
                throw new BGMessageException(errorMessage);
            }
        });
    }

    @Override
    public List<BGSActionGroup> getBGSActionGroups() throws BGException {
        return tryReturn(() -> getBGSActionGroupDao().getList());
    }

    @Override
    public void updateBGSActionGroup(BGSActionGroup group) throws BGException {
        tryCall(() -> {
            getBGSActionGroupDao().update(group);
            // A role id of -1 is passed because a group change is not tied to one role.
            EventProcessor.getInstance().request(new RoleUpdateEvent(-1, userId));
        });
    }

    @Override
    public void deleteBGSActionGroup(BGSActionGroup group) throws BGException {
        // Deletion goes straight to the DAO and, unlike the update above, requests no event.
        tryCall(() -> getBGSActionGroupDao().delete(group.getId()));
    }

    @Override
    public List<IdTitle> getKitItems() throws BGException {
        return tryReturn(() -> getPermissionKitDao().getKitItems());
    }

    @Override
    public List<PermissionKitItem> getPermissionKitItems() throws BGException {
        return tryReturn(() -> getPermissionKitDao().getPermissionKitItems());
    }

    @Override
    public PermissionKit getByKitId(int kitId) throws BGException {
        return tryReturn(() -> getPermissionKitDao().get(kitId));
    }

    @Override
    public int updatePermissionKit(PermissionKit kit) throws BGException {
        return (int) tryReturn(() -> {
            getPermissionKitDao().update(kit);
            // The role-id list is computed after the DAO update by reloading every role and
            // keeping those that include this kit.
            EventProcessor.getInstance().request(new PermissionKitUpdateEvent(kit.getId(), getRolesIdsContainsKit(kit.getId()), userId, PermissionKitUpdateEvent.EventType.UPDATE));
            // The returned id is read from the kit after the DAO update has run.
            return kit.getId();
        });
    }

    @Override
    public void deletePermissionKit(int permissionKitId) throws BGException {
        tryCall(() -> {
            // The roles holding the kit are collected before anything is changed, so their ids can
            // still be reported after the kit itself is gone.
            List<Role> rolesWithKit = getRolesContainsKit(permissionKitId);
            for (Role role : rolesWithKit) {
                role.getPermissionKits().removeIf(kit -> kit.getId() == permissionKitId);
                // Each role is saved without the kit through updateRole, which also sends one
                // RoleUpdateEvent per role before the kit is deleted.
                updateRole(role);
            }
            getPermissionKitDao().delete(permissionKitId);
            List<Integer> rolesWithKitIds = Utils.toIdList(rolesWithKit);
            PermissionKitUpdateEvent event = new PermissionKitUpdateEvent(permissionKitId, rolesWithKitIds, userId, PermissionKitUpdateEvent.EventType.DELETE);
            EventProcessor.getInstance().request(event);
        });

    }

    @Override
    public int checkRoleContainsKit(int permissionKitId) throws BGException {
        // Returns how many roles list the kit; 0 when none do, including when there are no roles
        // at all.
        return getRolesContainsKit(permissionKitId).size();
    }

    private List<Integer> getRolesIdsContainsKit(int permissionKitId) throws BGException {
        return Utils.toIdList(getRolesContainsKit(permissionKitId));
    }

    /**
     * Loads every role through getRoles and keeps those whose kit list is non-null and holds at
     * least one kit with the given id.
     */
    private List<Role> getRolesContainsKit(int permissionKitId) throws BGException {
        return getRoles().stream().filter(r -> r.getPermissionKits() != null
                && r.getPermissionKits().stream().filter(kit -> kit.getId() == permissionKitId).toList().size() > 0).toList();
    }

    @Override
    public SearchResult<UnregRequestRecord> searchUnregRequestRecordList(Page page) throws BGException {
        return tryReturn(() -> {
            Map<String, String> componentMap = new HashMap<>();
            ModuleService moduleService = context.getService(ModuleService.class, 0);
            // Module ids are keyed by their plain number and plugin ids with a "p" prefix, so
            // module 5 maps under "5" and plugin 3 under "p3" without clashing.
            moduleService.moduleList().forEach(a -> componentMap.put(String.valueOf(a.getId()), a.getName()));
            moduleService.installedPluginList().forEach(a -> componentMap.put("p" + a.getId(), a.getGuiTitle()));

            SearchResult<UnregRequestRecord> searchResult = new SearchResult<>(page);
            new UserRecordLogDao(getConnection()).searchUnregRequestRecordList(searchResult);
            searchResult.getList().forEach(a -> {
                // Module id "0" is named "kernel" without consulting the map; any id absent from
                // the map is shown as "?".
                if ("0".equals(a.getModuleId())) {
                    a.setModuleName("kernel");
                } else {
                    a.setModuleName(componentMap.getOrDefault(a.getModuleId(), "?"));
                }
            });
            return searchResult;
        });
    }

    @Override
    public void clearUnregRequestRecordList(List<String> recordIds) throws BGException {
        tryCall(() -> {
            UserRecordLogDao userRecordLogDao = new UserRecordLogDao(getConnection());
            // With a non-empty id list only the listed records are removed, split by prefix: for
            // ["action_7", "service_2", "x"] the first goes to the action delete, the second to
            // the service delete, and "x" matches neither and is left untouched.
            if (recordIds != null && !recordIds.isEmpty()) {
                userRecordLogDao.clearUnregRequestActionRecord(recordIds.stream().filter(a -> a.startsWith("action_")).toList());
                userRecordLogDao.clearUnregRequestServiceRecord(recordIds.stream().filter(a -> a.startsWith("service_")).toList());
            } else {
                // A null or empty list clears every unregistered record.
                userRecordLogDao.clearUnregRequestRecordList();
            }
        });
    }

    @Override
    public void recheckUnregRequestRecordList() throws BGException {
        tryCall(() -> {
            UserRecordLogDao userRecordLogDao = new UserRecordLogDao(getConnection());
            // Built without a page, so the whole unregistered list is loaded for rechecking.
            SearchResult<UnregRequestRecord> searchResult = new SearchResult<>();
            userRecordLogDao.searchUnregRequestRecordList(searchResult);
            searchResult.getList().forEach(a -> {
                ModuleAction moduleAction = null;
                try {
                    // A record is deleted once FindAction resolves its module, service and
                    // operation to an action; an error on one record is logged and the loop moves
                    // on to the next.
                    moduleAction = FindAction.find(new String[] {a.getModuleId()}, a.getService(), a.getOperation(), null);
                    if(moduleAction != null) {
                        userRecordLogDao.deleteUnregRequestRecord(a);
                    }
                } catch (Exception ex) {
                    logError(ex);
                }
            });
        });
    }

    @Override
    public SearchResult<RequestRecordLog> searchRequestRecordLogList() throws BGException {
        return tryReturn(() -> {
            SearchResult<RequestRecordLog> searchResult = new SearchResult<>();
            getRequestRecordLogDao().searchRequestRecordLogList(searchResult);
            for (RequestRecordLog log : searchResult.getList()) {
                // The cache is keyed by user id, so each stored log is compared with the one
                // recording currently live for its user, if any.
                RequestRecordLog cacheLog = UserActionRecorderCache.getInstance().getInProgress().get(log.getUserId());
                if (cacheLog == null) {
                    // unfinished recording missing from the cache is put back into it
                    if (log.getEndRecordingTime() == null) {
                        UserActionRecorderCache.getInstance().getInProgress().put(log.getUserId(), log);
                    }
                } else {
                    // When the cached recording is this very log, the returned log carries the
                    // cache's action list; a cached recording with another id leaves the stored
                    // log unchanged.
                    if (cacheLog.getId() == log.getId()) {
                        log.setActions(cacheLog.getActions());
                    }
                }
            }
            return searchResult;
        });
    }

    @Override
    public void deleteRequestRecordLog(RequestRecordLog log) throws BGException {
        tryCall(() -> {
            // The user's recording in progress is dropped from the cache only when it is the
            // record being deleted.
            RequestRecordLog fromCache = UserActionRecorderCache.getInstance().getInProgress().get(log.getUserId());
            if (fromCache != null && fromCache.getId() == log.getId()) {
                UserActionRecorderCache.getInstance().getInProgress().remove(log.getUserId());
            }
            // The stored record is deleted whether or not it was in the cache.
            getRequestRecordLogDao().delete(log.getId());
        });
    }

    @Override
    public void startRecordingActions(int userId, String title) throws BGException {
        tryCall(() -> {
            // Allows one in-progress recording per user; the userId here is the method parameter
            // naming the recorded user, not the acting user used in events.
            RequestRecordLog userActionsRecording = UserActionRecorderCache.getInstance().getInProgress().get(userId);
            if (userActionsRecording != null) {
                throw new BGMessageException("Для пользователя ID=" + userId + " уже ведётся запись действий!");
            }

            userActionsRecording = new RequestRecordLog();
            userActionsRecording.setTitle(title);
            userActionsRecording.setStartRecordingTime(new Date());
            userActionsRecording.setUserId(userId);
            // The new record is saved before it is put in the cache, so if the save throws, the
            // cache is left without an entry for this user.
            getRequestRecordLogDao().update(userActionsRecording);
            UserActionRecorderCache.getInstance().getInProgress().put(userId, userActionsRecording);
        });
    }

    @Override
    public RequestRecordLog stopRecordingActions(int userId) throws BGException {
        return tryReturn(() -> {
            UserActionRecorderCache recorderCache = UserActionRecorderCache.getInstance();
            RequestRecordLog userActionsRecording = recorderCache.getInProgress().get(userId);
            // A stop for a user with nothing in progress is rejected with a message instead of
            // saving anything.
            if (userActionsRecording == null) {
                throw new BGMessageException("Для пользователя ID=" + userId + " не ведётся запись действий");
            }
            // The cache's stopRecording supplies the finished record, which is then saved and
            // returned to the caller.
            RequestRecordLog stoppedRecord = recorderCache.stopRecording(userId);
            getRequestRecordLogDao().update(stoppedRecord);
            return stoppedRecord;
        });
    }

    @Override
    public void updateRequestLog(RequestRecordLog requestRecordLog) throws BGException {
        tryCall(() -> {
            // The live cached record, when it is this record, gets the edited action list as well; otherwise the recorder
            // would keep appending to the old list and overwrite this edit on stop.
            RequestRecordLog fromCache = UserActionRecorderCache.getInstance().getInProgress().get(requestRecordLog.getUserId());
            if (fromCache != null && fromCache.getId() == requestRecordLog.getId()) {
                fromCache.setActions(requestRecordLog.getActions());
            }
            // The stored record is updated whether or not a matching cache entry was found.
            getRequestRecordLogDao().update(requestRecordLog);
        });
    }

    @Override
    public List<ActionExpressionData> actionExpressionDataList(String componentId, List<Integer> actionsIds) throws BGException {
        return tryReturn(() -> getActionExpressionDataDao().list(componentId, actionsIds));
    }

    @Override
    public ActionExpressionData actionExpressionDataGet(int id) throws BGException {
        return tryReturn(() -> getActionExpressionDataDao().get(id));
    }

    @Override
    public void actionExpressionDataUpdate(ActionExpressionData actionExpressionData) throws BGException {
        tryCall(() -> {
            getActionExpressionDataDao().update(actionExpressionData);
            // Sent with kit id 0 and no role list, unlike the kit-level update event.
            EventProcessor.getInstance().request(new PermissionKitUpdateEvent(0, PermissionKitUpdateEvent.EventType.UPDATE));
        });
    }

    @Override
    public void actionExpressionDataDelete(int id) throws BGException {
        tryCall(() -> {
            getActionExpressionDataDao().delete(id);
            // Mirrors the update above but with the DELETE event type.
            EventProcessor.getInstance().request(new PermissionKitUpdateEvent(0, PermissionKitUpdateEvent.EventType.DELETE));
        });
    }

    @Override
    public ActionData actionDataRoot(String componentName) throws BGException {
        // Delegates entirely to BGSActionUtils for the named component.
        return tryReturn(() -> BGSActionUtils.getActionDataRoot(componentName));
    }
}
