/*
 * Builds the contract group-operation tab: a text area for contract codes, a list of operation
 * panels, and a card area that shows the selected operation's parameters. jbInit creates each
 * class named in OPERATIONS by reflection, adds it to the list model, and registers it as a card
 * keyed by its class name. From then on, selection, refresh and run all work on the list's
 * selected item. Selecting an item shows its card and loads its data. The run button parses the
 * codes into a de-duplicated set, asks for confirmation, and passes them comma-joined to the
 * item's doItemOperation.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

/**
 * Групповые операции над договорами (XML contract/ContractGroupOperation и сервисы): список кодов
 * договоров, выбор операции, её параметры и выполнение.
 */
public class ContractGroupOperation
	extends BGUTabPanel
{
	/**
	 * Операции в порядке списка.
	 */
	private static final String[] OPERATIONS = {
		OpenTariff.class.getName(),
		ChangeStatus.class.getName(),
		"ru.seltevo.bgbilling.kernel.admin.groupaction.client.AddScript",
		"ru.seltevo.bgbilling.kernel.admin.groupaction.client.AddModule",
		"ru.seltevo.bgbilling.kernel.admin.groupaction.client.AddResolvedService",
		"ru.seltevo.bgbilling.kernel.admin.groupaction.client.AddContractGroup",
		"ru.seltevo.bgbilling.kernel.admin.groupaction.client.AddContractLabelItem",
		"ru.seltevo.bgbilling.kernel.admin.groupaction.client.AddContractTemplateComment",
		"ru.seltevo.bgbilling.kernel.admin.groupaction.client.AddDomain",
		"ru.seltevo.bgbilling.kernel.admin.groupaction.client.SetWebMenu",
		"ru.seltevo.bgbilling.kernel.admin.groupaction.client.UnblockLimit"
	};

	/**
	 * Операция списка групповых операций.
	 */
	public static abstract class ContractGroupOperationItem
		extends GroupActionBase
	{
		public ContractGroupOperationItem( LayoutManager layout )
		{
			super( layout );
		}
	}

	/**
	 * Free-form input of contract codes; it is read and parsed only when run() is called.
	 */
	private JTextArea contractIds = new JTextArea( 6, 20 );
	private DefaultListModel<GroupActionBase> operationModel = new DefaultListModel<>();
	/**
	 * Holds the loaded operations; its single selected value is the operation that run, refresh
	 * and the card area all refer to.
	 */
	private JList<GroupActionBase> operations = new JList<>( operationModel );
	/**
	 * Shows one card per operation, named by its class name, plus a placeholder card named by the
	 * empty string.
	 */
	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel( cardLayout );

	public ContractGroupOperation()
	{
		super( new ClientContext( "contract", 0, 0, null ), ContractGroupOperation.class.getName(), "Групповые операции" );
	}

	@Override
	protected void jbInit()
	{
		for( String className : OPERATIONS )
		{
			try
			{
				// The class needs a public no-argument constructor and must be a GroupActionBase.
				// Because entries that fail are skipped, the list can hold fewer than the eleven
				// configured names.
				GroupActionBase item = (GroupActionBase)Class.forName( className ).getConstructor().newInstance();
				// Each item gets this tab's context before it is listed or shown.
				item.setContext( getContext() );
				operationModel.addElement( item );
				// The card key is the configured class name, which equals
				// item.getClass().getName() as used by the selection listener, so that lookup
				// finds this panel.
				cardPanel.add( item, className );
			}
			catch( ReflectiveOperationException | LinkageError ex )
			{
				// an operation whose class is not in the build is left out of the list
			}
		}

		// Single selection keeps getSelectedValue unambiguous for run and refresh.
		operations.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		operations.addListSelectionListener( e -> {
			GroupActionBase item = operations.getSelectedValue();
			// Skips events sent while the selection is still changing, and the null value left
			// after a deselection.
			if( !e.getValueIsAdjusting() && item != null )
			{
				// The card is shown first, then ensureBuilt and setData are called on the item, so
				// its data is reloaded every time it is selected.
				cardLayout.show( cardPanel, item.getClass().getName() );
				item.ensureBuilt();
				tryCall( item::setData );
			}
		} );

		JButton runButton = new JButton( "Выполнить" );
		runButton.addActionListener( e -> run() );

		JPanel left = new JPanel( new GridBagLayout() );
		JScrollPane idsScroll = new JScrollPane( contractIds );
		idsScroll.setBorder( new BGTitleBorder( " Коды договоров (через запятую или с новой строки) " ) );
		JScrollPane operationsScroll = new JScrollPane( operations );
		operationsScroll.setBorder( new BGTitleBorder( " Операции " ) );
		// The codes area takes 0.4 and the operations list 0.6 of the extra vertical space; the
		// button in row 2 keeps its own size at the right edge.
		left.add( idsScroll, new GridBagConstraints( 0, 0, 1, 1, 1, 0.4, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		left.add( operationsScroll, new GridBagConstraints( 0, 1, 1, 1, 1, 0.6, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		left.add( runButton, new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		// The placeholder is added after all operation cards. CardLayout otherwise shows the first
		// card added, so the explicit show of "" keeps an operation panel hidden until one is
		// selected.
		cardPanel.add( new JLabel( "Выберите операцию", JLabel.CENTER ), "" );
		cardLayout.show( cardPanel, "" );

		JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, left, cardPanel );
		// Gives the left column 300 pixels at start; the card area takes the rest.
		split.setDividerLocation( 300 );
		setLayout( new BorderLayout() );
		add( split, BorderLayout.CENTER );
	}

	@Override
	protected void initActions()
	{
		// Refresh reloads only the selected operation's data and does nothing with no selection.
		// Unlike the selection listener, it calls setData directly rather than through tryCall.
		new BGActionRefresh( this, e -> {
			GroupActionBase item = operations.getSelectedValue();
			if( item != null )
			{
				item.setData();
			}
		} );
	}

	private void run()
	{
		// Each check below returns early with a message, so doItemOperation runs only with an
		// operation, at least one code, and the user's consent.
		GroupActionBase item = operations.getSelectedValue();
		if( item == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите операцию" );
			return;
		}
		// LinkedHashSet drops repeated codes and keeps first-seen order; for example, "12, 5\n12"
		// gives {12, 5}, which is sent as "12,5".
		Set<Integer> ids = new LinkedHashSet<>();
		// Splits on any run of commas, semicolons or whitespace, so "1,2; 3\n4" yields four
		// tokens.
		for( String value : contractIds.getText().split( "[,;\\s]+" ) )
		{
			int id = Utils.parseInt( value.trim(), 0 );
			// A token whose parsed value is not positive, including the 0 default passed to
			// parseInt, is dropped.
			if( id > 0 )
			{
				ids.add( id );
			}
		}
		if( ids.isEmpty() )
		{
			ClientUtils.showErrorMessageDialog( "Укажите коды договоров" );
			return;
		}
		// The prompt counts distinct codes, not tokens typed, so "7,7,7" asks about 1 contract.
		if( !ClientUtils.confirm( "Выполнить операцию \"" + item.getOperationTitle() + "\" для договоров: " + ids.size() + "?" ) )
		{
			return;
		}
		// A success message appears only when doItemOperation returns true; a false result shows
		// nothing here.
		if( item.doItemOperation( ids.stream().map( String::valueOf ).collect( Collectors.joining( "," ) ) ) )
		{
			ClientUtils.showMessageDialog( "Операция \"" + item.getOperationTitle() + "\" выполнена" );
		}
	}
}
