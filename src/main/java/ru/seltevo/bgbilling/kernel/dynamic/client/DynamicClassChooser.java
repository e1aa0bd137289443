/*
 * Swing panel that shows dynamic class names from DynamicCodeService. On refresh the names are
 * filtered by interface when ifaceName is set, and otherwise limited to Java sources. A second
 * action writes skeleton source for a new class, refreshes, and selects the new class. Both
 * actions read the configuration fields when they run, so the setters take effect on the next
 * action. Only the selection mode is fixed in the constructor.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.common.Utils;

/**
 * Выбор класса динамического кода: классы, реализующие интерфейс ifaceName (без интерфейса - все
 * классы); действие "new_class" создаёт класс setNewNameClass() с заготовкой исходного кода
 * (наследник superclassName, реализация ifaceName).
 */
public class DynamicClassChooser
	extends BGUPanel
{
	private boolean newClass;
	private String ifaceName;
	private String superclassName;
	private String newNameClass;

	private JList<String> classNames = new JList<>();

	/**
	 * @param newClass можно создавать новый класс
	 * @param selectionMode 1 - один класс, иначе несколько
	 */
	public DynamicClassChooser( boolean newClass, int selectionMode )
	{
		super( new BorderLayout() );
		this.newClass = newClass;
		// Any value other than 1, including 0, gives multiple interval selection.
		classNames.setSelectionMode( selectionMode == 1 ? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
	}

	private DynamicCodeService getService()
	{
		// The port is requested again on every call rather than kept in a field.
		return getContext().getPort( DynamicCodeService.class, 0 );
	}

	@Override
	protected void jbInit()
	{
		add( new JScrollPane( classNames ), BorderLayout.CENTER );
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh( this, e -> {
			// The selection is saved before setListData clears it, then restored. If that class is
			// no longer listed, nothing stays selected.
			String selected = getSelectedClass();
			List<String> names = new ArrayList<>();
			if( Utils.notBlankString( ifaceName ) )
			{
				names.addAll( getService().getActualClassesByInterface( ifaceName ) );
			}
			else
			{
				for( DynamicClass dynamicClass : getService().getDynamicClasses() )
				{
					// Without an interface, only entries that isJavaSource accepts are shown.
					if( DynamicClass.isJavaSource( dynamicClass.getClassName() ) )
					{
						names.add( dynamicClass.getClassName() );
					}
				}
			}
			classNames.setListData( names.toArray( new String[0] ) );
			setSelectedItem( selected );
		} );

		new BGAction( this, "new_class", "Новый класс", null, e -> {
			// Exits silently only when creation is off and no name is set. With creation on and a
			// blank name such as "  ", the name trims to empty and the error dialog is shown.
			if( !newClass && Utils.isBlankString( newNameClass ) )
			{
				return;
			}
			String fullName = Utils.maskNull( newNameClass ).trim();
			if( fullName.isEmpty() )
			{
				ClientUtils.showErrorMessageDialog( "Введите название класса" );
				return;
			}
			int dot = fullName.lastIndexOf( '.' );
			// "a.b.Foo" gives package "a.b" and class "Foo". A name without a dot, or with its
			// only dot at index 0, gets no package line and keeps the whole name as the class
			// name.
			String pack = dot > 0 ? fullName.substring( 0, dot ) : "";
			String simpleName = dot > 0 ? fullName.substring( dot + 1 ) : fullName;

			StringBuilder source = new StringBuilder();
			if( !pack.isEmpty() )
			{
				source.append( "package " ).append( pack ).append( ";\n\n" );
			}
			source.append( "public class " ).append( simpleName ).append( '\n' );
			if( Utils.notBlankString( superclassName ) )
			{
				source.append( "    extends " ).append( superclassName ).append( '\n' );
			}
			if( Utils.notBlankString( ifaceName ) )
			{
				source.append( "    implements " ).append( ifaceName ).append( '\n' );
			}
			source.append( "{\n}\n" );

			getService().updateClassSource( fullName, source.toString() );
			// Refresh reloads the list so the new class is present before it is selected. The
			// selection that refresh restores is then replaced by the next line.
			performAction( "refresh" );
			setSelectedItem( fullName );
		} );
	}

	public void setNewClass( boolean newClass )
	{
		this.newClass = newClass;
	}

	public void setNewNameClass( String newNameClass )
	{
		this.newNameClass = newNameClass;
	}

	public void setIfaceName( String ifaceName )
	{
		this.ifaceName = ifaceName;
	}

	public void setSuperclassName( String superclassName )
	{
		this.superclassName = superclassName;
	}

	public JList<String> getClassNamesList()
	{
		return classNames;
	}

	public String getSelectedClass()
	{
		return classNames.getSelectedValue();
	}

	public void setSelectedItem( String className )
	{
		if( className == null )
		{
			// A null name clears the selection instead of searching the list.
			classNames.clearSelection();
			return;
		}
		classNames.setSelectedValue( className, true );
	}

	public void clearSelection()
	{
		classNames.clearSelection();
	}

	@Override
	public void setEnabled( boolean enabled )
	{
		// Swing does not pass enabled state to child components, so it is forwarded to the inner
		// list explicitly.
		super.setEnabled( enabled );
		classNames.setEnabled( enabled );
	}

	@Override
	public void setToolTipText( String text )
	{
		super.setToolTipText( text );
		// The tooltip is copied to the list because the list covers the panel's centre, where the
		// mouse usually rests.
		classNames.setToolTipText( text );
	}
}
