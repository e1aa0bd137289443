/*
 * Web service for binding scripts to events: it lists event types and scripts, reads, saves and
 * deletes event-to-script links, and deletes script functions together with their backups. Each
 * call builds a fresh DAO on getConnection(), and most bodies run inside tryCall or tryReturn.
 * Saving or deleting a link, and deleting a function, is followed by an event published through
 * EventProcessor, so listeners can react to the change. Event type titles are prefixed with the
 * owning plugin or module name before they are returned.
 */
package ru.seltevo.bgbilling.kernel.script.server.service;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.bgbilling.kernel.script.server.dao.EventScriptLinkDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.EventTypeDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.FunctionDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptBackupDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptDao;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScript;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkDeletedEvent;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkModifiedEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService" )
public class EventScriptServiceImpl
	extends AbstractService
	implements EventScriptService
{
	public EventScriptServiceImpl()
	{
		super();
	}
	
	
	@Override
	public List<EventType> getEventTypeList(int mode, boolean onlyNew) throws BGException
	{
		EventTypeDao eventTypeManager = new EventTypeDao( getConnection() );
		
		List<EventType> result = eventTypeManager.getEventTypeList( mode );
		
		// With onlyNew the list is narrowed by filterNewEvents, and titles are then filled on
		// whichever list is returned.
		if(onlyNew)
		{
			result = eventTypeManager.filterNewEvents( result );
		}
		
		// Titles are changed in place on the beans that are returned.
		fillTitles( result );
		return result;
	}


	@Override
	public List<IdTitle> getScriptList() throws BGException
	{
		return tryReturn( () ->
		{			
			// Only the id and title of each script are sent to the caller.
			return new ScriptDao( getConnection() ).getScriptList().stream().map( f -> new IdTitle( f.getId(), f.getTitle() ) ).toList();
		} );
	}


	@Override
	public List<EventScriptLink> getEventLinksByScript(int scriptId) throws BGException
	{
		// Values from -1 upward are accepted; anything lower is rejected before the database is
		// touched.
		if(scriptId < -1)
		{
			throw new BGIllegalArgumentException();
		}
		
		return tryReturn( () -> {
			return new EventScriptLinkDao( getConnection() ).getScriptLinkListByScript( scriptId );
		});
	}
	
	
	@Override
	public void updateEventScriptLink(EventScriptLink link) throws BGException
	{
		// The class name must be neither blank nor equal to NO_SELECT. Validation runs before any
		// connection is used.
		if(Utils.isBlankString( link.getClassName()) || EventScriptService.NO_SELECT.equals( link.getClassName() ))
			throw new BGMessageException("Не указано имя класса.");
		
		if(Utils.isBlankString( link.getEventKey()))
			throw new BGMessageException("Не указано событие.");
		
		if(Utils.isBlankString( link.getTitle() ))
			throw new BGMessageException("Не указано имя скрипта.");
		
		tryCall( () -> {
			new EventScriptLinkDao( getConnection() ).update( link );
			
			// The event is published only after update returned without an exception, so listeners
			// see only saved links.
			EventProcessor.getInstance().publish( new EventScriptLinkModifiedEvent(link) );
		});
	}
	
	
	@Override
	public EventScriptLink getEventScriptLink(int id) throws BGException
	{
		return tryReturn(() -> new EventScriptLinkDao( getConnection()).get( id ));
	}
	
	
	@Override
	public void deleteEventScriptLink(int id) throws BGException
	{
		tryCall( () -> {
			new EventScriptLinkDao( getConnection() ).delete( id );
			
			// As with saving, the deletion event follows only a delete that did not throw.
			EventProcessor.getInstance().publish( new EventScriptLinkDeletedEvent(id) );
		} );
	}
	
	
	/**
	 * Дополняет названия типов событий именем плагина или модуля.
	 */
	private void fillTitles(List<EventType> types)
	{
		for( EventType eventType : types )
		{
			String title = eventType.getTitle();
			String moduleId = eventType.getModuleId();
			
			// Module id "0" leaves the title unchanged. A leading p marks a plugin uid and any
			// other value is a module id, so "p5" looks up plugin 5 and gives "Плагин name =>
			// title".
			if( !moduleId.equals( "0" ) )
			{
				if( moduleId.startsWith( "p" ) )
				{
					int pluginUid = Utils.parseInt( moduleId.substring( 1 ) );
					BGPluginServer plugin = BGPluginManagerServer.getManager().getPluginByUID( pluginUid );
					
					// An unknown plugin leaves the title as it was, and the same holds for an
					// unknown module below.
					if( plugin != null )
						title = "Плагин " + plugin.getName() + " => " + title;
				}
				else
				{
					BGModule module = ModuleCache.getInstance().getModule( Utils.parseInt( moduleId ) );
					
					if( module != null )
						title = "Модуль " + module.getTitle() + " => " + title;
				}
			}
			
			eventType.setTitle( title );
		}
	}


	@Override
	public List<EventType> getEventTypesByEventId(String eventId) throws BGException
	{
		return new EventTypeDao( getConnection() ).getEventTypesByEventId( eventId );
	}


	@Override
	public List<EventScriptLink> getEventLinks() throws BGException
	{
		return tryReturn( () ->
		{			
			return new EventScriptLinkDao( getConnection() ).getScriptLinkList();
		} );
	}
	
	
	@Override
	public String getInterfaceName()
	{
		return EventScript.class.getName();
	}


	@Override
	public String getSuperclassName()
	{
		return EventScriptBase.class.getName();
	}
	
	
	@Override
	public void deleteFunction( int id )
		throws BGException
	{
		tryCall( () ->
		{
			// Both deletes share this connection and one commit, so the backups and the function
			// go together. The connection is closed when the block is left.
			try (Connection con = getConnection())
			{
				new ScriptBackupDao( con ).deleteBackups( id, ScriptType.FUNCTION );
				
				new FunctionDao( con ).delete( id );
				
				con.commit();
				
				// The change event is published only after the commit.
				EventProcessor.getInstance().publish( new ScriptFunctionModifiedEvent( id ) );
			}
		} );
	}
	
}
