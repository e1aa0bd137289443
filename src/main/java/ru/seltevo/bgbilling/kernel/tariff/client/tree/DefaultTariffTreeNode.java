/*
 * Gives tariff tree nodes a default view, a modal edit dialog and helpers for their data string.
 * Subclasses supply getEditorPanel, loadData and serializeData. editAction fills the panel from
 * the data, and OK copies the panel back, saves it and refreshes the tree. getDataInHash and
 * setDataInHash convert between the string and an ordered map, and the XML helpers copy that map
 * to and from element attributes.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Узел дерева тарифа с редактором: данные хранятся строкой "key&value%key&value" (в таком виде их
 * разбирает сервер), правка идёт в диалоге с панелью {@link #getEditorPanel()}.
 */
public class DefaultTariffTreeNode
	extends TariffTreeNode
{
	/**
	 * Тарифные переменные, доступные узлу.
	 */
	protected List<TariffVar> vars = new ArrayList<>();

	/**
	 * Выбранная в узле тарифная переменная.
	 */
	protected TariffVar tariffVar;

	private JLabel defaultView;

	private JDialog editDialog;

	@Override
	public Component getView()
		throws Exception
	{
		// One label is created lazily and reused; its text is refreshed from the config on every
		// call.
		if( defaultView == null )
		{
			defaultView = new JLabel();
		}
		defaultView.setText( config.getTypeTitle( type ) );
		return defaultView;
	}

	/**
	 * Панель правки данных узла; null - у узла нет данных для правки.
	 */
	protected JPanel getEditorPanel()
		throws Exception
	{
		return null;
	}

	/**
	 * Данные узла - в поля панели правки.
	 */
	protected void loadData()
		throws Exception
	{
	}

	/**
	 * Поля панели правки - в данные узла.
	 */
	protected void serializeData()
	{
	}

	public void editAction()
	{
		try
		{
			JPanel editorPanel = getEditorPanel();
			// Without an editor panel, or when the node is not editable, no dialog opens.
			if( editorPanel == null || !getEditable() )
			{
				return;
			}
			// Fields are filled before the dialog is shown, since the modal setVisible call below
			// blocks until it closes.
			loadData();

			editDialog = new JDialog( SwingUtilities.getWindowAncestor( tree.getViewableTree() ), config.getTypeTitle( type ) );
			editDialog.setModal( true );

			JButton ok = new JButton( "OK" );
			ok.addActionListener( e -> editOk() );
			JButton cancel = new JButton( "Отмена" );
			cancel.addActionListener( e -> editCancel() );

			JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
			buttons.add( ok );
			buttons.add( cancel );

			JPanel content = new JPanel( new BorderLayout( 5, 5 ) );
			content.add( editorPanel, BorderLayout.CENTER );
			content.add( buttons, BorderLayout.SOUTH );

			editDialog.setContentPane( content );
			editDialog.pack();
			editDialog.setLocationRelativeTo( tree.getViewableTree() );
			editDialog.setVisible( true );
		}
		catch( Exception ex )
		{
			// Any failure while building or showing the dialog is reported in an error dialog
			// rather than thrown.
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	/**
	 * Подтверждение правки: данные из панели сохраняются на сервере, диалог закрывается.
	 */
	protected void editOk()
	{
		// Panel values go into the data string before saveData, so the saved data is the edited
		// one.
		serializeData();
		saveData();
		closeEditor();
	}

	protected void editCancel()
	{
		closeEditor();
	}

	private void closeEditor()
	{
		if( editDialog != null )
		{
			editDialog.dispose();
			editDialog = null;
		}
		// The tree is refreshed on both OK and cancel.
		tree.updateTree();
	}

	protected Map<String, String> getDataInHash()
	{
		Map<String, String> result = new LinkedHashMap<>();
		for( String pair : Utils.maskNull( getData() ).split( "%" ) )
		{
			// пустое значение хранится как есть ("key&"), пара без '&' отбрасывается
			int pos = pair.indexOf( '&' );
			// Only the first '&' splits, so "a&x&y" gives a="x&y"; a pair starting with '&' has
			// pos 0 and is dropped. Example: "a&1%b&%c" gives {a=1, b=""}.
			if( pos > 0 )
			{
				result.put( pair.substring( 0, pos ), pair.substring( pos + 1 ) );
			}
		}
		return result;
	}

	protected void setDataInHash( Map<String, String> data )
	{
		StringBuilder sb = new StringBuilder();
		for( Map.Entry<String, String> entry : data.entrySet() )
		{
			// Pairs join with '%' in map order, e.g. {a=1, b=2} gives "a&1%b&2"; an empty map
			// gives an empty string.
			if( sb.length() > 0 )
			{
				sb.append( '%' );
			}
			sb.append( entry.getKey() ).append( '&' ).append( Utils.maskNull( entry.getValue() ) );
		}
		setData( sb.toString() );
	}

	@Override
	public void serializeToXML( Element el )
		throws Exception
	{
		// Only the type is written here; serializeHashToXML is the separate helper for the data
		// pairs.
		el.setAttribute( "type", getType() );
	}

	@Override
	public void loadFromXML( Element el )
		throws Exception
	{
		loadChildsFromXML( el );
	}

	protected void serializeHashToXML( Element el )
	{
		for( Map.Entry<String, String> entry : getDataInHash().entrySet() )
		{
			// Each key becomes an attribute name, so keys must be valid XML names or setAttribute
			// throws.
			el.setAttribute( entry.getKey(), entry.getValue() );
		}
	}

	protected void loadHashFromXML( Element el )
	{
		Map<String, String> data = new LinkedHashMap<>();
		NamedNodeMap attributes = el.getAttributes();
		for( int i = 0; i < attributes.getLength(); i++ )
		{
			Attr attr = (Attr)attributes.item( i );
			// The type attribute is skipped because serializeToXML writes it and it is not a data
			// pair; the collected pairs are stored and saved at once.
			if( !"type".equals( attr.getName() ) )
			{
				data.put( attr.getName(), attr.getValue() );
			}
		}
		setDataInHash( data );
		saveData();
	}

	/**
	 * Код модуля поддерева, в котором стоит узел с указанным предком.
	 */
	protected int getModuleId( TariffTreeNode parent )
	{
		// Passing the parent lets a node find its module before it is attached; a subtree whose
		// root is not a module root gives 0.
		TariffTreeNode node = parent != null ? parent.getRootNode() : getRootNode();
		if( node instanceof ModuleRootTariffTreeNode )
		{
			return ((ModuleRootTariffTreeNode)node).getModuleId();
		}
		return 0;
	}

	/**
	 * Значение тарифной переменной для показа в дереве (значение по умолчанию).
	 */
	protected String getTariffVarValue( TariffVar tariffVar )
	{
		return tariffVar != null ? Utils.maskNull( tariffVar.getDefaultValue() ) : "";
	}

	protected void setDirectoryItemSelection( JComboBox<?> combo, int id )
	{
		// Selects the first IdTitle item with the id; with no match, the current selection stays.
		for( int i = 0; i < combo.getItemCount(); i++ )
		{
			Object item = combo.getItemAt( i );
			if( item instanceof IdTitle && ((IdTitle)item).getId() == id )
			{
				combo.setSelectedIndex( i );
				return;
			}
		}
	}
}
