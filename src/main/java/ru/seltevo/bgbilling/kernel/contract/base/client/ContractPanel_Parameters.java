/*
 * Builds the editor's Parameters tab: a header with the contract's title, period and comment above
 * a tree of sections next to a CardLayout area. Each section's sub-panel is created by reflection
 * the first time it is selected, under the module context of that section. The sub-panel is then
 * cached by section key and shown as a card. setData builds the tree once and restores the last
 * section saved in user config. Later setData calls refresh only the visible sub-panel. An
 * UpdateContractTreeEvent for this contract drops all cached sub-panels and rebuilds the tree. The
 * toolbar actions are forwarded to the selected sub-panel.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.base.client.dialog.ContractTitleEditorDialog;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

/**
 * Вкладка «Параметры» редактора договора: сведения о договоре, слева дерево разделов
 * (параметры, баланс, тарифы, модули договора...), справа выбранный раздел.
 */
public class ContractPanel_Parameters
	extends ContractPanel
	implements EventSubscriber<UpdateContractTreeEvent>
{
	/**
	 * User config keys are prefixed with this class name. The stored section key also carries
	 * "#moduleId" for module sections.
	 */
	private static final String KEY_BALANCE_MODE = ContractPanel_Parameters.class.getName() + ".balanceMode";
	private static final String KEY_SECTION = ContractPanel_Parameters.class.getName() + ".section";
	/**
	 * The balance panel is known only by name. It is loaded with Class.forName and configured by
	 * reflection in buildPanel.
	 */
	private static final String BALANCE_CLASS = "ru.seltevo.bgbilling.kernel.contract.balance.client.ContractSubPanel_Balance";

	/**
	 * Разделы ядра: заголовок и класс панели.
	 */
	private static final String[][] SECTIONS = {
		{ "Параметры", ContractSubPanel_Parameters.class.getName() },
		{ "Баланс", BALANCE_CLASS },
		{ "Тарифные планы", "ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel_TariffPlan" },
		{ "Лимит", "ru.seltevo.bgbilling.kernel.contract.limit.client.ContractSubPanel_Limit" },
		{ "Управление лимитом", ContractSubPanel_LimitManage.class.getName() },
		{ "Статус", "ru.seltevo.bgbilling.kernel.contract.status.client.ContractSubPanel_Status" },
		{ "Периоды", "ru.seltevo.bgbilling.kernel.contract.period.client.ContractSubPanel_Period" },
		{ "Группы", ContractSubPanel_Group.class.getName() },
		{ "Режим", ContractSubPanel_Mode.class.getName() },
		{ "Лицо", ContractSubPanel_Face.class.getName() },
		{ "Плательщик", "ru.seltevo.bgbilling.kernel.customer.client.ContractSubPanel_Customer" },
		{ "Объекты", ContractSubPanel_Objects.class.getName() },
		{ "Иерархия", ContractSubPanel_Hierarchy.class.getName() },
		{ "Примечания", ContractSubPanel_Note.class.getName() },
		{ "Пароль", ContractSubPanel_Password.class.getName() },
		{ "Скрипт", ContractSubPanel_Script.class.getName() },
		{ "Дополнительно", ContractSubPanel_Additional.class.getName() },
		{ "Меню личного кабинета", ContractSubPanel_WebMenu.class.getName() },
		{ "Обращения в личный кабинет", ContractSubPanel_WebStat.class.getName() }
	};

	/**
	 * The header labels are refreshed by loadContract on every reload.
	 */
	private JLabel titleLabel = new JLabel();
	private JLabel commentLabel = new JLabel();
	private JLabel periodLabel = new JLabel();
	private JButton titleButton = new JButton( "..." );

	/**
	 * The root is hidden (setRootVisible(false)), so the sections and the "Модули" node appear as
	 * top-level rows.
	 */
	private DefaultMutableTreeNode root = new DefaultMutableTreeNode( "Договор" );
	private DefaultTreeModel treeModel = new DefaultTreeModel( root );
	private JTree tree = new JTree( treeModel );

	/**
	 * Cards are keyed by Section.getKey(). The empty key "" holds a blank panel that is shown when
	 * a sub-panel cannot be built.
	 */
	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel( cardLayout );

	/**
	 * Построенные разделы по ключу узла.
	 */
	private Map<String, ContractSubPanel> panels = new HashMap<>();
	/**
	 * A cache of contracts by id, filled by loadContract and getContract and cleared on tree
	 * events.
	 */
	private Map<Integer, Contract> contracts = new HashMap<>();

	private Contract contract;
	/**
	 * Set by the first setData. Until then tree events are ignored, because there is no tree to
	 * rebuild.
	 */
	private boolean loaded = false;

	public ContractPanel_Parameters()
	{
		jbInit();
		// The panel subscribes to tree events for its whole life; onEvent filters by contract id.
		EventBus.subscribe( UpdateContractTreeEvent.class, this );
	}

	private void jbInit()
	{
		titleLabel.setFont( new Font( "Dialog", Font.BOLD, 14 ) );
		titleButton.setToolTipText( "Изменить номер и комментарий договора" );
		titleButton.setMargin( new Insets( 0, 2, 0, 2 ) );
		// After the title dialog closes, editTitle reloads the header.
		titleButton.addActionListener( e -> editTitle() );

		JPanel headerPanel = new JPanel( new GridBagLayout() );
		headerPanel.setBorder( new BGTitleBorder( " Договор " ) );
		headerPanel.add( titleLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
		headerPanel.add( titleButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 10 ), 0, 0 ) );
		headerPanel.add( periodLabel, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 5, 10 ), 0, 0 ) );
		headerPanel.add( commentLabel, new GridBagConstraints( 3, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		tree.setRootVisible( false );
		tree.setShowsRootHandles( true );
		tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
		// Selecting a row, whether by the user or by selectSection, builds or refreshes that
		// section's panel.
		tree.addTreeSelectionListener( e -> sectionSelected() );

		// The blank card under "" is a plain JPanel, not a ContractSubPanel, so onEvent never
		// removes it.
		cardPanel.add( new JPanel(), "" );

		JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, new JScrollPane( tree ), cardPanel );
		splitPane.setDividerLocation( 200 );
		splitPane.setBorder( null );

		setLayout( new GridBagLayout() );
		add( headerPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		add( splitPane, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
	}

	@Override
	public void setData()
		throws Exception
	{
		// The header is reloaded on every setData, whether or not the tree already exists.
		loadContract();

		if( !loaded )
		{
			loaded = true;
			// On the first call, selecting the saved section fires sectionSelected, which builds
			// that panel and calls trySetData. No explicit refresh is needed here.
			buildTree();
			// With no saved key, the plain Parameters section is chosen. An unknown key falls back
			// to the first section.
			selectSection( getSetup().getUserConfig().get( KEY_SECTION, ContractSubPanel_Parameters.class.getName() ) );
		}
		else
		{
			ContractSubPanel panel = getSelectedPanel();
			if( panel != null )
			{
				panel.trySetData();
			}
		}
	}

	private void loadContract()
		throws Exception
	{
		// When the server returns no contract, the field becomes null but the labels keep their
		// previous text.
		contract = getContractService().contractGet( getContractId() );
		if( contract == null )
		{
			return;
		}
		contracts.put( contract.getId(), contract );

		titleLabel.setText( contract.getTitle() );
		commentLabel.setText( Utils.maskNull( contract.getComment() ) );
		// An open end is shown as "...". For example, a contract with only a start date reads
		// "<from> - ...".
		periodLabel.setText( formatDate( contract.getDateFrom() ) + " - " + formatDate( contract.getDateTo() ) );

		// The editor title is updated only when the contract has a non-blank title.
		if( editor != null && !Utils.isBlankString( contract.getTitle() ) )
		{
			editor.setContractTitle( contract.getTitle() );
		}
	}

	private static String formatDate( java.util.Date date )
	{
		return date == null ? "..." : TimeUtils.formatDate( date );
	}

	/**
	 * Дерево разделов: разделы ядра, затем узел «Модули» с модулями договора.
	 */
	private void buildTree()
	{
		// Clearing the root first lets onEvent rebuild the tree without duplicating nodes.
		root.removeAllChildren();

		for( String[] section : SECTIONS )
		{
			root.add( new DefaultMutableTreeNode( new Section( section[0], section[1] ) ) );
		}

		// The "Модули" node is itself a section with its own panel, and the module sections are
		// its children.
		DefaultMutableTreeNode modulesNode = new DefaultMutableTreeNode( new Section( "Модули", ContractSubPanel_Modules.class.getName() ) );
		root.add( modulesNode );

		tryCall( () -> {
			List<BGModule> modules = getWebService( ModuleService.class, 0 ).contractModules( getContractId() );
			if( modules != null )
			{
				for( BGModule module : modules )
				{
					// Modules without an installed module are skipped, because the name and client
					// package are taken from it.
					if( module.getInstalledModule() == null )
					{
						continue;
					}
					// All module sections share one class. Their keys differ only by "#moduleId",
					// so module 7 gets "...ContractSubPanel_Module#7".
					Section section = new Section( module.getTitle(), ContractSubPanel_Module.class.getName() );
					section.moduleId = module.getId();
					section.moduleName = module.getInstalledModule().getName();
					section.packageClient = module.getInstalledModule().getPackageClient();
					modulesNode.add( new DefaultMutableTreeNode( section ) );
				}
			}
		} );

		treeModel.reload();
		// getRowCount grows as rows expand, so the loop also reaches rows revealed by earlier
		// expansions.
		for( int i = 0; i < tree.getRowCount(); i++ )
		{
			tree.expandRow( i );
		}
	}

	private void selectSection( String key )
	{
		DefaultMutableTreeNode first = null;
		// Only visible rows are searched. After buildTree every node is expanded, so every section
		// is reachable.
		for( int i = 0; i < tree.getRowCount(); i++ )
		{
			TreePath path = tree.getPathForRow( i );
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			if( node.getUserObject() instanceof Section section )
			{
				if( first == null )
				{
					first = node;
				}
				if( section.getKey().equals( key ) )
				{
					tree.setSelectionPath( path );
					return;
				}
			}
		}
		// When no key matches, the first section row is selected. A tree without sections selects
		// nothing.
		if( first != null )
		{
			tree.setSelectionPath( new TreePath( first.getPath() ) );
		}
	}

	private Section getSelectedSection()
	{
		TreePath path = tree.getSelectionPath();
		if( path == null )
		{
			return null;
		}
		Object object = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
		// A node whose user object is not a Section counts as no selection.
		return object instanceof Section section ? section : null;
	}

	private ContractSubPanel getSelectedPanel()
	{
		Section section = getSelectedSection();
		// Returns null for a section whose panel was never built or failed to build.
		return section == null ? null : panels.get( section.getKey() );
	}

	private void sectionSelected()
	{
		Section section = getSelectedSection();
		if( section == null )
		{
			return;
		}

		// The key is written and saved on each selection, so the last section is restored in the
		// next editor.
		getSetup().getUserConfig().set( KEY_SECTION, section.getKey() );
		getSetup().saveUserConfig();

		ContractSubPanel panel = panels.get( section.getKey() );
		if( panel == null )
		{
			// A failed build is not cached. The blank card is shown, and the next selection of the
			// same section tries again.
			panel = buildPanel( section );
			if( panel == null )
			{
				cardLayout.show( cardPanel, "" );
				return;
			}
			panels.put( section.getKey(), panel );
			cardPanel.add( panel, section.getKey() );
		}

		cardLayout.show( cardPanel, section.getKey() );
		// trySetData runs on every selection, so a cached panel reloads its data each time it is
		// shown.
		panel.trySetData();
	}

	/**
	 * Создание панели раздела; контекст модуля раздела действует, пока панель создаётся.
	 */
	private ContractSubPanel buildPanel( Section section )
	{
		// Module sections use their own module name and id. Core sections use this panel's module
		// with moduleId 0. The resource bundle is always this class's bundle.
		ClientContext context = new ClientContext( section.moduleName != null ? section.moduleName : module, section.moduleId,
			getContractId(), ClientUtils.getRBName( ContractPanel_Parameters.class ) );
		// The context is pushed only while the panel is constructed and initialised. The finally
		// block pops it on success and on failure.
		ClientContext.push( context );
		try
		{
			Class<?> clazz = Class.forName( section.className );
			ContractSubPanel panel = (ContractSubPanel)clazz.getConstructor().newInstance();
			// Sub-panels use the contract editor as their parent component.
			panel.setParentComponent( editor );

			if( panel instanceof ContractSubPanel_Module modulePanel )
			{
				// Module panels receive their module name, id and client package after
				// construction.
				modulePanel.init( section.moduleName, section.moduleId, section.packageClient );
			}
			else if( BALANCE_CLASS.equals( section.className ) )
			{
				// The balance panel receives the saved mode, or "3" when none is stored. It also
				// receives this panel, so it can report mode changes through balanceModeChanged.
				Method setMode = clazz.getMethod( "setMode", String.class, ContractPanel_Parameters.class );
				setMode.invoke( panel, getSetup().getUserConfig().get( KEY_BALANCE_MODE, "3" ), this );
			}
			return panel;
		}
		catch( Throwable ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
			return null;
		}
		finally
		{
			ClientContext.pop();
		}
	}

	private void editTitle()
	{
		ContractTitleEditorDialog dialog = new ContractTitleEditorDialog( getContractId() );
		dialog.setVisible( true );
		// The header is reloaded after setVisible returns, so a changed title or comment is shown.
		tryCall( this::loadContract );
	}

	/**
	 * Раздел «Баланс» сменил режим (приход, расход, баланс...); режим восстанавливается при
	 * следующем открытии раздела.
	 */
	public void balanceModeChanged( String mode )
	{
		// Saved at once, so the next balance panel built by buildPanel starts in this mode.
		getSetup().getUserConfig().set( KEY_BALANCE_MODE, mode );
		getSetup().saveUserConfig();
	}

	/**
	 * Период действия договора.
	 */
	public Period getContractPeriod()
	{
		// A contract not yet loaded is fetched on demand. If it is still missing, the period has
		// null bounds on both sides.
		if( contract == null )
		{
			tryCall( this::loadContract );
		}
		return contract == null ? new Period( (java.util.Date)null, (java.util.Date)null ) : new Period( contract.getDateFrom(), contract.getDateTo() );
	}

	/**
	 * Договор по коду из загруженных; load - загрузить с сервера, если его ещё нет.
	 */
	public Contract getContract( int contractId, boolean load )
	{
		// Cached contracts are returned without a server call. Loading is tried only when load is
		// true and the id is positive.
		Contract result = contracts.get( contractId );
		if( result == null && load && contractId > 0 )
		{
			try
			{
				result = getContractService().contractGet( contractId );
				// A null result is not cached, so a later call asks the server again.
				if( result != null )
				{
					contracts.put( contractId, result );
				}
			}
			catch( Exception ex )
			{
				// Server errors are swallowed and give null, the same as an unknown contract.
				return null;
			}
		}
		return result;
	}

	private ContractService getContractService()
	{
		return getWebService( ContractService.class, 0 );
	}

	@Override
	public void newItem()
	{
		// newItem, editItem, deleteItem and copyItem act on the selected section's panel only, and
		// do nothing when none is built.
		ContractSubPanel panel = getSelectedPanel();
		if( panel != null )
		{
			panel.newItem();
		}
	}

	@Override
	public void editItem()
	{
		ContractSubPanel panel = getSelectedPanel();
		if( panel != null )
		{
			panel.editItem();
		}
	}

	@Override
	public void deleteItem()
	{
		ContractSubPanel panel = getSelectedPanel();
		if( panel != null )
		{
			panel.deleteItem();
		}
	}

	@Override
	public void copyItem()
	{
		ContractSubPanel panel = getSelectedPanel();
		if( panel != null )
		{
			panel.copyItem();
		}
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		ContractSubPanel panel = getSelectedPanel();
		if( panel != null )
		{
			panel.actionPerformed( e );
		}
		else
		{
			// Without a selected panel, the action falls back to the base panel's handling.
			super.actionPerformed( e );
		}
	}

	/**
	 * Изменились данные договора (модули, режим...): сведения и дерево разделов строятся заново.
	 */
	@Override
	public void onEvent( UpdateContractTreeEvent event )
	{
		// Events for other contracts, and events arriving before the first setData, are ignored.
		if( event.getContractId() != getContractId() || !loaded )
		{
			return;
		}

		// The rebuild is deferred to the Swing event thread, so the tree and cards are changed
		// there whatever thread published the event.
		SwingUtilities.invokeLater( () -> {
			Section selected = getSelectedSection();
			// The selected key is remembered before the tree is cleared, so the same section can
			// be reselected afterwards.
			String key = selected != null ? selected.getKey() : null;

			for( Component component : cardPanel.getComponents() )
			{
				// Only built sub-panels are removed, and the blank "" card stays.
				if( component instanceof ContractSubPanel )
				{
					cardPanel.remove( component );
				}
			}
			panels.clear();
			// Both caches are cleared, so every section and contract is loaded again.
			contracts.clear();

			tryCall( this::loadContract );
			buildTree();
			if( key != null )
			{
				// Reselecting the remembered key rebuilds that section's panel through
				// sectionSelected. A key that no longer exists falls back to the first section.
				selectSection( key );
			}
		} );
	}

	/**
	 * Узел дерева разделов.
	 */
	private static class Section
	{
		private final String title;
		private final String className;
		/**
		 * 0 for core sections and the "Модули" node; positive only for a module section, where it
		 * becomes part of the key.
		 */
		private int moduleId = 0;
		private String moduleName;
		private String packageClient;

		Section( String title, String className )
		{
			this.title = title;
			this.className = className;
		}

		String getKey()
		{
			// The class name alone keys a core section. Module sections add "#" and the module id.
			return moduleId > 0 ? className + "#" + moduleId : className;
		}

		@Override
		public String toString()
		{
			// JTree shows each node by its user object's toString, so this title is the row label.
			return title;
		}
	}
}
