/*
 * Swing panel for setting up search modules, with a list of entity kinds on the left and a table
 * of their search modules on the right. Picking an entity sends its key to the SearchService and
 * loads the returned modules into finderTableModel. The "new" action and the table's "edit" action
 * both open a SearchFinderEditor dialog, on a fresh SearchModule or on the selected row. The table
 * and the action are linked only by the shared name "edit", which is used in
 * getSearchFinderTablePanel and in initActions.
 */
package ru.seltevo.bgbilling.kernel.search.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.dynamic.client.DynamicClassChooser;
import ru.seltevo.bgbilling.kernel.search.common.bean.SearchModule;
import ru.seltevo.bgbilling.kernel.search.common.service.SearchService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.RowData;
import ru.seltevo.common.model.SearchResult;

public class SearchConfigPanel
		extends BGUPanel
{
	/**
	 * Set by getSearchService; read it through that method, not directly.
	 */
	private SearchService searchService;
	/**
	 * Each item's key is the entity key sent to searchModules, and its value is the label shown in
	 * the list.
	 */
	private BGUList<KeyValue> searchEntityList = new BGUList<>();
	/**
	 * Shared state: the list listener fills this model and the edit action reads its selected row.
	 */
	private SearchFinderTableModel finderTableModel = new SearchFinderTableModel();

	@Override
	protected void jbInit() throws Exception
	{
		// The left pane holds the entity list and the right pane holds the module table.
		JSplitPane splitPane = new BGSplitPaneNoBorder( JSplitPane.HORIZONTAL_SPLIT, getSearchEntityListPanel(), getSearchFinderTablePanel(), 300L );
		setLayout( new GridBagLayout() );
		// Weights of 1 and fill BOTH let the split pane take the whole panel as it resizes.
		add( splitPane, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	private JPanel getSearchEntityListPanel()
	{
		// With single selection, getSelectedValue names exactly one entity.
		searchEntityList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		searchEntityList.setData( Arrays.asList( new KeyValue( "customer", "Клиент" ), new KeyValue( "contract", "Договор" ) ) );

		// Selection events also fire when the selection is cleared, so a null item is skipped
		// rather than queried.
		searchEntityList.addListSelectionListener( e ->
		{
			KeyValue listItem = searchEntityList.getSelectedValue();
			if( listItem != null )
				tryCall( () ->
				{
					// A null page asks for the modules without paging.
					SearchResult<SearchModule> searchResult = getSearchService().searchModules( listItem.getKey(), null );
					// Replaces the table contents, so modules from the previously picked entity do
					// not remain.
					finderTableModel.setData( searchResult.getList() );
				} );
		} );


		JPanel panel = new JPanel( new GridBagLayout() );
		// RELATIVE gridy stacks components in the order they are added; the label row has weighty
		// 0, so the list below it takes all spare height.
		panel.add( new JLabel( "Искать:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 3, 5, 0, 5 ), 0, 0 ) );
		panel.add( new JScrollPane( searchEntityList ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 5, 5, 5 ), 0, 0 ) );
		return panel;
	}

	private JPanel getSearchFinderTablePanel()
	{
		BGUTable table = new BGUTable( finderTableModel );
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

		// Routes the table's edit gesture to the action named "edit" that initActions registers.
		BGSwingUtilites.handleEdit( table, this, "edit" );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JLabel( "Поисковые модули:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 3, 5, 0, 5 ), 0, 0 ) );
		panel.add( new JScrollPane( table ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 5, 5, 5 ), 0, 0 ) );
		return panel;
	}


	private SearchService getSearchService()
	{
		return Optional.ofNullable( searchService ).orElse( searchService = getContext().getPort( SearchService.class, 0 ) );
	}

	@Override
	protected void initActions()
	{
		new BGActionNew( this, e -> new SearchFinderEditor( "Добавить модуль поиска", new SearchModule() ).open() );

		// With no row selected, a message is shown instead of opening an empty editor.
		new BGDefaultAction( this, "edit", "Редактирование",
				e -> finderTableModel.optSelectedRow().ifPresentOrElse(
						searchModule -> new SearchFinderEditor( "Редактор модуля поиска", searchModule ).open(),
						() -> ClientUtils.showMessageDialog( "Выберите модуль" ) ) );
	}

	/**
	 * Columns bind to the SearchModule properties title, classImpl and on, followed by the id
	 * column.
	 */
	class SearchFinderTableModel
			extends BGTableModel<SearchModule>
	{
		public SearchFinderTableModel()
		{
			super( SearchFinderTableModel.class.getName() );
		}

		@Override
		protected void initColumns()
		{
			addColumn( "Название", 100, 300, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Класс", 100, 300, -1, "classImpl", true, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Включен", Boolean.class, 100, 100, 100, "on", true );
			addColumnId();
		}
	}

	/**
	 * Dialog for one SearchModule that lays out a title, an on/off switch, a class chooser and a
	 * parameter table.
	 */
	class SearchFinderEditor
			extends BGEditorDialog<SearchModule>
	{
		private JTextField titleField = new JTextField( 50 );
		/**
		 * "On" starts selected; the ButtonGroup built in getTopPanel keeps exactly one of the two
		 * buttons selected.
		 */
		private JToggleButton onButton = new JToggleButton( "ВКЛ.", true );
		private JToggleButton offButton = new JToggleButton( "ВЫКЛ.", false );
		private ParamTableModel paramTableModel = new ParamTableModel();
		private DynamicClassChooser chooser = new DynamicClassChooser( false, 1 );

		public SearchFinderEditor( String title, SearchModule data )
		{
			super( title, data );
		}

		/**
		 * Fills the dialog's inherited panel; only the lower row has weighty 1, so it takes any
		 * extra height.
		 */
		public void doDialogPanel()
		{
			panel.add( getTopPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
			panel.add( getClassParamPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 10, 0 ), 0, 0 ) );
		}

		private JPanel getTopPanel()
		{
			titleField.setHorizontalAlignment( JTextField.CENTER );

			ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add( onButton );
			buttonGroup.add( offButton );

			JPanel panel = new JPanel( new GridBagLayout() );
			// Every component goes on row 0 with RELATIVE gridx, so they line up left to right;
			// only titleField has weightx 1 and absorbs extra width.
			panel.add( new JLabel( "Название:" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
			panel.add( titleField, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
			panel.add( onButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 20, 0, 0 ), 0, 0 ) );
			panel.add( offButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

			return panel;
		}

		private JPanel getClassParamPanel()
		{
			// A 1x2 GridLayout gives the class chooser and the parameter table equal widths, with
			// a 10-pixel gap between them.
			JPanel panel = new JPanel( new GridLayout( 1, 2, 10, 5 ) );
			panel.add( getSearchModuleClassPanel() );
			panel.add( getSearchModuleParamPanel() );

			return panel;
		}

		private JPanel getSearchModuleClassPanel()
		{
			chooser.setPreferredSize( new Dimension( 500, 400 ) );

			JPanel panel = new JPanel( new GridBagLayout() );
			panel.add( new JLabel( "Класс модуля:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
			panel.add( chooser, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
			return panel;
		}

		private JPanel getSearchModuleParamPanel()
		{
			BGUTable table = new BGUTable( paramTableModel );
			table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

			JPanel panel = new JPanel( new GridBagLayout() );
			panel.add( new JLabel( "Параметры модуля:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
			panel.add( new JScrollPane( table ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
			return panel;
		}

		class ParamTableModel
				extends BGTableModel<RowData>
		{
			public ParamTableModel()
			{
				super( ParamTableModel.class.getName() );
			}

			@Override
			protected void initColumns()
			{
				// Rows are RowData items, shown through their title and value properties.
				addColumn( "Параметр", 50, 100, 200, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
				addColumn( "Значение", 100, -1, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT() );
			}
		}
	}
}
