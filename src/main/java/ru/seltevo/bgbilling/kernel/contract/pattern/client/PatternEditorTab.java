/*
 * Edits contract patterns through two channels: the pattern list and lookup lists come from web
 * services, while one pattern is read and saved as XML through TransferManager. open() puts a
 * pattern, or an empty one, into the title field, the number-generator combo and three tab panels,
 * and keeps the XML element in pattern and its id in patternId. save() rebuilds the full attribute
 * set from that element, lets each tab add its own values, and sends the request. The refresh
 * action must fill the generator combo and give lookup data to the tabs before it calls open(),
 * because open() picks from generator.getData().
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import seltevo.billing.module.admin.TransferManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Шаблоны договоров: список шаблонов; открытый шаблон (XML contract/GetPatternInfo) - название,
 * генератор номера и вкладки тарифов, меток и групп, объектов; запись - XML
 * contract/UpdateContractPattern. Прочие поля шаблона записываются такими, какими пришли.
 */
public class PatternEditorTab
	extends BGUPanel
{
	/**
	 * Left-hand pattern list with an id column and a title column; rows are the
	 * ContractPatternInfo objects returned by contractPatternlist.
	 */
	private BGTableModel<ContractPatternInfo> tableModel = new BGTableModel<ContractPatternInfo>( PatternEditorTab.class.getName() )
	{
		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn( "Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
		}
	};

	private BGTextField title = new BGTextField( 30 );
	private BGUComboBox<IdTitle> generator = new BGUComboBox<>();
	/**
	 * The order is significant: jbInit adds tabs 0, 1 and 2 as tariffs, labels and groups, and
	 * objects, and open and save walk the list in this same order.
	 */
	private List<PatternBaseTabPanel> tabs = List.of( new PatternTariffTabPanel( null ), new PatternLabelAndGroupTabPanel( null ), new ContractPatternObjectsTabPanel( null ) );

	/**
	 * Открытый шаблон; null - новый.
	 */
	private Element pattern;
	/**
	 * Id of the open pattern, 0 for a new one; sent as pid on save and reopened by every refresh.
	 */
	private int patternId;

	@Override
	protected void jbInit()
		throws Exception
	{
		BGUTable table = new BGUTable( tableModel );
		// With single selection, the edit action opens exactly the one row that getSelectedRow
		// returns.
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		BGSwingUtilites.handleEdit( table, this );

		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab( "Тарифы", tabs.get( 0 ) );
		tabbedPane.addTab( "Метки и группы", tabs.get( 1 ) );
		tabbedPane.addTab( "Объекты", tabs.get( 2 ) );

		JButton saveButton = new JButton( "Сохранить" );
		// save declares checked exceptions, which an ActionListener lambda cannot throw, so the
		// call goes through tryCall.
		saveButton.addActionListener( e -> tryCall( this::save ) );

		JPanel editPanel = new JPanel( new GridBagLayout() );
		editPanel.add( new JLabel( "Название:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		editPanel.add( title, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 5, 5 ), 0, 0 ) );
		editPanel.add( new JLabel( "Генератор номера:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		editPanel.add( generator, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		editPanel.add( tabbedPane, new GridBagConstraints( 0, 2, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		editPanel.add( saveButton, new GridBagConstraints( 0, 3, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		setLayout( new GridBagLayout() );
		add( new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, new JScrollPane( table ), editPanel ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
	}

	@Override
	protected void initActions()
	{
		// Reloads the pattern list, the generators and the tariff groups, gives the groups to
		// every tab, then reopens patternId so its values are matched against the fresh lists.
		new BGActionRefresh( this, e -> {
			// при возврате на вкладку открытый шаблон не перечитывается
			if( "refreshTab".equals( e.getActionCommand() ) && !tableModel.getRows().isEmpty() )
			{
				return;
			}
			tableModel.setData( getWebService( ContractPatternService.class, 0 ).contractPatternlist( null ) );

			List<IdTitle> generators = new ArrayList<>();
			// Entry 0 must exist: open() selects generator.getData().get(0) when name_pattern_id
			// matches no entry, for example 0 for a new pattern.
			generators.add( new IdTitle( 0, "----" ) );
			getWebService( ContractPatternService.class, 0 ).patternGeneratorList()
				.forEach( g -> generators.add( new IdTitle( g.getId(), g.getTitle() + " (" + g.getPattern() + ")" ) ) );
			generator.setData( generators );

			List<IdTitle> tariffGroups = new ArrayList<>();
			// Id 0 means no tariff group; the tabs receive this list through PatternData.
			tariffGroups.add( new IdTitle( 0, "<не установлена>" ) );
			getPort( TariffService.class ).tariffGroupList().forEach( g -> tariffGroups.add( new IdTitle( g.getId(), g.getTitle() ) ) );
			PatternData patternData = new PatternData().setTariffGroupList( tariffGroups );
			for( PatternBaseTabPanel tab : tabs )
			{
				tab.setData( patternData );
			}
			// patternId is 0 on the first load, so the editor starts as a new pattern.
			open( patternId );
		} );

		// New clears the editor by opening id 0.
		new BGActionNew( this, e -> open( 0 ) );

		new BGActionEdit( this, e -> {
			ContractPatternInfo selected = tableModel.getSelectedRow();
			if( selected == null )
			{
				// With no selected row nothing is opened, and the editor keeps its current
				// contents.
				ClientUtils.showMessageDialog( "Выберите шаблон" );
				return;
			}
			open( selected.getId() );
		} );
	}

	/**
	 * Загрузка шаблона во вкладки; id 0 - новый шаблон.
	 */
	private void open( int id )
		throws Exception
	{
		// Cleared before loading, so a failed GetPatternInfo reply returns with pattern null and
		// patternId 0 and without refilling the fields or tabs.
		pattern = null;
		patternId = 0;
		// Empty lists and an empty label set give the tabs a blank bean for a new pattern instead
		// of nulls.
		ContractPattern contractPattern = new ContractPattern().setTariffPlanList( new ArrayList<>() ).setTariffGroupList( new ArrayList<>() ).setContractLabels( new HashSet<>() );
		if( id > 0 )
		{
			Document doc = TransferManager.getDocument( new Request().setModule( "contract" ).setAction( "GetPatternInfo" ).setAttribute( "pid", id ) );
			if( !ClientUtils.checkStatus( doc ) )
			{
				return;
			}
			pattern = XMLUtils.selectElement( doc, "//pattern" );
			patternId = id;

			// Label ids come from data/contractLabels/item elements, read from the id attribute of
			// each.
			Set<Integer> labels = new HashSet<>();
			for( Element item : XMLUtils.selectElements( pattern, "data/contractLabels/item" ) )
			{
				labels.add( Utils.parseInt( item.getAttribute( "id" ) ) );
			}
			// Tariff plans, tariff groups and groups are read from the pattern attributes tariff,
			// tariff_group and groups; groups is parsed as long with 0 as the default.
			contractPattern
				.setTariffPlanList( Utils.toList( pattern.getAttribute( "tariff" ) ) )
				.setTariffGroupList( Utils.toIntegerList( pattern.getAttribute( "tariff_group" ) ) )
				.setGroups( Utils.parseLong( pattern.getAttribute( "groups" ), 0 ) )
				.setContractLabels( labels );
		}

		title.setText( attribute( "title", "" ) );
		int generatorId = Utils.parseInt( attribute( "name_pattern_id", "0" ) );
		// The generator is matched by id, and an unmatched id selects entry 0, "----".
		generator.setSelectedItem( generator.getData().stream().filter( g -> g.getId() == generatorId ).findFirst().orElse( generator.getData().get( 0 ) ) );

		// A new pattern gets an empty <pattern> element, so tabs that read XML always receive a
		// non-null element.
		Element patternData = pattern != null ? pattern : XMLUtils.newDocument().createElement( "pattern" );
		// Every tab receives the same sequence: reset, values from the bean, values from the XML,
		// then initUI once both data calls are done.
		for( PatternBaseTabPanel tab : tabs )
		{
			tab.resetData();
			tab.setPatternData( contractPattern );
			tab.setPatternData( patternData );
			tab.initUI();
		}
	}

	/**
	 * Returns defaultValue when no pattern is open or the attribute is absent; an attribute that
	 * is present but empty returns "".
	 */
	private String attribute( String name, String defaultValue )
	{
		return pattern != null && pattern.hasAttribute( name ) ? pattern.getAttribute( name ) : defaultValue;
	}

	/**
	 * Sends the whole pattern: the title and generator edited here, whatever the tabs add, and
	 * every other attribute copied from the loaded XML, or defaults for a new pattern.
	 */
	private void save()
		throws Exception
	{
		// A blank or whitespace-only title stops the save before any request is built.
		if( Utils.isBlankString( title.getText() ) )
		{
			ClientUtils.showErrorMessageDialog( "Укажите название шаблона" );
			return;
		}

		// данные модулей шаблона - как пришли, без меток и плагинов: их сервер добавляет сам
		Document modules = XMLUtils.newDocument();
		// For a new pattern both data and plugins are null.
		Element data = pattern != null ? XMLUtils.selectElement( pattern, "data" ) : null;
		Element plugins = data != null ? XMLUtils.selectElement( data, "plugins" ) : null;
		// importNode with deep=true copies data into a separate document, so removing children
		// below does not change the element still held in pattern.
		modules.appendChild( data != null ? modules.importNode( data, true ) : modules.createElement( "data" ) );
		// The XPath union "contractLabels|plugins" selects both kinds of child in a single pass.
		for( Element child : XMLUtils.selectElements( modules.getDocumentElement(), "contractLabels|plugins" ) )
		{
			modules.getDocumentElement().removeChild( child );
		}

		// The request attribute "parameter" takes its value from the pattern's pgid attribute, and
		// web_menu_id comes from the data element, not the pattern.
		Request request = new Request().setModule( "contract" ).setAction( "UpdateContractPattern" )
			.setAttribute( "pid", patternId )
			.setAttribute( "title", title.getText().trim() )
			.setAttribute( "name_pattern_id", generator.getSelectedItem().getId() )
			.setAttribute( "mode", attribute( "mode", "0" ) )
			.setAttribute( "limit", attribute( "limit", "0" ) )
			.setAttribute( "limitMode", attribute( "limitMode", "off" ) )
			.setAttribute( "parameter", attribute( "pgid", "0" ) )
			.setAttribute( "face", attribute( "face", "0" ) )
			.setAttribute( "dtl", attribute( "dtl", "0" ) )
			.setAttribute( "title_pattern_id", attribute( "title_pattern_id", "0" ) )
			.setAttribute( "status", attribute( "status", "0" ) )
			.setAttribute( "domainId", attribute( "domainId", "0" ) )
			.setAttribute( "script", attribute( "script", "" ) )
			.setAttribute( "hidden", attribute( "hidden", "0" ) )
			.setAttribute( "patternMode", attribute( "patternMode", "" ) )
			.setAttribute( "masterHandlerClass", attribute( "masterHandlerClass", "" ) )
			.setAttribute( "masterTariffMode", attribute( "masterTariffMode", "" ) )
			.setAttribute( "masterRequiredParameterIds", attribute( "masterRequiredParameterIds", "" ) )
			.setAttribute( "masterOptionalParameterIds", attribute( "masterOptionalParameterIds", "" ) )
			.setAttribute( "web_menu_id", data != null ? data.getAttribute( "webMenuId" ) : "" )
			.setAttribute( "modules", XMLUtils.serializeToString( modules, false ) )
			.setAttribute( "plugins", plugins != null ? XMLUtils.serializeToString( plugins, false ) : "<plugins/>" );
		// Tabs add their fields in list order; the first one that returns false ends save, and the
		// request is never sent.
		for( PatternBaseTabPanel tab : tabs )
		{
			if( !tab.setRequestData( request ) )
			{
				return;
			}
		}

		// After a successful reply, refresh reloads the list and reopens patternId; for a newly
		// created pattern patternId is still 0, so the editor is cleared.
		if( ClientUtils.checkStatus( TransferManager.getDocument( request ) ) )
		{
			performAction( "refresh" );
		}
	}
}
