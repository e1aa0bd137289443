/*
 * Creates plugin controls for an extension point and forwards editor events to them through
 * reflection. For each extension, every nested "control" element's class attribute is
 * instantiated, or the extension's own class attribute when it has none. Controls that are
 * Components are stacked vertically in this panel, and each control then gets init(owner,
 * initArgs). The invokeXxx methods call the same-named method on every control in creation order;
 * a control without a matching method is skipped.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;

/**
 * Панели плагинов точки расширения (атрибут class элемента расширения): создаются в этой панели,
 * события редактора передаются им одноименными методами (initBGPanel, setData, beforeAction, doAction).
 */
public class BGControlPanelPluginControls
	extends JPanel
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Every created control is held here, Component or not, in creation order. This is the order
	 * the invoke methods use.
	 */
	private final List<Object> controls = new ArrayList<>();
	private final Component owner;
	private final Object[] initArgs;

	public BGControlPanelPluginControls( String extensionPoint, Component owner )
	{
		this( extensionPoint, owner, new Object[0] );
	}

	public BGControlPanelPluginControls( String extensionPoint, Component owner, Object[] initArgs )
	{
		super( new GridBagLayout() );
		this.owner = owner;
		this.initArgs = initArgs;
		// With no extension point, the panel stays empty and the invoke methods do nothing.
		if( extensionPoint == null )
		{
			return;
		}
		for( BGPlugInElement extension : BGPluginManagerClient.getManager().getExtensions( extensionPoint, true ) )
		{
			org.w3c.dom.NodeList list = extension.getElement().getElementsByTagName( "control" );
			if( list.getLength() == 0 )
			{
				create( extension.getElement().getAttribute( "class" ) );
			}
			for( int i = 0; i < list.getLength(); i++ )
			{
				create( ((org.w3c.dom.Element)list.item( i )).getAttribute( "class" ) );
			}
		}
	}

	private void create( String className )
	{
		{
			try
			{
				// The class needs a public no-argument constructor. On failure the error is logged
				// and the loop goes on. The control is added before init runs, so a control whose
				// init throws stays in the list and the panel.
				Object control = Class.forName( className ).getConstructor().newInstance();
				controls.add( control );
				if( control instanceof Component component )
				{
					// Column 0 with a RELATIVE row puts each control below the previous one, and
					// weightx 1 with HORIZONTAL fill stretches it to the panel width.
					add( component, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
				}
				// owner and initArgs form a two-element varargs array, so only an init method with
				// two parameters is matched, and it receives the whole array as its second
				// argument.
				invoke( control, "init", owner, initArgs );
			}
			catch( Exception ex )
			{
				logger.error( "Plugin control " + className + " not created", ex );
			}
		}
	}

	public Component getOwnerComponent()
	{
		return owner;
	}

	/**
	 * Вызов метода name с аргументами args у панели (метод с таким числом параметров); нет метода - null.
	 */
	private static Object invoke( Object control, String name, Object... args )
		throws Exception
	{
		// The first public method, inherited ones included, whose name and parameter count match
		// is called; parameter types are not compared. getMethods has no defined order, so with
		// overloads of the same arity the chosen one is not fixed.
		for( Method method : control.getClass().getMethods() )
		{
			if( method.getName().equals( name ) && method.getParameterCount() == args.length )
			{
				return method.invoke( control, args );
			}
		}
		return null;
	}

	/**
	 * The result is false if any control returns Boolean.FALSE or throws. A void method returns
	 * null and counts as success. An exception shows an error dialog and the remaining controls
	 * are still called.
	 */
	private boolean invokeAll( String name, Object... args )
	{
		boolean result = true;
		for( Object control : controls )
		{
			try
			{
				Object value = invoke( control, name, args );
				if( Boolean.FALSE.equals( value ) )
				{
					result = false;
				}
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
				result = false;
			}
		}
		return result;
	}

	public void invokeInitBGPanel( String module, int moduleId )
	{
		invokeAll( "initBGPanel", module, moduleId );
	}

	public void invokeSetData()
	{
		invokeAll( "setData" );
	}

	public void invokeSetData( Object[] args )
	{
		// The Object[] becomes the varargs array itself, so its elements are passed as separate
		// arguments: a two-element array matches setData with two parameters.
		invokeAll( "setData", args );
	}

	/**
	 * false - какая-либо панель запретила действие.
	 */
	public boolean invokeBeforeAction( Object[] args )
	{
		return invokeAll( "beforeAction", args );
	}

	public boolean invokeBeforeAction( int id, String summa, int mode, Integer type )
	{
		// moduleId and mode are boxed, so these calls match methods with four parameters.
		return invokeAll( "beforeAction", id, summa, mode, type );
	}

	public void invokeDoAction( String ids, String summa, int mode, Integer type )
	{
		invokeAll( "doAction", ids, summa, mode, type );
	}
}
