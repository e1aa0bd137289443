/*
 * Edits dynamic code classes through DynamicCodeService: a DynamicCodeTree on the left lists the
 * classes, and selecting a class loads its source into the editor on the right. The currentClass
 * field ties the two halves together: open sets it after a successful load, save and compile use
 * it, and deleting the open class clears it. Toolbar actions create, refresh, open and delete
 * classes. Creation and deletion end with performAction("refresh"), so the tree is rebuilt from
 * the server's list.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.common.Utils;
import seltevo.billing.module.common.BSHEditor;

/**
 * Библиотека динамического кода: дерево классов слева, исходный код выбранного класса справа
 * (сохранение, компиляция), создание и удаление классов.
 */
public class DynamicCodeLibraryPanel
	extends BGUTabPanel
{
	private DynamicCodeTree tree;
	private BSHEditor editor = new BSHEditor();
	private JLabel classLabel = new JLabel( " " );
	/**
	 * Name of the class whose source is in the editor. It is null until a class is opened and
	 * again after that class is deleted; while it is null, save shows an error instead of writing.
	 */
	private String currentClass;

	public DynamicCodeLibraryPanel( ClientContext context )
	{
		super( context );
	}

	private DynamicCodeService getService()
	{
		return getContext().getPort( DynamicCodeService.class );
	}

	@Override
	protected void jbInit()
	{
		tree = new DynamicCodeTree( getContext() );
		// Selecting a package node yields null, so only class nodes trigger loading.
		tree.getTree().addTreeSelectionListener( e -> {
			String className = tree.getSelectedClassName();
			if( className != null )
			{
				open( className );
			}
		} );

		JButton save = new JButton( "Сохранить" );
		save.addActionListener( e -> tryCall( this::save ) );
		JButton compile = new JButton( "Сохранить и компилировать" );
		// Save runs first so the server compiles the text now in the editor. If no class is open,
		// save shows an error and the compile step is skipped.
		compile.addActionListener( e -> tryCall( () -> {
			save();
			if( currentClass != null )
			{
				getService().compile( Collections.singletonList( currentClass ) );
				ClientUtils.showMessageDialog( "Класс " + currentClass + " скомпилирован" );
			}
		} ) );
		JButton compileAll = new JButton( "Компилировать все" );
		compileAll.addActionListener( e -> tryCall( () -> {
			// Passes null rather than a list of names, so the request covers the whole library
			// rather than the open class.
			getService().compile( null );
			ClientUtils.showMessageDialog( "Динамический код скомпилирован" );
		} ) );

		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		buttons.add( save );
		buttons.add( compile );
		buttons.add( compileAll );

		JPanel right = new JPanel( new BorderLayout() );
		right.add( classLabel, BorderLayout.NORTH );
		right.add( editor, BorderLayout.CENTER );
		right.add( buttons, BorderLayout.SOUTH );

		JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, tree, right );
		split.setDividerLocation( 300 );
		setLayout( new BorderLayout() );
		add( split, BorderLayout.CENTER );
	}

	private void open( String className )
	{
		// currentClass and the label change only after getClassSource returns, so a failed load
		// leaves the previous class open. maskNull keeps the editor from receiving null.
		tryCall( () -> {
			editor.setText( Utils.maskNull( getService().getClassSource( className ) ) );
			currentClass = className;
			classLabel.setText( className );
		} );
	}

	private void save()
		throws Exception
	{
		if( currentClass == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите класс" );
			return;
		}
		getService().updateClassSource( currentClass, editor.getText() );
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh( this, e -> tree.recreateTree( getService().getDynamicClasses() ) );

		new BGActionNew( this, e -> {
			Object name = JOptionPane.showInputDialog( JOptionPane.getRootFrame(), "Полное имя класса (пакет.Класс):", "Новый класс",
				JOptionPane.PLAIN_MESSAGE );
			if( name == null || name.toString().isBlank() )
			{
				return;
			}
			String fullName = name.toString().trim();
			int dot = fullName.lastIndexOf( '.' );
			// Builds a skeleton from the typed name. For "a.b.Foo", dot is 3, which gives "package
			// a.b;" and "public class Foo". For "Foo", dot is -1, so there is no package line and
			// substring(0) is the whole name.
			String source = (dot > 0 ? "package " + fullName.substring( 0, dot ) + ";\n\n" : "")
				+ "public class " + fullName.substring( dot + 1 ) + "\n{\n}\n";
			getService().updateClassSource( fullName, source );
			// Refreshes before opening so the new class appears in the tree.
			performAction( "refresh" );
			open( fullName );
		} );

		new BGActionEdit( this, e -> {
			String className = tree.getSelectedClassName();
			if( className == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите класс" );
				return;
			}
			open( className );
		} );

		new BGActionDelete( this, e -> {
			String className = tree.getSelectedClassName();
			if( className != null && ClientUtils.confirmDelete( className ) )
			{
				getService().deleteClass( className );
				// Clears the editor only when the deleted class is the open one, so save no longer
				// targets the deleted name.
				if( className.equals( currentClass ) )
				{
					currentClass = null;
					editor.setText( "" );
					classLabel.setText( " " );
				}
				performAction( "refresh" );
			}
		} );
	}
}
