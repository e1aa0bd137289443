/*
 * Serves contract parameter groups, their attributes, and the items of list and multi-list
 * parameters. Most methods call context.getDirectory with a bean class and a key inside tryReturn
 * or tryCall. The key is 0 for groups and attributes, and the parameter type id for list items.
 * Several writes then queue ContractParameterGroupModifiedEvent and/or
 * ContractParameterGroupAttrModifiedEvent through publishAfterCommit, always with null payloads.
 * contractParameterGroupJson instead reads the group-parameter table directly and joins it with
 * names and counts from other DAOs. Linking and ordering use ContractParameterGroupAttrDao outside
 * those wrappers.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.contract.bean.ContractManager;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupAttrModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.dao.ContractPatternDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService")
public class ContractParameterServiceImpl
    extends AbstractService
    implements ContractParameterService
{

    @Override
    public ContractParameterGroup contractParameterGroupGet( int id )
        throws BGException
    {
        return tryReturn(()->{
            // Returns whatever the group directory holds for this id.
            return context.getDirectory( ContractParameterGroup.class, 0 ).getDirectoryItem( id );
        });
    }

    @Override
    public List<ContractParameterGroup> contractParameterGroupList()
        throws BGException
    {
        return tryReturn(() -> {
            return context.getDirectory( ContractParameterGroup.class, 0 ).directoryItems();
        });
    }

    @Override
    public String contractParameterGroupJson()
        throws BGException
    {
        // Builds one JSON object per group name with its title, pattern count, contract count and
        // linked parameter ids.
        return tryReturn(() ->
        {
            Connection con = getConnection();

            // Each row of this table links one parameter (pid) to one group (gid).
            String query =
                "SELECT * " +
                    "FROM contract_parameter_group";

            // Try-with-resources closes the statement and result set, but not the connection from
            // getConnection.
            try (Statement statement = con.createStatement())
            {
                try (ResultSet rs = statement.executeQuery( query ))
                {
                    ContractPatternDao contractPatternDao = new ContractPatternDao( con );
                    ContractParameterGroupNameDao contractParameterGroupNameDao = new ContractParameterGroupNameDao( con );
                    Map<Integer, List<Integer>> groupParameterIds = new HashMap<>();
                    // Both maps are keyed by group id and hold a count. ContractManager gives
                    // contracts per group and ContractPatternDao gives patterns per group.
                    final Map<Integer, Integer> groupContractMap = new ContractManager( con ).getContractParameterGroupCountMap();
                    final Map<Integer, Integer> patternMap = contractPatternDao.getPatternParameterGroupCountMap();
                    while( rs.next() )
                    {
                        final int groupId = rs.getInt( "gid" );
                        // Collects parameter ids per group in row order: rows (1,5), (1,7), (2,5)
                        // give {1: [5, 7], 2: [5]}.
                        List<Integer> list = groupParameterIds.getOrDefault( groupId, new ArrayList<>() );
                        list.add( rs.getInt( "pid" ) );
                        groupParameterIds.put( groupId, list );
                    }
                    JSONArray array = new JSONArray();
                    // The output follows the name DAO's list, not this table. A named group with
                    // no linked parameters still appears, while a gid that has no name entry is
                    // left out.
                    contractParameterGroupNameDao.reset();
                    for( ContractParameterGroupName groupName : contractParameterGroupNameDao.list() ){
                        // A missing count becomes 0, and a group with no parameters gets "" for
                        // parameterIds instead of a formatted list.
                        JSONObject json = new JSONObject()
                            .put( "id", groupName.getId() )
                            .put( "title", groupName.getTitle() )
                            .put( "patterns", patternMap.getOrDefault( groupName.getId(), 0 ) )
                            .put( "contracts", groupContractMap.getOrDefault( groupName.getId(), 0 ) )
                            .put( "parameterIds", groupParameterIds.containsKey( groupName.getId() ) ? Utils.toString( groupParameterIds.get( groupName.getId() ) ) : "" );
                        array.put( json );
                    }
                    return array.toString();
                }
            }
        });
    }

    @Override
    public int contractParameterGroupUpdate( final ContractParameterGroup group )
        throws BGException
    {
        return tryReturn( () ->
        {
            // Unlike contractParameterGroupDelete, an update also queues a group-modified event.
            context.getDirectory( ContractParameterGroup.class, 0 ).updateDirectoryItem( group );
            context.publishAfterCommit( new ContractParameterGroupModifiedEvent( this.userId, null, null ) );
            return group.getId();
        });
    }

    @Override
    public void contractParameterGroupDelete( int id )
        throws BGException
    {
        tryCall( () ->
        {
            context.getDirectory( ContractParameterGroup.class, 0 ).deleteDirectoryItem( id );
        } );
    }

    @Override
    public List<ContractParameterListItem> contractParameterListItemList( int parameterTypeId )
        throws BGException
    {
        return tryReturn( () ->
        {
            // Each list-type parameter has its own item directory, keyed by parameterTypeId.
            return context.getDirectory( ContractParameterListItem.class, parameterTypeId ).directoryItems();
        });
    }

    @Override
    public List<IdTitle> contractParameterListItems( int parameterTypeId )
        throws BGException
    {
        return tryReturn( () ->
        {
            // Stream.toList returns an unmodifiable list of IdTitle values, not the directory's
            // beans.
            return context.getDirectory( ContractParameterListItem.class, parameterTypeId ).directoryItems().stream()
                .map( IdTitle::toIdTitle )
                .toList();
        });
    }

    @Override
    public List<ContractParameterMultiListItem> contractParameterMultiListItemList( int parameterTypeId )
        throws BGException
    {
        return tryReturn( () ->
        {
            return context.getDirectory( ContractParameterMultiListItem.class, parameterTypeId ).directoryItems();
        });
    }

    @Override
    public List<IdTitle> contractParameterMultiListItems( int parameterTypeId )
        throws BGException
    {
        return tryReturn( () ->
        {
            return context.getDirectory( ContractParameterMultiListItem.class, parameterTypeId ).directoryItems().stream()
                .map( IdTitle::toIdTitle )
                .toList();
        });
    }

    @Override
    public int contractParameterListItemUpdate( int parameterTypeId, ContractParameterListItem item )
        throws BGException
    {
        return tryReturn( () ->
        {
            // Changing a list item queues both an attribute-modified and a group-modified event.
            context.getDirectory( ContractParameterListItem.class, parameterTypeId ).updateDirectoryItem( item );
            context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( this.userId, null, null ) );
            context.publishAfterCommit( new ContractParameterGroupModifiedEvent( this.userId, null, null ) );
            return item.getId();
        });
    }

    @Override
    public int contractParameterMultiListItemUpdate( int parameterTypeId, ContractParameterMultiListItem item )
        throws BGException
    {
        return tryReturn( () ->
        {
            // Does the same as the single-list update, but on the multi-list directory for this
            // parameter type.
            context.getDirectory( ContractParameterMultiListItem.class, parameterTypeId ).updateDirectoryItem( item );
            context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( this.userId, null, null ) );
            context.publishAfterCommit( new ContractParameterGroupModifiedEvent( this.userId, null, null ) );
            return item.getId();
        });
    }

    @Override
    public void contractParameterListItemDelete( int parameterTypeId, int id )
        throws BGException
    {
        tryCall( () ->
        {
            // Deleting an item queues the same two events as updating one.
            context.getDirectory( ContractParameterListItem.class, parameterTypeId ).deleteDirectoryItem( id );
            context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( this.userId, null, null ) );
            context.publishAfterCommit( new ContractParameterGroupModifiedEvent( this.userId, null, null ) );
        } );
    }

    @Override
    public void contractParameterMultiListItemDelete( int parameterTypeId, int id )
        throws BGException
    {
        tryCall( () ->
        {
            context.getDirectory( ContractParameterMultiListItem.class, parameterTypeId ).deleteDirectoryItem( id );
            context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( this.userId, null, null ) );
            context.publishAfterCommit( new ContractParameterGroupModifiedEvent( this.userId, null, null ) );
        } );
    }

    @Override
    public ContractParameterGroupAttr contractParameterGroupAttrGet( int id )
        throws BGException
    {
        return tryReturn(() ->
        {
            // Attributes use the directory with key 0, like groups.
            return context.getDirectory( ContractParameterGroupAttr.class, 0 ).getDirectoryItem( id );
        });
    }

    @Override
    public List<ContractParameterGroupAttr> contractParameterGroupAttrList()
        throws BGException
    {
        return tryReturn(() -> {
            return context.getDirectory( ContractParameterGroupAttr.class, 0 ).directoryItems();
        });
    }

    @Override
    public int contractParameterGroupAttrUpdate( final ContractParameterGroupAttr attr )
        throws BGException
    {
        return tryReturn( () -> {
            // Saving an attribute queues only the group-modified event.
            context.getDirectory( ContractParameterGroupAttr.class, 0 ).updateDirectoryItem( attr );
            context.publishAfterCommit( new ContractParameterGroupModifiedEvent( this.userId, null, null ) );
            return attr.getId();
        });
    }

    @Override
    public void contractParameterGroupAttrDelete( int id )
        throws BGException
    {
        tryCall( () -> {
            // Deleting an attribute queues no event.
            context.getDirectory( ContractParameterGroupAttr.class, 0 ).deleteDirectoryItem( id );
        } );
    }

    @Override
    public void contractParameterGroupUpdateLink( int contractParameterGroupId, Set<Integer> parameterIds )
        throws BGException
    {
        // Runs without tryCall, and the DAO is closed by try-with-resources before the
        // group-modified event is queued below.
        try (ContractParameterGroupAttrDao dao = new ContractParameterGroupAttrDao( getConnection() ))
        {
            dao.updateLink( contractParameterGroupId, parameterIds );
        }
        context.publishAfterCommit( new ContractParameterGroupModifiedEvent( this.userId, null, null ) );
    }

    @Override
    public void contractParameterGroupAttrOrderSet( List<ContractParameterGroupAttr> list )
        throws BGException
    {
        // Here the attribute-modified event is queued inside the try block, before the DAO is
        // closed.
        try (ContractParameterGroupAttrDao contractParameterGroupAttrDao = new ContractParameterGroupAttrDao( getConnection() ))
        {
            contractParameterGroupAttrDao.updateOrderPosition( list );
            context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent(
                this.userId,
                null,
                null ) );
        }
    }

    @Override
    public String paramPhoneFormats()
        throws BGException
    {
        // Reads the static Setup rather than getSetup() and returns the raw "phones.formats"
        // string without parsing it.
        return Setup.getSetup().get( "phones.formats" );
    }
}
