/*
 * Decides whether a user may make a call and returns the matching action description. check looks
 * the call up among the module's actions; a call that is not listed is written to the
 * unregistered-request log and allowed. A listed call is recorded in the user action log first. If
 * the user has a role, the permission kits of that role and of all its descendants are gathered,
 * narrowed when the contract id is positive, and searched for the module and action id, either
 * directly or through each kit's action groups. A match returns the action; no match throws.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.server.UserActionRecorderCache;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserRecordLogDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Право пользователя на вызов: XML-действие (&lt;module&gt;.&lt;action&gt;) или операция веб-сервиса (интерфейс, метод).
 * Вызов ищется в описаниях действий ({@link FindAction}); вызов без описания пишется в журнал незарегистрированных
 * запросов и не ограничивается. Описанное действие (mid_aid) должно быть в наборах разрешений роли пользователя и её
 * дочерних ролей (сами действия набора и его группы действий), а для вызова по договору - в наборах, допустимых для
 * договора ({@link CheckPermissionKitToAllowContract}). Пользователь без роли не ограничен.
 */
public class PermissionChecker
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * @param moduleId код модуля ("0" - ядро, "p&lt;UID&gt;" - плагин)
     * @return описание действия или null, если вызов не описан
     * @throws BGIllegalAccessException у пользователя нет права на действие
     */
    public static ModuleAction check( int userId, String moduleId, String service, String operation, String action, int contractId )
        throws BGIllegalAccessException
    {
        // Only the given module is searched, so an action described in another module never
        // matches here.
        ModuleAction moduleAction = FindAction.find( new String[] { moduleId }, service, operation, action );
        if( moduleAction == null )
        {
            logUnregistered( userId, moduleId, service, operation, action, contractId );
            return null;
        }

        RecordAction recordAction = new RecordAction();
        recordAction.setModuleId( moduleId );
        recordAction.setService( service );
        recordAction.setOperation( operation );
        recordAction.setActionId( moduleAction.getId() );
        recordAction.setDescription( moduleAction.getTitle() );
        // Recording happens before the role check, so refused attempts are recorded too.
        UserActionRecorderCache.getInstance().record( userId, recordAction );

        Optional<Role> role = PermissionOfRoles.getRoleByUserId( userId );
        // getRoleByUserId also returns an empty role when the lookup fails; an empty role lets the
        // call through.
        if( role.isEmpty() )
        {
            return moduleAction;
        }

        List<PermissionKit> kits = new ArrayList<PermissionKit>();
        collectKits( role.get(), kits, new ArrayList<Integer>() );
        // A contract id of 0 or below means the call is not tied to a contract, and the kits are
        // used unfiltered.
        if( contractId > 0 )
        {
            kits = CheckPermissionKitToAllowContract.checkAllowContract( kits, contractId );
        }

        for( PermissionKit kit : kits )
        {
            if( contains( kit.getActions(), moduleId, moduleAction.getId() ) )
            {
                return moduleAction;
            }
            if( kit.getActionGroups() != null )
            {
                for( BGSActionGroup group : kit.getActionGroups() )
                {
                    if( contains( group.getActions(), moduleId, moduleAction.getId() ) )
                    {
                        return moduleAction;
                    }
                }
            }
        }

        // Reached when the user has a role but no gathered kit grants the action, including when
        // the role and its children have no kits at all.
        throw new BGIllegalAccessException( "Нет прав на выполнение действия \"" + moduleAction.getTitle() + "\"" );
    }

    private static boolean contains( List<BGSAction> actions, String moduleId, String actionId )
    {
        if( actions != null )
        {
            for( BGSAction bgsAction : actions )
            {
                // Both ids must match: an action "edit" granted in module "1" does not cover
                // "edit" in module "0".
                if( moduleId.equals( bgsAction.mid ) && actionId.equals( bgsAction.actionID ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collectKits( Role role, List<PermissionKit> kits, List<Integer> visited )
    {
        // The visited ids stop the walk at a role reached a second time, through a cycle or
        // through two parents, so each role's kits are gathered once.
        if( visited.contains( role.getId() ) )
        {
            return;
        }
        visited.add( role.getId() );
        if( role.getPermissionKits() != null )
        {
            kits.addAll( role.getPermissionKits() );
        }
        if( role.getChildren() != null )
        {
            for( Role child : role.getChildren() )
            {
                collectKits( child, kits, visited );
            }
        }
    }

    private static void logUnregistered( int userId, String moduleId, String service, String operation, String action, int contractId )
    {
        UnregRequestRecord record = new UnregRequestRecord()
            .setModuleId( moduleId )
            .setService( service )
            .setOperation( operation )
            .setAction( action )
            .setContractId( Math.max( contractId, 0 ) )
            .setUserId( userId )
            .setLastTime( LocalDateTime.now() );
        // A failure while writing the log is only logged, so the call it describes still goes
        // ahead.
        try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
        {
            new UserRecordLogDao( con ).update( record );
        }
        catch( Exception e )
        {
            logger.error( "Error log unregistered request " + moduleId + " " + (action != null ? action : service + "." + operation), e );
        }
    }
}
