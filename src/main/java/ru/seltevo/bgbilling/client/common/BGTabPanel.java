/*
 * A main-window tab with the same module, contract and command handling as BGPanel, plus a
 * name-to-object attribute map. Module data reads the context first and falls back to the fields.
 * getDocument fills in missing request fields before sending the request through TransferManager.
 * actionPerformed sends new, edit, delete and refresh commands to hooks that are empty here. The
 * tabId and tabTitle constructors pass their values to AbstractTabPanel.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.function.TryClientReturn;
import seltevo.billing.module.admin.TransferManager;

/**
 * Вкладка главного окна в виде панели модуля (как {@link BGPanel}).
 */
public class BGTabPanel
	extends AbstractTabPanel
	implements ActionListener
{
	protected String module;
	/**
	 * Read only while no context is set.
	 */
	protected int mid = 0;
	protected int id = 0;
	protected int contractId = 0;
	protected String rb_name;
	protected boolean init = false;
	protected boolean fl = true;

	public void init( String module, int moduleId )
	{
		this.module = module;
		this.mid = moduleId;
	}

	public String getModule()
	{
		return module;
	}

	@Override
	public ClientContext getContext()
	{
		if( context != null )
		{
			return context;
		}
		// Without a context, a new ClientContext is built from the fields on each call.
		return new ClientContext( module, mid, contractId, rb_name );
	}

	@Override
	public int getModuleId()
	{
		return context != null ? context.getModuleId() : mid;
	}

	@Override
	public int getContractId()
	{
		return context != null ? context.getContractId() : contractId;
	}

	public void setContractId( int contractId )
	{
		// Updating both the field and the context keeps getContractId consistent with either
		// source.
		this.contractId = contractId;
		if( context != null )
		{
			context.setContractId( contractId );
		}
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public void setData()
		throws Exception
	{
	}

	public void trySetData()
	{
		tryCall( this::setData );
	}

	public void setDocument( Document doc )
		throws Exception
	{
	}

	public void trySetDocument( Document doc )
	{
		// setDocument may throw a checked exception, so the call goes through the inherited
		// tryCall.
		tryCall( () -> setDocument( doc ) );
	}

	public <T> T tryReturn( TryClientReturn<T> tryReturn, T defaultValue )
	{
		// Delegates to TryClientReturn.call with defaultValue as the fallback result.
		return TryClientReturn.call( tryReturn, defaultValue );
	}

	/**
	 * XML-действие от имени панели: модуль, код модуля и договор проставляются, если не заданы.
	 */
	public Document getDocument( Request request )
	{
		// Only a null module is replaced.
		if( request.getModule() == null )
		{
			request.setModule( module );
		}
		// Fills in only when the request id is zero or negative and the tab has a positive one.
		// For example, 0 becomes 7, and 4 stays 4.
		if( request.getModuleId() <= 0 && getModuleId() > 0 )
		{
			request.setModuleId( getModuleId() );
		}
		if( request.getContractId() <= 0 && getContractId() > 0 )
		{
			request.setContractId( getContractId() );
		}
		return TransferManager.getDocument( request );
	}

	public void newItem()
	{
	}

	public void editItem()
	{
	}

	public void deleteItem()
	{
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		String command = e.getActionCommand();
		// Both long and short command names are matched; anything else is ignored.
		if( "newItem".equals( command ) || "new".equals( command ) )
		{
			newItem();
		}
		else if( "editItem".equals( command ) || "edit".equals( command ) )
		{
			editItem();
		}
		else if( "deleteItem".equals( command ) || "delete".equals( command ) )
		{
			deleteItem();
		}
		else if( "refresh".equals( command ) )
		{
			// Refresh reloads through trySetData so that setData's checked exception is handled.
			trySetData();
		}
	}

	/**
	 * Per-tab storage keyed by name; a HashMap, so null values are allowed and a missing name
	 * returns null.
	 */
	private final Map<String, Object> attributes = new HashMap<>();

	public BGTabPanel()
	{
		super();
	}

	public BGTabPanel( String tabId, String tabTitle )
	{
		// No context here, so module and ids stay at defaults until init or setContractId is
		// called.
		super( null, tabId, tabTitle );
		// Only the resource bundle name is taken, derived by ClientUtils from the concrete
		// subclass.
		rb_name = ClientUtils.getRBName( getClass() );
	}

	public BGTabPanel( ClientContext context, String tabId, String tabTitle )
	{
		super( context, tabId, tabTitle );
		if( context != null )
		{
			module = context.getModule();
			mid = context.getModuleId();
			contractId = context.getContractId();
			rb_name = context.getRbName();
		}
	}

	public Object getAttribute( String name )
	{
		return attributes.get( name );
	}

	public void setAttribute( String name, Object value )
	{
		attributes.put( name, value );
	}
}
