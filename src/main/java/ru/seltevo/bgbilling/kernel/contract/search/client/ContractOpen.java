/*
 * Contract search tab. It builds XML requests for the server, runs them page by page, shows the
 * found contracts in a table and opens a chosen one as a contract editor tab. A search can start
 * from the number and comment fields, from a parameter filter panel calling doFilter(params, ...),
 * or from the comment panel calling doFilter(comment). Each of these stores its request in
 * lastRequest and calls search, which adds the closed, subcontract and paging attributes and fills
 * the table. A page change reruns lastRequest with only those attributes renewed. The filter tabs
 * and parameterIds are built once from the OpenContract reply.
 */
package ru.seltevo.bgbilling.kernel.contract.search.client;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGTabbedPane;

/**
 * Поиск договоров (XML contract/FilterContract по номеру и комментарию, contract/FindContractByPhone
 * по телефону, contract/FindContract по тексту, e-mail и адресу в параметрах), открытие найденного
 * договора вкладкой редактора договора и создание договора по шаблону.
 */
public class ContractOpen
	extends BGUTabPanel
{
	private JTextField contractMask = new JTextField( 15 );
	private JTextField contractComment = new JTextField( 25 );
	/**
	 * This checkbox is read in two places: by search on every run as show_closed, and by
	 * findRequest as each parameter's period-check flag when that request is built.
	 */
	private JCheckBox showClosed = new JCheckBox( "закрытые" );
	private JCheckBox showSub = new JCheckBox( "субдоговоры", true );
	/**
	 * The page index and page size are sent with every request, and setPageInfo updates them from
	 * the reply.
	 */
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private JLabel recordCount = new JLabel();

	/**
	 * Each row is an IdTitle whose title already has the comment appended in brackets by search.
	 */
	private BGTableModel<IdTitle> tableModel = new BGTableModel<IdTitle>( ContractOpen.class.getName() )
	{
		@Override
		protected void initColumns()
		{
			addColumn( "ID", 70, 70, 90, "id", false, HorizontalAlignmentTableCellRenderer.CENTER() );
			addColumn( "Договор [ комментарий ]", -1, 500, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
		}
	};
	private BGUTable table = new BGUTable( tableModel );

	/**
	 * Панели поиска по параметрам, по одной на тип параметров из XML contract/OpenContract.
	 */
	private JTabbedPane filterTabs = new JTabbedPane();

	/**
	 * Коды параметров по типам ("c1", "c10", "o4"...): поиск без выбранных параметров идёт по всем.
	 */
	private Map<String, List<Integer>> parameterIds = new HashMap<>();

	/**
	 * Последний поиск; его повторяет смена страницы.
	 */
	private Request lastRequest;

	public ContractOpen()
	{
		super( ClientContext.getKernelContext(), ContractOpen.class.getName(), "Договоры" );
	}

	@Override
	protected void jbInit()
	{
		JButton findButton = new JButton( "Найти" );
		// The Find button, and Enter in either text field, both run the refresh action, which
		// starts a new search on page one.
		findButton.addActionListener( e -> performAction( "refresh" ) );
		ClientUtils.addEnterDoClickDelegate( contractMask, findButton );
		ClientUtils.addEnterDoClickDelegate( contractComment, findButton );

		pagePanel.init();
		pagePanel.setKey( ContractOpen.class.getName() );
		// A page change reruns lastRequest without resetting to page one.
		pagePanel.addToHandler( e -> search( false ) );

		JPanel filterPanel = new JPanel( new GridBagLayout() );
		filterPanel.setBorder( new BGTitleBorder( " Поиск договора " ) );
		// Each component goes into the next column of row 0.
		int x = 0;
		filterPanel.add( new JLabel( "Номер:" ), new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		filterPanel.add( contractMask, new GridBagConstraints( x++, 0, 1, 1, 0.3, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		filterPanel.add( new JLabel( "Комментарий:" ), new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		filterPanel.add( contractComment, new GridBagConstraints( x++, 0, 1, 1, 0.7, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		filterPanel.add( showClosed, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		filterPanel.add( showSub, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		filterPanel.add( findButton, new GridBagConstraints( x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		JPanel pagesPanel = new JPanel( new BorderLayout() );
		pagesPanel.add( recordCount, BorderLayout.WEST );
		pagesPanel.add( pagePanel, BorderLayout.EAST );

		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		BGSwingUtilites.handleEdit( table, this, "edit" );

		setLayout( new GridBagLayout() );
		add( filterPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( pagesPanel, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
		add( new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, filterTabs, new JScrollPane( table ) ), new GridBagConstraints( 0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		// Runs after the layout is built, because it makes a server request and adds tabs to
		// filterTabs.
		initFilters();
	}

	/**
	 * Панели поиска для типов параметров, которые перечисляет сервер, и панель поиска по комментарию.
	 */
	private void initFilters()
	{
		Document doc = TransferManager.getDocument( new Request().setModule( "contract" ).setAction( "OpenContract" ) );
		if( !ClientUtils.checkStatus( doc ) )
		{
			// If the server reports a failure, no tabs are added at all, not even the comment tab.
			return;
		}
		for( Element parameters : XMLUtils.selectElements( doc, "//parameters" ) )
		{
			// A type is a prefix letter, c or o, followed by a numeric code. The tab title is
			// derived from that code below.
			String type = parameters.getAttribute( "pt" );
			List<Integer> ids = new ArrayList<>();
			for( Element item : XMLUtils.selectElements( parameters, "item" ) )
			{
				ids.add( Utils.parseInt( item.getAttribute( "id" ) ) );
			}
			// The ids are stored even when newFilter has no panel for this type.
			parameterIds.put( type, ids );

			ContractFilter_Default filter = newFilter( type );
			if( filter != null )
			{
				filter.setOpenPanel( this );
				// The filter receives the whole reply document, not just its own parameters
				// element.
				filter.setParametersList( doc.getDocumentElement() );
				// If the code is not a known attribute type, the raw type string becomes the
				// title. Object types get the "Объект: " prefix.
				String title = EntitySpecAttrType.optEntitySpecAttrType( Utils.parseInt( type.substring( 1 ) ) ).map( a -> a.getTypeTitle() ).orElse( type );
				filterTabs.addTab( type.startsWith( "o" ) ? "Объект: " + title : title, filter );
			}
		}
		ContractFilter_Memo memo = new ContractFilter_Memo();
		memo.setOpenPanel( this );
		filterTabs.addTab( "Комментарий", memo );
	}

	/**
	 * Maps a type string to its filter panel. Only LIST has both a contract variant and an object
	 * variant, and any other type returns null, so that type gets no tab.
	 */
	private static ContractFilter_Default newFilter( String type )
	{
		if( type.equals( "c" + EntitySpecAttrType.TEXT.getCode() ) )
		{
			return new ContractFilter_Text( type );
		}
		if( type.equals( "c" + EntitySpecAttrType.ADDRESS.getCode() ) )
		{
			return new ContractFilter_Address( type );
		}
		if( type.equals( "c" + EntitySpecAttrType.DATE.getCode() ) )
		{
			return new ContractFilter_Date();
		}
		if( type.equals( "c" + EntitySpecAttrType.EMAIL.getCode() ) )
		{
			return new ContractFilter_Email();
		}
		if( type.equals( "c" + EntitySpecAttrType.PHONE.getCode() ) )
		{
			return new ContractFilter_Phone();
		}
		if( type.equals( "c" + EntitySpecAttrType.LIST.getCode() ) )
		{
			return new ContractFilter_List();
		}
		if( type.equals( "c" + EntitySpecAttrType.MULTILIST.getCode() ) )
		{
			return new ContractFilter_MultiList();
		}
		if( type.equals( "o" + EntitySpecAttrType.LIST.getCode() ) )
		{
			return new ObjectFilter_List();
		}
		return null;
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh( this, e -> {
			// возврат на вкладку не повторяет поиск
			if( "refreshTab".equals( e.getActionCommand() ) && lastRequest != null )
			{
				// Switching back to the tab keeps the last results. On the first visit, when
				// lastRequest is null, the number and comment search runs instead.
				return;
			}
			Request request = new Request().setModule( "contract" ).setAction( "FilterContract" );
			// Blank fields are left out, and filled ones are trimmed and upper-cased. With both
			// fields blank, the request still goes out carrying only filter=0.
			if( Utils.notBlankString( contractMask.getText() ) )
			{
				request.setAttribute( "contractMask", contractMask.getText().trim().toUpperCase() );
			}
			if( Utils.notBlankString( contractComment.getText() ) )
			{
				request.setAttribute( "contractComment", contractComment.getText().trim().toUpperCase() );
			}
			request.setAttribute( "filter", "0" );
			// Replaces the stored search; passing true moves the page panel back to page one.
			lastRequest = request;
			search( true );
		} );

		new BGActionNew( this, e -> {
			// the pattern dialog is looked up by name so that the search screen does not depend on it
			Class<?> clazz = Class.forName( "ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternSelectedDialog" );
			// The dialog class is built through reflection from its (int, int) constructor and its
			// static MODE_NEW field, and its getId is read after the dialog is shown.
			java.awt.Dialog dialog = (java.awt.Dialog)clazz.getConstructor( int.class, int.class ).newInstance( clazz.getField( "MODE_NEW" ).getInt( null ), 0 );
			dialog.setVisible( true );
			int contractId = (Integer)clazz.getMethod( "getId" ).invoke( dialog );
			// Only an id above zero opens a tab. If contractGet returns null, the id is used as
			// the tab title.
			if( contractId > 0 )
			{
				Contract contract = getContext().getWebService( ContractService.class, 0 ).contractGet( contractId );
				openContract( contractId, contract != null ? contract.getTitle() : String.valueOf( contractId ) );
			}
		} );

		new BGActionEdit( this, e -> {
			IdTitle contract = tableModel.getSelectedRow();
			if( contract == null )
			{
				ClientUtils.showErrorMessageDialog( "Выберите договор" );
				return;
			}
			openContract( contract.getId(), contract.getTitle() );
		} );
	}

	/**
	 * Поиск панели фильтра по параметрам типа type: телефон - params "phone" и "parameters", текст -
	 * "parameter" (регулярное выражение) и "parameters", e-mail - "mail", адрес - "street", "house",
	 * "frac" и "flat".
	 */
	public void doFilter( Map<String, Object> params, String type, boolean newPage )
	{
		// The selected parameter ids may be a collection or a single value. When there are none,
		// every id of this type from parameterIds is used, or "" if the type is unknown.
		String parameters = idList( params.get( "parameters" ) );
		if( parameters.isEmpty() )
		{
			parameters = idList( parameterIds.get( type ) );
		}

		Request request;
		if( type.equals( "c" + EntitySpecAttrType.PHONE.getCode() ) )
		{
			request = new Request().setModule( "contract" ).setAction( "FindContractByPhone" );
			// A phone search sends the number and the parameter ids directly, without numbered
			// groups.
			request.setAttribute( "phone", String.valueOf( params.getOrDefault( "phone", "" ) ) );
			request.setAttribute( "parameters", parameters );
		}
		else if( type.equals( "c" + EntitySpecAttrType.TEXT.getCode() ) )
		{
			// Text is matched with regime 3 against each selected parameter.
			request = findRequest( "parameter", parameters, 3, params.get( "parameter" ) );
		}
		else if( type.equals( "c" + EntitySpecAttrType.EMAIL.getCode() ) )
		{
			// E-mail is searched through a single group with pid "0".
			request = findRequest( "parameter_email", "0", 3, params.get( "mail" ) );
		}
		else if( type.equals( "c" + EntitySpecAttrType.ADDRESS.getCode() ) )
		{
			// The flat keeps only its digits, for example "12b" becomes "12". With street 15,
			// house 3, frac "A" and an empty flat, the value is "{15}{3}{A}{0}", and a negative
			// street becomes 0.
			String flat = String.valueOf( params.getOrDefault( "flat", "" ) ).replaceAll( "\\D", "" );
			request = findRequest( "address", "0", 1, "{" + Math.max( 0, Utils.parseInt( String.valueOf( params.get( "street" ) ) ) ) + "}"
				+ "{" + Utils.parseInt( String.valueOf( params.get( "house" ) ) ) + "}"
				+ "{" + Utils.maskNull( (String)params.get( "frac" ) ) + "}"
				+ "{" + ( flat.isEmpty() ? "0" : flat ) + "}" );
		}
		else
		{
			// The date and list types are not handled here, so the error is shown and lastRequest
			// stays unchanged.
			ClientUtils.showErrorMessageDialog( "Поиск по параметрам этого типа сервер не выполняет" );
			return;
		}
		lastRequest = request;
		search( newPage );
	}

	/**
	 * Запрос XML contract/FindContract: поиск searchType по каждому из параметров pids (через
	 * запятую), regime - 1 точно, 3 регулярное выражение.
	 */
	private Request findRequest( String searchType, String pids, int regime, Object value )
	{
		Request request = new Request().setModule( "contract" ).setAction( "FindContract" );
		request.setAttribute( "value", value == null ? "" : String.valueOf( value ) );
		int index = 1;
		// Writes one numbered group per pid. For example, pids "5,7" give 1.type and 1.pid=5, then
		// 2.type and 2.pid=7. An empty pids string still gives one group with an empty pid,
		// because "".split(",") returns a single empty string.
		for( String pid : pids.split( "," ) )
		{
			request.setAttribute( index + ".type", searchType );
			request.setAttribute( index + ".pid", pid );
			request.setAttribute( index + ".pos", "1" );
			request.setAttribute( index + ".regime", String.valueOf( regime ) );
			request.setAttribute( index + ".no.contract.period.check", showClosed.isSelected() ? "1" : "0" );
			index++;
		}
		return request;
	}

	/**
	 * Поиск по комментарию договора.
	 */
	public void doFilter( String comment )
	{
		// Unlike the refresh action, this sets neither filter nor contractMask, and it always
		// starts from page one.
		Request request = new Request().setModule( "contract" ).setAction( "FilterContract" );
		request.setAttribute( "contractComment", Utils.maskNull( comment ).trim().toUpperCase() );
		lastRequest = request;
		search( true );
	}

	/**
	 * Joins a collection with commas, for example [3, 8] becomes "3,8". Any other value is turned
	 * into a string, and null becomes "".
	 */
	private static String idList( Object value )
	{
		if( value instanceof Collection<?> collection )
		{
			return collection.stream().map( String::valueOf ).collect( Collectors.joining( "," ) );
		}
		return value == null ? "" : String.valueOf( value );
	}

	private void search( boolean newPage )
	{
		// Does nothing until some search has set lastRequest, so a page change before the first
		// search is ignored.
		if( lastRequest == null )
		{
			return;
		}
		if( newPage )
		{
			pagePanel.setPageIndex( 1 );
		}
		// These attributes are overwritten on every run, so toggling a checkbox affects the next
		// page change too.
		lastRequest.setAttribute( "show_closed", String.valueOf( showClosed.isSelected() ) );
		lastRequest.setAttribute( "show_sub", showSub.isSelected() ? "1" : "0" );
		lastRequest.setPageIndex( pagePanel.getPageIndex() );
		lastRequest.setPageSize( pagePanel.getPageSize() );

		Document doc = TransferManager.getDocument( lastRequest );
		// When the status check fails, the table keeps its previous rows.
		if( !ClientUtils.checkStatus( doc ) )
		{
			return;
		}
		List<IdTitle> contracts = new ArrayList<>();
		for( Element item : XMLUtils.selectElements( doc, "//contracts/item" ) )
		{
			String title = item.getAttribute( "title" );
			if( item.hasAttribute( "comment" ) )
			{
				// openContract later cuts the title at " [" to drop this bracketed comment.
				title += " [ " + item.getAttribute( "comment" ) + " ]";
			}
			contracts.add( new IdTitle( Utils.parseInt( item.getAttribute( "id" ) ), title ) );
		}
		tableModel.setData( contracts );

		Element contractsElement = XMLUtils.selectElement( doc, "//contracts" );
		// When allRecord is present, it gives the total count and the paging data. Otherwise the
		// label counts only the rows on this page.
		if( contractsElement != null && contractsElement.hasAttribute( "allRecord" ) )
		{
			recordCount.setText( "Найдено: " + contractsElement.getAttribute( "allRecord" ) );
			pagePanel.setPageInfo( contractsElement );
		}
		else
		{
			recordCount.setText( "Найдено: " + contracts.size() );
		}
	}

	/**
	 * Открывает договор вкладкой главного окна (открытый уже договор выбирается).
	 */
	public static void openContract( int contractId, String title )
	{
		BGClientBase frame = BGClientBase.getFrame();
		// With no main frame available, nothing opens.
		if( frame == null )
		{
			return;
		}
		BGTabbedPane tabbedPane = frame.getTabbedPane();
		// If a tab with this id is already open, it is selected instead of opening a second one.
		String tabId = "contract_" + contractId;
		for( JPanel tab : tabbedPane.getTabList() )
		{
			if( tab instanceof AbstractTabPanel panel && tabId.equals( panel.getTabId() ) )
			{
				tabbedPane.setSelectedComponent( panel );
				return;
			}
		}
		ContractEditor editor = new ContractEditor( contractId );
		// For example, "A-100 [ note ]" becomes "A-100". A title that starts with " [" is kept
		// whole, since bracket is then 0, and a null title stays null.
		int bracket = title == null ? -1 : title.indexOf( " [" );
		String tabTitle = bracket > 0 ? title.substring( 0, bracket ) : title;
		editor.setContractTitle( tabTitle );
		tabbedPane.addTab( tabTitle, editor );
		tabbedPane.setSelectedComponent( editor );
	}
}
