/*
 * Edits one tariff plan, with its properties on the left and its tariff tree on the right. The
 * list actions ask the server through TariffPanel for a tariffPlan element and pass it to open.
 * open loads the full plan from TariffService, fills the fields and sets up the tree. OK runs
 * save, which writes the fields back, offers to notify servers of tree changes, closes the tree
 * and refreshes the list. tariffPlanId and tariffPlan hold the open plan between open and save,
 * and are reset to -1 and null after saving.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanData;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Редактор тарифного плана: свойства плана и его дерево тарифа. Действия new/copy/edit/delete
 * вызываются из списка планов ({@link TariffPanel}).
 */
public class TariffPanelEditor
	extends BGUPanel
{
	private final TariffPanel tariffPanel;

	/**
	 * One tree instance serves every plan; open re-initialises it with each plan's tree id.
	 */
	private final TariffTree tariffTree = new TariffTree();

	/**
	 * Stays -1 while no plan is open; getTariffPlanId exposes it.
	 */
	private int tariffPlanId = -1;

	private TariffPlan tariffPlan;

	private BGTextField title;
	private BGTextField titleWeb;
	private JCheckBox useTitleInWeb;
	private JCheckBox used;
	private JComboBox<ComboBoxItem> face;
	private BGTextField mask;
	private BGTextField comment;
	private JTextArea description;
	private JTextArea config;

	private JPanel treePanel;

	/**
	 * Оповещение серверных приложений об изменениях дерева тарифа.
	 */
	public FlushAction flush;

	/**
	 * Shares TariffPanel's context, so getTariffService resolves its port against the same client
	 * context.
	 */
	public TariffPanelEditor( TariffPanel tariffPanel )
	{
		super( new GridBagLayout() );
		this.tariffPanel = tariffPanel;
		setContext( tariffPanel.getContext() );
		setName( "editor" );
		build();
	}

	public class FlushAction
		extends DefaultAction
	{
		public FlushAction()
		{
			super( TariffPanelEditor.this, "flush", "Применить изменения дерева" );
		}

		/**
		 * Flushes straight away without an event, so save can call it after its own confirmation.
		 */
		public void perform()
		{
			tariffTree.flush();
		}

		@Override
		public void actionPerformedImpl( ActionEvent e )
		{
			perform();
		}
	}

	@Override
	protected void initActions()
	{
		flush = new FlushAction();

		new DefaultAction( this, "ok", "OK" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
				throws Exception
			{
				save();
			}
		};

		// New, copy and edit follow the same path: they send a server request with module
		// "tariff", and when checkStatus accepts the reply, the tariffPlan element in it is
		// opened. A null element is ignored by open.
		new BGActionNew( this, e -> {
			Request request = new Request().setModule( "tariff" ).setAction( "AddTariffPlan" );
			Document doc = tariffPanel.getDocument( request );
			if( ClientUtils.checkStatus( doc ) )
			{
				open( XMLUtils.selectElement( doc, "//tariffPlan" ) );
			}
		} );

		// Copy and edit act on the selected list row and do nothing without one; the plan id is
		// sent as the "tpid" attribute.
		new BGAction( this, "copy", "Копировать", ClientUtils.getIcon( "copy" ), e -> {
			TariffPlanData selected = tariffPanel.tariffModel.getSelectedRow();
			if( selected == null )
			{
				return;
			}
			Request request = new Request().setModule( "tariff" ).setAction( "CopyTariffPlan" )
				.setAttribute( "tpid", String.valueOf( selected.getId() ) );
			Document doc = tariffPanel.getDocument( request );
			if( ClientUtils.checkStatus( doc ) )
			{
				open( XMLUtils.selectElement( doc, "//tariffPlan" ) );
			}
		} );

		new BGActionEdit( this, e -> {
			TariffPlanData selected = tariffPanel.tariffModel.getSelectedRow();
			if( selected == null )
			{
				return;
			}
			Request request = new Request().setModule( "tariff" ).setAction( "GetTariffPlan" )
				.setAttribute( "tpid", String.valueOf( selected.getId() ) );
			Document doc = tariffPanel.getDocument( request );
			if( ClientUtils.checkStatus( doc ) )
			{
				open( XMLUtils.selectElement( doc, "//tariffPlan" ) );
			}
		} );

		// Deletion needs a selected row and a Yes in the confirmation; only a reply that passes
		// checkStatus triggers a reload of the list.
		new BGActionDelete( this, e -> {
			TariffPlanData selected = tariffPanel.tariffModel.getSelectedRow();
			if( selected == null )
			{
				return;
			}
			if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить тарифный план \"" + selected.getTitle() + "\"?",
				"Удаление", JOptionPane.YES_NO_OPTION ) != JOptionPane.YES_OPTION )
			{
				return;
			}
			Request request = new Request().setModule( "tariff" ).setAction( "DeleteTariffPlan" )
				.setAttribute( "tpid", String.valueOf( selected.getId() ) );
			if( ClientUtils.checkStatus( tariffPanel.getDocument( request ) ) )
			{
				tariffPanel.setData();
			}
		} );
	}

	@Override
	protected void jbInit()
	{
		title = new BGTextField();
		titleWeb = new BGTextField();
		useTitleInWeb = new JCheckBox( "название в ЛК как основное" );
		// Selecting the box disables the separate web title field. open sets the field state
		// itself because setSelected does not fire action listeners.
		useTitleInWeb.addActionListener( e -> titleWeb.setEnabled( !useTitleInWeb.isSelected() ) );
		used = new JCheckBox( "используется" );
		// Item ids 0, 1 and 2 are what open selects and save stores as the plan's filterFace.
		face = new JComboBox<>( new ComboBoxItem[] {
			new ComboBoxItem( 0, "любое" ),
			new ComboBoxItem( 1, "физическое" ),
			new ComboBoxItem( 2, "юридическое" ) } );
		mask = new BGTextField();
		comment = new BGTextField();
		description = new JTextArea( 3, 20 );
		config = new JTextArea( 5, 20 );

		JPanel props = new JPanel( new GridBagLayout() );
		props.setBorder( new BGTitleBorder( " Тарифный план " ) );
		int y = 0;
		y = addRow( props, y, "Название:", title );
		y = addRow( props, y, "Название в ЛК:", titleWeb );
		y = addRow( props, y, "", useTitleInWeb );
		y = addRow( props, y, "", used );
		y = addRow( props, y, "Лицо:", face );
		y = addRow( props, y, "Маска договоров:", mask );
		y = addRow( props, y, "Комментарий:", comment );
		y = addRow( props, y, "Описание:", new JScrollPane( description ) );
		// The configuration label and area span both columns. The area gets all the spare height
		// (weighty 1.0), so it grows with the panel while the rows above keep their size.
		props.add( new JLabel( "Конфигурация:" ), new GridBagConstraints( 0, y++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
		props.add( new JScrollPane( config ), new GridBagConstraints( 0, y, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 3, 3, 3 ), 0, 0 ) );

		treePanel = new JPanel( new GridBagLayout() );

		JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, props, treePanel );
		split.setDividerLocation( 350 );
		add( split, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	/**
	 * Puts the label in column 0 and the field in column 1, which takes all spare width. It
	 * returns the next free row, e.g. a call with y 3 fills row 3 and returns 4.
	 */
	private static int addRow( JPanel panel, int y, String label, java.awt.Component field )
	{
		panel.add( new JLabel( label ), new GridBagConstraints( 0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
		panel.add( field, new GridBagConstraints( 1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 3, 3 ), 0, 0 ) );
		return y + 1;
	}

	/**
	 * Открыть план из ответа сервера (элемент tariffPlan, с кодом дерева tree_id).
	 */
	private void open( Element element )
		throws Exception
	{
		if( element == null )
		{
			return;
		}
		// An id attribute that is missing or not a number becomes -1, and the plan is then
		// requested with that id.
		tariffPlanId = Utils.parseInt( element.getAttribute( "id" ), -1 );
		tariffPlan = getTariffService().tariffPlanGet( tariffPlanId );

		title.setText( tariffPlan.getTitle() );
		useTitleInWeb.setSelected( tariffPlan.isUseTitleInWeb() );
		titleWeb.setText( tariffPlan.getTitleWeb() );
		titleWeb.setEnabled( !tariffPlan.isUseTitleInWeb() );
		used.setSelected( tariffPlan.isUsed() );
		// The combo is matched by the face id as text, e.g. filterFace 2 selects the "юридическое"
		// item.
		ClientUtils.setComboBoxSelection( face, String.valueOf( tariffPlan.getFilterFace() ) );
		mask.setText( tariffPlan.getFilterMask() );
		comment.setText( tariffPlan.getComment() );
		description.setText( tariffPlan.getDescription() );
		config.setText( tariffPlan.getConfig() );

		int treeId = Utils.parseInt( element.getAttribute( "tree_id" ), -1 );
		// The old tree view is always removed, and a new one is added only for a positive tree_id,
		// so a plan without a tree leaves the right side empty.
		treePanel.removeAll();
		if( treeId > 0 )
		{
			tariffTree.init( this, treeId );
			treePanel.add( tariffTree.getViewable(), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		}
		// revalidate and repaint follow the component changes so the rebuilt tree panel is laid
		// out and shown.
		performActionOpen();
		revalidate();
		repaint();
	}

	private void save()
		throws Exception
	{
		// OK with no plan open does nothing.
		if( tariffPlan == null )
		{
			return;
		}
		// A blank title shows an error and keeps the editor open with nothing sent.
		if( Utils.isBlankString( title.getText() ) )
		{
			ClientUtils.showErrorMessageDialog( "Введите название тарифного плана" );
			return;
		}

		tariffPlan.setTitle( title.getText() );
		tariffPlan.setUseTitleInWeb( useTitleInWeb.isSelected() );
		tariffPlan.setTitleWeb( titleWeb.getText() );
		tariffPlan.setUsed( used.isSelected() );
		// Stores the selected combo id; a value that does not parse falls back to 0.
		tariffPlan.setFilterFace( Utils.parseInt( ClientUtils.getIdFromComboBox( face ), 0 ) );
		tariffPlan.setFilterMask( mask.getText() );
		tariffPlan.setComment( comment.getText() );
		tariffPlan.setDescription( description.getText() );
		tariffPlan.setConfig( config.getText() );
		getTariffService().tariffPlanUpdate( tariffPlan );

		// The flush question is asked only when the tree reports changes, and before the tree is
		// closed, since isNeedFlush reads the tree's state.
		if( isNeedFlush() && JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
			"Тарифное дерево было изменено. Оповестить серверные приложения об изменениях?", "Предупреждение",
			JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
		{
			flush.perform();
		}
		tariffTree.close();

		// Clearing the plan state makes a repeated OK a no-op until another plan is opened; the
		// list is then reloaded to show the saved values.
		tariffPlanId = -1;
		tariffPlan = null;
		performActionClose();
		tariffPanel.setData();
	}

	public boolean isNeedFlush()
	{
		return tariffTree.isNeedFlush();
	}

	public int getTariffPlanId()
	{
		return tariffPlanId;
	}

	public TariffService getTariffService()
	{
		return getContext().getPort( TariffService.class );
	}
}
