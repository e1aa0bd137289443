/*
 * Shows the tariff plans bound to the current contract as a table, lets the user create, edit,
 * copy, change, close and delete them, and sets the contract's default tariff group. The "refresh"
 * action loads the contract, its default group and its tariff list from ContractTariffService into
 * the table model, and stores domainId and tariffGroupId for the group dialog and
 * ContractTariffDialog to read later. Editing goes through ContractTariffMaster, whose doApply
 * saves through the service, writes the saved id and period back into the IdPeriod it was given,
 * publishes a contract-tree event and runs "refresh" again. A left click on a row loads that
 * tariff's variables and counters into the tabs below the table.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.CalendarPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGTextArea;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractTariffMasterDataMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.BGUComboBoxRefresh;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Страница тарифов договора.
 */
public class ContractCommonTariff
	extends BGUPanel
{
	/**
	 * Suffix of the user-config key for the "hide closed" checkbox. It is appended to the
	 * canonical class name, so the stored key is that name followed by this suffix. The setting
	 * defaults to true when it is absent.
	 */
	private static final String TARIFF_CLOSED_HIDDEN_FILTER_KEY = ".tariff.close.hidden.filter";
	
	/**
	 * Domain of the current contract, set on each refresh and 0 when the contract is not found.
	 * The default-group dialog keeps only groups whose domain is 0 or this value.
	 */
	private int domainId = 0;
	/**
	 * Id of the contract's default tariff group, taken from the last refresh or from the group
	 * dialog. Refresh resets it to 0 before the lookup, so 0 means no group was resolved. Both the
	 * group dialog and ContractTariffDialog use it to preselect a group.
	 */
	private int tariffGroupId = 0;
	
	private JTextField tariffGroupTitle;
	private ContractCommonTariffTableModel tableModel;
	private TariffCounterPanel tariffCounterPanel;
	private TariffVariablePanel	tariffVariablePanel; 
	private JCheckBox hiddenClosed;
	
	public ContractCommonTariff()
	{
		// Only creates the components and the table model. Layout and listeners are attached later
		// in jbInit and its helpers, which rely on these fields already being set.
		this.tariffGroupTitle = new JTextField(50);
		this.tableModel = new ContractCommonTariffTableModel();
		this.tariffCounterPanel = new TariffCounterPanel();
		this.tariffVariablePanel = new TariffVariablePanel();
		this.hiddenClosed = new JCheckBox("скрывать закрытые");
	}
	
	@Override
	protected void jbInit()
		throws Exception
	{
		// Builds both halves first: the table on top and the variables/counters tabs below, with
		// 500 passed as the last argument of the split pane.
		BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(
			JSplitPane.VERTICAL_SPLIT, getTablePanel(), getTariffExtraPanel(), 500);
		
		setLayout(new GridBagLayout());
		
		// The group bar gets weighty 0 and fills only horizontally, while the split pane below
		// gets weighty 1. All extra height therefore goes to the table and the tabs.
		add(getTariffGroupPanel(),
			new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		
		add(splitPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}
	
	private JPanel getTablePanel()
	{
		BGUTable table = new BGUTable(this.tableModel);
		// Single selection means the popup menu, the edit action and the tabs all act on the one
		// row returned by the model's selected-row methods.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The context menu opens only when the right-clicked row is the row already
				// selected. Its items act on the selected row, not on the clicked one, so a right
				// click anywhere else shows nothing.
				if(getPopupMenu() != null
					&& SwingUtilities.isRightMouseButton(e)
					&& table.getSelectedRow() == table.rowAtPoint(e.getPoint())) {
					getPopupMenu().show(table, e.getX(), e.getY());
				}
				
				if(SwingUtilities.isLeftMouseButton(e)) {
					// Loads variables and counters only for a selected row with a positive id. A
					// double left click also runs this branch before the edit below.
					tableModel.optSelectedRow().map(a -> a.getId()).filter(a -> a > 0)
						.ifPresent(a -> {
							tariffVariablePanel.showTariffVariables(a);
							tariffCounterPanel.showTariffCounters(a);
						});
				}
				
				// There is no button check here, so a double click with any mouse button runs the
				// named "edit" action.
				if(e.getClickCount() == 2) {
					performAction("edit");
				}
			}
		});
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		return panel;
	}
	
	private JPanel getTariffExtraPanel()
	{
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.add(tariffVariablePanel, "Тарифные переменные");
		tabbedPane.add(tariffCounterPanel, "Тарифные счетчики");
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(tabbedPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 3, 3, 3), 0, 0));
		return panel;
	}
	
	private JPanel getTariffGroupPanel()
	{
		// Font and background are read before setEnabled(false). The background is then put back
		// and the font is made bold at the same size, so the disabled field works as a read-only
		// title for the group name.
		Font font = this.tariffGroupTitle.getFont();
		Color bgColor = this.tariffGroupTitle.getBackground();
		this.tariffGroupTitle.setEnabled(false);
		this.tariffGroupTitle.setBackground(bgColor);
		this.tariffGroupTitle.setHorizontalAlignment(SwingConstants.CENTER);
		this.tariffGroupTitle.setFont(new Font(font.getFamily(), Font.BOLD, font.getSize()));
		
		// The checkbox starts from the stored user setting and is checked when nothing is stored.
		this.hiddenClosed.setSelected(Boolean.valueOf(
			ClientSetup.getInstance().getBoolean(getClass().getCanonicalName() + TARIFF_CLOSED_HIDDEN_FILTER_KEY, true)));
		
		// Each toggle stores the new state under the same key, saves the user config at once and
		// reloads the table, because refresh passes the checkbox state to contractTariffList.
		this.hiddenClosed.addActionListener(e -> {
			var key = getClass().getCanonicalName() + TARIFF_CLOSED_HIDDEN_FILTER_KEY;
			
			ClientSetup.getInstance().getUserConfig().set(key, String.valueOf(this.hiddenClosed.isSelected()));
			ClientSetup.getInstance().saveUserConfig();
			
			performAction("refresh");
		});
		
		// The button goes through the named "editTariffGroup" action registered in initActions,
		// which builds and shows the group dialog.
		JButton button = new JButton(ClientUtils.getIcon("edit"));
		button.addActionListener(e -> {
			performAction("editTariffGroup");
		});
		
		// A single row: checkbox, label, title field and button. Only the label has weightx 1, so
		// it takes the spare width and pushes the title field and button to the right.
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(this.hiddenClosed,
				new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(new JLabel("Группа тарифов по умолчанию:"),
			new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
		panel.add(this.tariffGroupTitle,
			new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		panel.add(button,
			new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		return panel;
	}
	
	@Override
	protected void getPopupMenuItems()
	{
		// Each item acts on the table's selected row. The mouse listener shows this menu only over
		// that row.
		popupMenu.add("Скопировать тариф").addActionListener(e -> copyMenuItem(e));
		popupMenu.add("Сменить тариф").addActionListener(e -> changeMenuItem(e));
		popupMenu.add("Закрыть тариф (сегодня)").addActionListener(e -> closeMenuItem(e));
	}
	
	/**
	 * Обработчик Скопировать.
	 *
	 * @param e
	 */
	private void copyMenuItem(ActionEvent e)
	{
		// Copy flow. Open the master in COPY mode on the selected tariff. If the saved copy starts
		// later than the original, end the original the day before. Then carry over the original's
		// variables that have a value. Nothing happens when no row is selected.
		var oldContractTariff = this.tableModel.getSelectedRow();
		
		if(oldContractTariff == null)
			return;
		
		tryCall(() -> {
			var contractTariffMaster = new ContractTariffMaster(
				"Редактор тарифа",
				ContractTariffMasterDataMode.COPY,
				new IdPeriod(oldContractTariff.getId()));
			
			contractTariffMaster.open();
			// The IdPeriod now holds what ContractTariffMaster.doApply wrote back into it: the id
			// and period of the saved tariff.
			var idPeriod = contractTariffMaster.getData();
			
			if(idPeriod.getId() > 0) {
				var contractTariffService = getWebService(ContractTariffService.class, 0);
				var newPeriod = idPeriod.getPeriod();
				
				if(newPeriod != null) {
					var fromDate = newPeriod.getLocalDateFrom();
					var oldPeriod = oldContractTariff.getPeriod();
					
					// The original is closed only when the new period has a start date and the
					// original has no start or starts strictly earlier. For example, a copy
					// starting on day N sets the original's end to day N−1. A copy starting on the
					// same day as the original leaves it untouched, so the original never gets an
					// end before its start.
					if(fromDate != null
						&& (oldPeriod.getLocalDateFrom() == null || oldPeriod.getLocalDateFrom().isBefore(fromDate))) {
						// Changes the period object held by the selected row, then sends the whole
						// tariff with the new end through contractTariffUpdate.
						oldPeriod.setLocalDateTo(fromDate.minusDays(1));
						
						tryCall(() -> {
							contractTariffService.contractTariffUpdate(oldContractTariff);
							performAction("refresh");
						});
					}
				}
				
				// Variables are fetched with the original tariff's id. Only those with a non-null
				// value are re-pointed to the new id and saved, so the copy gets the values that
				// were set on the original.
				for(var contractTariffVar : contractTariffService.contractTariffVars(oldContractTariff.getId()).stream()
					.filter(a -> a.getValue() != null).toList()) {
					contractTariffVar.setContractTariffId(idPeriod.getId());
					contractTariffService.contractTariffVarUpdate(contractTariffVar);
				}
			}
		});
	}
	
	/**
	 * Обработчик Смена тарифа.
	 *
	 * @param e
	 */
	private void changeMenuItem(ActionEvent e)
	{
		// Same flow as copy but in CHANGE mode. The original is ended the day before the new
		// tariff starts, under the same start-date condition, and no variables are carried over.
		var oldContractTariff = this.tableModel.getSelectedRow();
		
		if(oldContractTariff != null) {
			tryCall(() -> {
				var contractTariffMaster = new ContractTariffMaster(
					"Редактор тарифа",
					ContractTariffMasterDataMode.CHANGE,
					new IdPeriod(oldContractTariff.getId()));
				
				contractTariffMaster.open();
				var idPeriod = contractTariffMaster.getData();
				
				if(idPeriod.getId() > 0) {
					var newPeriod = idPeriod.getPeriod();
					
					if(newPeriod != null) {
						var fromDate = newPeriod.getLocalDateFrom();
						var oldPeriod = oldContractTariff.getPeriod();
						
						if(fromDate != null
							&& (oldPeriod.getLocalDateFrom() == null || oldPeriod.getLocalDateFrom().isBefore(fromDate))) {
							oldPeriod.setLocalDateTo(fromDate.minusDays(1));
							
							tryCall(() -> {
								var contractTariffService = getContext().getWebService(ContractTariffService.class);
								contractTariffService.contractTariffUpdate(oldContractTariff);
								performAction("refresh");
							});
						}
					}
				}
			});
		}
	}
	
	/**
	 * Обработчик Закрыть тариф.
	 *
	 * @param e
	 */
	private void closeMenuItem(ActionEvent e)
	{
		var contractTariff = this.tableModel.getSelectedRow();
		
		if(contractTariff != null) {
			// A row without a period is left as it is and nothing is saved.
			var period = contractTariff.getPeriod();
			
			if(period != null) {
				LocalDate now = LocalDate.now();
				
				// compareTo >= 1 is true only when the start is after today, and that case is
				// refused. A tariff that starts today can be closed; it then runs from today to
				// today, which is one day.
				if(period.getLocalDateFrom() != null && period.getLocalDateFrom().compareTo(now) >= 1) {
					ClientUtils.showErrorMessageDialog("Окончание тарифа раньше начала!");
					return;
				}
				
				// The end is set to today whatever it was before, whether that was earlier, later
				// or empty.
				period.setLocalDateTo(now);
				
				tryCall(() -> {
					var contractTariffService = getContext().getWebService(ContractTariffService.class);
					contractTariffService.contractTariffUpdate(contractTariff);
					performAction("refresh");
				});
			}
		}
	}
	
	/**
	 * The actions registered here are what performAction("refresh"), ("edit") and
	 * ("editTariffGroup") run elsewhere in this class.
	 */
	@Override
	/* Список активных кнопок */
	protected void initActions()
	{
		/* Кнопка обновления - выводит список тарифов */
		new BGActionRefresh(this, e -> {
			// Refresh reloads in this order: the contract's domain, the default group's title and
			// id, and then the tariff list, filtered by the hide-closed checkbox.
			var contractId = getContext().getContractId();
			var contract = getContext().getWebService(ContractService.class).contractGet(contractId);
			
			this.domainId = contract != null ? contract.getDomainId() : 0;
			// The id and title are reset before the lookup. A contract with no group, or with a
			// group missing from the directory, then shows id 0 and "<не установлена>" instead of
			// values left from the previous refresh.
			this.tariffGroupId = 0;
			
			var title = "<не установлена>";
			
			var contractTariffGroup = getContext().getWebService(ContractTariffService.class)
				.contractTariffGroupGet(contractId);
			
			if(contractTariffGroup != null) {
				var tariffGroup = getDirectory(TariffGroup.class).getDirectoryItem(contractTariffGroup.getTariffGroupId());
				
				if(tariffGroup != null) {
					title = tariffGroup.getTitle();
					this.tariffGroupId = contractTariffGroup.getTariffGroupId();
				}
			}
			
			this.tariffGroupTitle.setText(title);
			
			this.tableModel.setData(getContext().getWebService(ContractTariffService.class)
				.contractTariffList(contractId, this.hiddenClosed.isSelected(), 0, 0));
		}).setIcon(ClientUtils.getIcon("refresh"));
		
		/* Кнопка 'Новый тариф' */
		new BGActionNew(this, e -> {
			// Id 0 is sent to the service as the contract tariff id in NEW mode. The returned
			// IdPeriod is not read here, because the master's doApply refreshes the table itself
			// on save.
			new ContractTariffMaster(
				"Новый тариф",
				ContractTariffMasterDataMode.NEW,
				new IdPeriod(0)).open();
		});
		
		/* Кнопка 'Редактирование выбранного тарифа' */
		new BGActionEdit(this, e -> {
			// Edit opens the master on the selected row's id. With no selection it shows an error
			// and no dialog opens.
			this.tableModel.optSelectedRow().ifPresentOrElse(
				a -> new ContractTariffMaster(
					"Редактор тарифа",
					ContractTariffMasterDataMode.EDIT,
					new IdPeriod(a.getId())).open(),
				() -> ClientUtils.showErrorMessageDialog("Выберите тариф для редактирования"));
		});
		
		/* Кнопка 'Удаление выбранного тарифа' */
		new BGActionDelete(this, e -> {
			var contractTariff = this.tableModel.getSelectedRow();
			
			if(contractTariff != null) {
				if(ClientUtils.confirm("Удалить тариф?", "Удаление")) {
					// After the delete, the variable panel is cleared and filtered again so it no
					// longer lists the deleted tariff's variables. The contract tree is then told
					// to update.
					tryCall(() -> {
						var contractTariffService = getContext().getWebService(ContractTariffService.class);
						contractTariffService.contractTariffDelete(contractTariff.getId());
						this.tariffVariablePanel.clearContractTariffVars();
						this.tariffVariablePanel.doFilterTariffVariables();
						// обновим тариф на дереве договоров
						EventBus.publish(new UpdateContractTreeEvent(0, getContext().getContractId()));
					});
				}
				// This runs outside tryCall and outside the confirmation check, so the table
				// reloads even when the user declines the prompt.
				performAction("refresh");
			}
		});
		
		/* Действие для редактирования группы тарифов */
		new BGDefaultAction(this, "editTariffGroup", "Редактировать группу тарифов", e -> {
			var dialog = getContractTariffGroupDialog();
			dialog.setVisible(true);
		});
	}
	
	private JDialog getContractTariffGroupDialog()
	{
		// A new list and dialog are built each time the action runs, so the group list always
		// reflects the service at that moment.
		var tariffGroups = new BGUList<IdTitle>();
		tariffGroups.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		tryCall(() -> {
			var listData = new ArrayList<IdTitle>();
			
			// Group -1 is dropped; the table model labels -1 as "<по умолчанию>". Only groups with
			// domain 0 or the contract's domain from the last refresh are kept.
			getWebService(ContractTariffService.class, 0)
				.contractTariffGroupList(getContext().getContractId()).stream()
				.filter(t -> t.getId() != -1)
				.filter(t -> t.getDomainId() == 0 || t.getDomainId() == domainId)
				.forEach(g -> listData.add(g.toIdTitle()));
			
			tariffGroups.setData(listData);
			
			// Preselects the current default group. If tariffGroupId is 0 or is not in the
			// filtered list, nothing is selected.
			for(var idTitle : listData) {
				if(idTitle.getId() == this.tariffGroupId) {
					tariffGroups.setSelectedValue(idTitle, true);
					break;
				}
			}
		});
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(BGSwingUtilites.wrapScrollPane(tariffGroups, 500, 250),
			new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH,
				new Insets(3, 0, 0, 0), 0, 0));
		
		BGOptionPane optionPane = new BGOptionPane(panel, "Выбор группы тарифов по умолчанию");
		JDialog dialog = optionPane.getDialog();
		
		// The option pane's first button acts as "set". It refuses an empty selection. It updates
		// the cached id and title, and hides and disposes the dialog, only after
		// contractTariffGroupSet returns, so no refresh is needed.
		JButton btnSet = (JButton)optionPane.getOptions()[0];
		btnSet.addActionListener(e -> {
			var idTitle = tariffGroups.getSelectedValue();
			
			if(idTitle == null) {
				ClientUtils.showErrorMessageDialog("Выберите \"Группу тарифов\"!");
				return;
			}
			
			tryCall(() -> {
				getContext().getWebService(ContractTariffService.class)
					.contractTariffGroupSet(getContext().getContractId(), idTitle.getId());
				this.tariffGroupId = idTitle.getId();
				this.tariffGroupTitle.setText(idTitle.getTitle());
				
				dialog.setVisible(false);
				dialog.dispose();
			});
		});
		
		return dialog;
	}
	
	/**
	 * Редактор тарифа.
	 */
	public class ContractTariffMaster
		extends BGEditorDialog<IdPeriod>
	{
		/**
		 * Model supplied by the server: the tariff list, the tariff being edited, the allowed
		 * groups and which fields may be edited. Every setData call replaces it.
		 */
		private ContractTariffMasterData masterData = null;
		/**
		 * Sent with each master-data request. This one dialog class serves NEW, EDIT, COPY and
		 * CHANGE.
		 */
		private ContractTariffMasterDataMode masterDataMode;
		
		private BGUList<IdTitle> tariffPlans;
		private BGTextArea tariffComment;
		private BGUComboBoxRefresh<KeyValue> tariffFilter;
		private ContractTariffMasterTableModel tableModel;
		
		/**
		 * Rows of the parameter table. The table model and the mouse handler tell them apart by
		 * reference, not by key.
		 */
		private RowData
			tariffGroup, tariffPeriodFrom, tariffPeriodTo, tariffPosition;
		
		/**
		 * Редактор тарифа.
		 *
		 * @param title
		 * @param masterDataMode
		 * @param data
		 */
		public ContractTariffMaster(String title, ContractTariffMasterDataMode masterDataMode, IdPeriod data)
		{
			super(title, data);
			this.tariffPlans = new BGUList<IdTitle>();
			this.tariffComment = new BGTextArea(2, 20);
			this.tariffFilter = new BGUComboBoxRefresh<KeyValue>();
			this.tableModel = new ContractTariffMasterTableModel();
			// Each RowData holds null until setData copies the values from masterData.
			this.tariffGroup = new RowData("tariff.group", "Группа тарифов");
			this.tariffPeriodFrom = new RowData("tariff.period.from", "Период (с)");
			this.tariffPeriodTo = new RowData("tariff.period.to", "Период (по)");
			this.tariffPosition = new RowData("tariff.position", "Позиция");
			
			this.masterDataMode = masterDataMode;
		}
		
		@Override
		public void doDialogPanel()
		{
			BGUTable table = new BGUTable(this.tableModel);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A double left click opens the editor that matches the selected row: a
					// calendar for the two dates, a group list, or digit buttons for the position.
					if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
						var rowData = tableModel.getSelectedRow();
						
						if(rowData != null) {
							if(rowData == tariffPeriodFrom || rowData == tariffPeriodTo) {
								showDatePopup(table, rowData, e.getX(), e.getY());
							}
							else if(rowData == tariffGroup) {
								showListPopup(table, rowData, e.getX(), e.getY());
							}
							else if(rowData == tariffPosition) {
								showPositionPopup(table, rowData, e.getX(), e.getY());
							}
						}
					}
				}
			});
			
			// getLabelFilterPanel fills the filter combo and selects its first entry. This happens
			// before setData at the end reads the filter key, so the first load already uses a
			// filter.
			this.panel.add(getLabelFilterPanel(),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			
			// The tariff list gets weighty 1 and takes the spare height, while the parameter table
			// and the comment keep their preferred height.
			this.panel.add(BGSwingUtilites.wrapScrollPane(this.tariffPlans, 700, 200),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 1.0, GridBagConstraints.EAST,
					GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
			
			this.panel.add(BGSwingUtilites.wrapScrollPane(table, 700, 100),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
			
			this.panel.add(new JLabel("Комментарий:"),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
			
			this.panel.add(new JScrollPane(this.tariffComment),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
			
			setData();
		}
		
		/**
		 * Заполнение данных.
		 */
		private void setData()
		{
			tryCall(() -> {
				// The request carries the contract, the mode, the selected filter key (null when
				// the combo has no selection) and the IdPeriod id. That id is 0 for a new tariff
				// and the source tariff's id otherwise.
				var param = new ContractTariffMasterDataParam()
					.setContractId(ContractCommonTariff.this.getContext().getContractId())
					.setMode(this.masterDataMode)
					.setFilterKey(Optional.ofNullable(this.tariffFilter.getSelectedItem()).map(a -> a.getKey()).orElse(null))
					.setContractTariffId(this.data.getId());
				
				this.masterData = ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class)
					.contractTariffMasterDataGet(param);
			});
			
			// These lines run after tryCall and read the masterData assigned inside it: the edited
			// tariff's plan, group, period, position and comment.
			this.tariffPlans.setData(this.masterData.getTariffs());
			this.tariffPlans.setSelectedId(this.masterData.getContractTariff().getTariffPlanId(), true);
			
			this.tariffGroup.setValue(this.masterData.getContractTariff().getTariffGroupId());
			this.tariffPeriodFrom.setValue(this.masterData.getContractTariff().getPeriod().getDateFrom());
			this.tariffPeriodTo.setValue(this.masterData.getContractTariff().getPeriod().getDateTo());
			this.tariffPosition.setValue(this.masterData.getContractTariff().getPosition());
			
			this.tariffComment.setText(this.masterData.getContractTariff().getComment());
			this.tariffComment.setEditable(this.masterData.isEditComment());
			
			// Only rows the server marks as editable appear, in the fixed order group, from, to,
			// position. Hidden rows keep their values, and doApply sends those values back
			// unchanged.
			List<RowData> rowDatas = new ArrayList<>();
			
			if(this.masterData.isEditGroup()) {
				rowDatas.add(this.tariffGroup);
			}
			if(this.masterData.isEditPeriodFrom()) {
				rowDatas.add(this.tariffPeriodFrom);
			}
			if(this.masterData.isEditPeriodTo()) {
				rowDatas.add(this.tariffPeriodTo);
			}
			if(this.masterData.isEditPosition()) {
				rowDatas.add(this.tariffPosition);
			}
			
			this.tableModel.setData(rowDatas);
		}
		
		/**
		 * Панель с фильтром тарифов.
		 * 
		 * @return
		 */
		private JPanel getLabelFilterPanel()
		{
			// The combo's items come from contractTariffMasterFilters(null) on each refresh. Index
			// 0 is chosen before the handler below is attached, so that first selection does not
			// run setData.
			this.tariffFilter.setSupplier(
				() -> ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class)
					.contractTariffMasterFilters(null));
			this.tariffFilter.refresh();
			this.tariffFilter.setSelectedIndex(0);
			
			// Each filter change reloads the master data. That replaces the tariff list and resets
			// every row and the comment from the server.
			BGSwingUtilites.<ArrayList<KeyValue>, KeyValue>comboBoxSelectKeyValue(this.tariffFilter, e -> {
				setData();
			});
			
			JPanel panel = new JPanel(new GridBagLayout());
			panel.add(new JLabel("Тарифы:"),
				new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Фильтр:"),
				new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(this.tariffFilter,
				new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			return panel;
		}
		
		/**
		 * Диалог выбора даты.
		 *
		 * @param table
		 * @param x
		 * @param y
		 */
		private void showDatePopup(BGUTable table, RowData rowData, int x, int y)
		{
			// The popup is built anew for each double click and positioned at the click point
			// inside the table.
			var popup = new JPopupMenu();
			var calendarPanel = new CalendarPanel();
			calendarPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			// The calendar starts at the row's current value. The cast requires that value to be a
			// Date or null.
			calendarPanel.setCalendar(TimeUtils.convertDateToCalendar((Date)rowData.getValue()));
			calendarPanel.addPropertyChangeListener($event -> {
				String propertyName = $event.getPropertyName();
				
				// Only the "updateCalendar" property change commits. The chosen time becomes the
				// row value, or null when the panel has no calendar, and the popup closes. Other
				// property changes are ignored.
				if("updateCalendar".equals(propertyName)) {
					rowData.setValue(Optional.ofNullable(calendarPanel.getCalendar()).map(a -> a.getTime()).orElse(null));
					popup.setVisible(false);
				}
			});
			
			popup.add(calendarPanel);
			popup.show(table, x, y);
		}
		
		/**
		 * Диалог выбора значения из справочника.
		 *
		 * @param table
		 * @param x
		 * @param y
		 */
		private void showListPopup(BGUTable table, RowData rowData, int x, int y)
		{
			var popup = new JPopupMenu();
			var list = new BGUList<IdTitle>();
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			// The choices are the groups in the current masterData, so they follow the last filter
			// reload.
			list.setData(this.masterData.getTariffGroups());
			
			BGButton buttonOk = new BGButton("Применить");
			buttonOk.addActionListener(e -> {
				// Apply stores the selected group's id only when something is selected. The popup
				// closes either way, so with no selection the old value stays.
				list.optSelectedValue().ifPresent(a -> rowData.setValue(a.getId()));
				
				popup.setVisible(false);
			});
			
			BGButton buttonCancel = new BGButton("Отмена");
			buttonCancel.addActionListener(e -> {
				popup.setVisible(false);
			});
			
			JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			buttonPanel.add(buttonOk);
			buttonPanel.add(buttonCancel);
			
			var scrollPane = BGSwingUtilites.wrapScrollPane(list, 500, 200);
			scrollPane.setBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(5, 5, 5, 5),
					scrollPane.getBorder()));
			
			var panel = new JPanel(new BorderLayout());
			panel.add(scrollPane, BorderLayout.CENTER);
			panel.add(buttonPanel, BorderLayout.SOUTH);
			
			popup.add(panel);
			popup.show(table, x, y);
		}
		
		/**
		 * Диалог выбора позиции через нажатие цифровых кнопок 0-9.
		 *
		 * @param table
		 * @param rowData
		 * @param x
		 * @param y
		 */
		private void showPositionPopup(BGUTable table, RowData rowData, int x, int y)
		{
			// Position is picked from buttons rather than typed, so it can only take the ten
			// values the loop below creates.
			var popup = new JPopupMenu();
			
			JPanel buttonPanel = new JPanel(new FlowLayout());
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
			BGButton buttonCancel = new BGButton("Отмена");
			buttonCancel.addActionListener(e -> {
				popup.setVisible(false);
			});
			
			// One shared listener parses the pressed button's action command into the row value.
			// For example, the button labelled 7 carries the command "7", which is parsed and
			// stored.
			ActionListener listener = e -> {
				rowData.setValue(Utils.parseInt(e.getActionCommand()));
				popup.setVisible(false);
			};
			
			for(var i = 0; i < 10; i++) {
				BGButton button = new BGButton(String.valueOf(i));
				button.setActionCommand(String.valueOf(i));
				button.addActionListener(listener);
				buttonPanel.add(button);
			}
			
			buttonPanel.add(buttonCancel);
			
			var panel = new JPanel(new BorderLayout());
			panel.add(buttonPanel, BorderLayout.SOUTH);
			
			popup.add(panel);
			popup.show(table, x, y);
		}
		
		@Override
		public boolean doApply()
			throws Exception
		{
			// Saving requires a selected plan. The other values come from the RowData objects,
			// whether or not their rows were shown.
			var tariff = this.tariffPlans.getSelectedValue();
			
			if(tariff == null) {
				ClientUtils.showErrorMessageDialog("Выберите тариф!");
				return false;
			}
			
			// The int casts unbox the row values, so the group and position rows must hold
			// non-null Integers here. setData and the popups fill them.
			var contractTariff = this.masterData.getContractTariff()
				.setTariffPlanId(tariff.getId())
				.setTariffGroupId((int)this.tariffGroup.getValue())
				.setPeriod(new Period((Date)this.tariffPeriodFrom.getValue(), (Date)this.tariffPeriodTo.getValue()))
				.setPosition((int)this.tariffPosition.getValue())
				.setComment(this.tariffComment.getText());
			
			// The id returned by contractTariffUpdate is stored on the tariff and then copied into
			// the IdPeriod.
			contractTariff.setId(
				ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class)
					.contractTariffUpdate(contractTariff));
			
			// Writing the id and period into the IdPeriod is how copyMenuItem and changeMenuItem
			// learn the saved tariff's id and start date after open returns.
			this.data.setId(contractTariff.getId());
			this.data.setPeriod(contractTariff.getPeriod());
			
			// The tree event and the outer refresh bring the contract tree and the tariff table in
			// line with the save. Returning true reports success to the dialog base class.
			EventBus.publish(new UpdateContractTreeEvent(0, ContractCommonTariff.this.getContext().getContractId()));
			ContractCommonTariff.this.performAction("refresh");
			
			return true;
		}
		
		/**
		 * Модель данных для таблицы редактора тарифа.
		 */
		class ContractTariffMasterTableModel
			extends BGTableModel<RowData>
		{
			public ContractTariffMasterTableModel()
			{
				super(ContractTariffMasterTableModel.class.getName());
			}
			
			@Override
			protected void initColumns()
			{
				// Two columns: a fixed 150-pixel parameter title and a value column that takes the
				// rest.
				addColumn("Параметр", 150, 150, 150, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
				addColumn("Значение", -1, -1, -1, "value", false, HorizontalAlignmentTableCellRenderer.LEFT());
			}
			
			@Override
			public Object getValue(RowData val, int column)
				throws Exception
			{
				String identifier = this.getIdentifier(column);
				
				// Only the value column is special-cased. Dates are formatted as dd.MM.yyyy, and a
				// group id becomes its title from masterData; for example, id 7 missing from the
				// list shows "??? [#7]". Position and the title column fall through to the base
				// model.
				if("value".equals(identifier)) {
					if(val == tariffPeriodFrom || val == tariffPeriodTo) {
						return TimeUtils.format((Date)val.getValue(), "dd.MM.yyyy");
					}
					else if(val == tariffGroup) {
						return masterData.getTariffGroups().stream()
							.filter(a -> a.getId() == (int)tariffGroup.getValue())
							.findFirst()
							.map(a -> a.getTitle())
							.orElse("??? [#" + (int)tariffGroup.getValue() + "]");
					}
				}
				
				return super.getValue(val, column);
			}
		}
		
		/**
		 * Класс для данных строки таблицы модели ContractTariffMasterTableModel.
		 */
		public class RowData
		{
			/**
			 * Key, value and title of one row. Only value changes after construction, through
			 * setData and the popups.
			 */
			private String key = null;
			private Object value = null;
			private String title = null;
			
			/**
			 * Класс для данных строки таблицы ContractTariffMasterTableModel.
			 * 
			 * @param key
			 * @param title
			 */
			public RowData(String key, String title)
			{
				this.key = key;
				this.title = title;
			}
			
			public Object getValue() {
				return value;
			}
			
			public void setValue(Object value) {
				this.value = value;
			}
			
			public String getKey() {
				return key;
			}
			
			public String getTitle() {
				return title;
			}
		}
	}
	
	/**
	 * Диалог для работы с тарифами
	 */
	public class ContractTariffDialog
		extends BGEditorDialog<ContractTariff>
	{
		private BGTextArea
			tariffComment;
		/**
		 * Position is typed as free text and is parsed back to an int in doApply.
		 */
		private JTextField
			tariffPosition;
		private JCheckBox
			showUsed,
			contractFilter;
		/**
		 * filterModules and filterTariffGroup narrow what tariffPlans shows. The tariffGroup combo
		 * holds the group stored on the tariff itself.
		 */
		private BGUList<IdTitle>
			filterModules,
			filterTariffGroup,
			tariffPlans;
		private BGUComboBox<IdTitle>
			tariffGroup;
		private BGControlPanelPeriodNoB
			periodPanel;
		
		/**
		 * Диалог для работы с тарифами
		 */
		public ContractTariffDialog(String title, ContractTariff data)
		{
			super(title, data);
			
			this.tariffComment = new BGTextArea(7, 20);
			this.tariffPosition = new JTextField(10);
			this.showUsed = new JCheckBox("только используемые");
			this.contractFilter = new JCheckBox("фильтр по договору");
			this.filterModules = new BGUList<IdTitle>();
			this.filterTariffGroup = new BGUList<IdTitle>();
			this.tariffPlans = new BGUList<IdTitle>();
			this.tariffGroup = new BGUComboBox<IdTitle>();
			this.periodPanel = new BGControlPanelPeriodNoB();
		}
		
		@Override
		public void doDialogPanel()
		{
			/* Параметры тарифа */
			int gridy = 0;
			// Each add consumes gridy++, so the parameter panel stacks position, period and
			// comment in one column. Only the comment grows vertically.
			JPanel tariffParamPanel = new JPanel(new GridBagLayout());
			tariffParamPanel.add(new JLabel("Позиция:"),
				new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			tariffParamPanel.add(this.tariffPosition,
				new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
			tariffParamPanel.add(new JLabel("Период:"), new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
			tariffParamPanel.add(this.periodPanel,
				new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
			tariffParamPanel.add(new JLabel("Комментарий:"),
				new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
			tariffParamPanel.add(new JScrollPane(this.tariffComment),
				new GridBagConstraints(0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
			
			int gridx = 0;
			JPanel tariffPanel = new JPanel(new GridBagLayout());
			// Three columns from left to right: the filters, the tariff list with the group combo,
			// and the parameters.
			tariffPanel.add(getTariffFilterPanel(),
				new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
			tariffPanel.add(getTariffListPanel(),
				new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 1.0, GridBagConstraints.EAST,
					GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
			tariffPanel.add(tariffParamPanel,
				new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 1.0, GridBagConstraints.EAST,
					GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
			
			this.panel.add(tariffPanel,
				new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
			
			// Loads the tariff's own values. getTariffListPanel, called above, has already filled
			// the group combo that the loop below searches.
			this.tariffPosition.setHorizontalAlignment(SwingConstants.CENTER);
			this.tariffPosition.setText(String.valueOf(this.data.getPosition()));
			this.periodPanel.setPeriod(this.data.getPeriod());
			this.tariffComment.setText(this.data.getComment());
			
			// Linear search by id. If the tariff's group id is not in the combo, the combo keeps
			// its default selection.
			for(int i = 0; i < tariffGroup.getItemCount(); i++) {
				if(this.tariffGroup.getItemAt(i).getId() == this.data.getTariffGroupId()) {
					this.tariffGroup.setSelectedIndex(i);
					break;
				}
			}
			
			// First fill of the plan list, run after every filter control exists, with the
			// tariff's current plan preselected.
			setTariffList(this.data.getTariffPlanId(), this.showUsed, this.contractFilter);
		}
		
		private JPanel getTariffFilterPanel()
		{
			this.tariffPlans.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Both checkboxes are checked before the listener is attached, so this does not reload
			// the list. After that, every toggle reloads it with the current filters.
			this.contractFilter.setSelected(true);
			this.showUsed.setSelected(true);
			
			ItemListener changeListener = $event -> {
				setTariffList(this.data.getTariffPlanId(), this.showUsed, this.contractFilter);
			};
			this.showUsed.addItemListener(changeListener);
			this.contractFilter.addItemListener(changeListener);
			
			/* Вкладки для выбора фильтра тарифов */
			JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.add(getFilterByGroup(), "по группе тарифов");
			tabbedPane.add(getFilterByModule(), "по модулю");
			
			/* Панель */
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(new BGTitleBorder("Фильтр тарифов"));
			panel.add(tabbedPane,
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
			panel.add(showUsed, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(contractFilter, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			return panel;
		}
		
		private JPanel getFilterByModule()
		{
			var listData = new ArrayList<IdTitle>();
			// The -1 "any module" entry comes first and is selected. It matches the -1 that
			// setTariffList uses when no module is selected.
			listData.add(new IdTitle(-1, "Любой модуль"));
			
			tryCall(() -> {
				var contractTariffService = ContractCommonTariff.this.getWebService(ContractTariffService.class, 0);
				listData.addAll(contractTariffService.contractTariffModuleList(this.data.getContractId()));
				filterModules.setData(listData);
			});
			
			this.filterModules.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Index 0 is selected before the selection listener is added, so it does not trigger a
			// reload.
			this.filterModules.setSelectedIndex(0);
			this.filterModules.addListSelectionListener(
				e -> setTariffList(this.data.getTariffPlanId(), this.showUsed, this.contractFilter));
			
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
			panel.add(BGSwingUtilites.wrapScrollPane(this.filterModules, 270, 150),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
			return panel;
		}
		
		private JPanel getFilterByGroup()
		{
			// Reloads only on events marked as adjusting, which a mouse selection produces.
			// Programmatic selections, such as setListSelection in getTariffListPanel, normally
			// arrive as non-adjusting events and do not reload.
			this.filterTariffGroup.addListSelectionListener(e -> {
				if(e.getValueIsAdjusting())
					setTariffList(this.data.getTariffPlanId(), this.showUsed, this.contractFilter);
			});
			
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
			panel.add(BGSwingUtilites.wrapScrollPane(this.filterTariffGroup, 270, 150),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
			return panel;
		}
		
		private JPanel getTariffListPanel()
		{
			tryCall(() -> {
				// The combo gets every group the service returns. The filter list keeps only ids
				// above 0 and puts "<все тарифы>" with id 0 first. For example, groups -1, 3 and 5
				// give the combo -1, 3, 5 and the filter 0, 3, 5.
				var tariffGroups = new ArrayList<IdTitle>();
				var service = ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class);
				tariffGroups.addAll(
					service.contractTariffGroupList(this.data.getContractId()).stream()
						.map(g -> new IdTitle(g.getId(), g.getTitle())).toList());
				this.tariffGroup.setData(tariffGroups);
				tariffGroups = new ArrayList<IdTitle>(tariffGroups.stream().filter(a -> a.getId() > 0).toList());
				tariffGroups.add(0, new IdTitle(0, "<все тарифы>"));
				this.filterTariffGroup.setData(tariffGroups);
				
				if(!this.filterTariffGroup.getModel().isEmpty()) {
					// Preselects the outer tariffGroupId from the last refresh in the filter list.
					ClientUtils.setListSelection(filterTariffGroup, tariffGroupId, -1);
				}
			});
			
			JPanel panel = new JPanel(new GridBagLayout());
			panel.add(new JLabel("Тарифы:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(BGSwingUtilites.wrapScrollPane(this.tariffPlans, 500, 300),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 1.0, GridBagConstraints.EAST,
					GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Группа тарифов:"),
				new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
			panel.add(this.tariffGroup, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
			return panel;
		}
		
		
		/**
		 * Заполнение списка тарифов согласно фильтрам.
		 * 
		 * @param tariffPlanId тарифный план для выделения.
		 */
		private void setTariffList(int tariffPlanId, JCheckBox showUsed, JCheckBox useFilter)
		{
			tryCall(() -> {
				// Filters with no selection become values passed to contractTariffListByParam: -1
				// for the module, as with the "any module" entry, and -2 for the group.
				var moduleId = Optional.ofNullable(this.filterModules.getSelectedValue()).map(a -> a.getId()).orElse(-1);
				var tariffGroupId = this.filterTariffGroup.optSelectedValue().map(a -> a.getId()).orElse(-2);
				
				var items = ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class)
					.contractTariffListByParam(ContractCommonTariff.this.getContext().getContractId(), tariffPlanId, moduleId,
						showUsed.isSelected(), useFilter.isSelected(), tariffGroupId);
				
				this.tariffPlans.setData(items);
				
				// Reselects the given plan if it is still in the filtered result; otherwise
				// nothing is selected.
				for(var item : items) {
					if(item.getId() == tariffPlanId) {
						this.tariffPlans.setSelectedValue(item, true);
						break;
					}
				}
			});
		}
		
		@Override
		public boolean doApply()
			throws Exception
		{
			var tariff = this.tariffPlans.getSelectedValue();
			
			if(tariff == null) {
				ClientUtils.showErrorMessageDialog("Выберите тариф!");
				return false;
			}
			
			// Copies every field into the edited ContractTariff before saving, which requires a
			// selected item in the group combo. The returned id is stored on the tariff, followed
			// by the tree event and table refresh, as in ContractTariffMaster.
			return tryCallBoolean(() -> {
				this.data.setTariffPlanId(tariff.getId());
				this.data.setTariffGroupId(this.tariffGroup.getSelectedItem().getId());
				this.data.setPosition(Utils.parseInt(this.tariffPosition.getText(), 0));
				this.data.setPeriod(this.periodPanel.getPeriod());
				this.data.setComment(this.tariffComment.getText());
				
				this.data.setId(ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class)
					.contractTariffUpdate(this.data));
				
				EventBus.publish(new UpdateContractTreeEvent(0, ContractCommonTariff.this.getContext().getContractId()));
				ContractCommonTariff.this.performAction("refresh");
			});
		}
	}
	
	/**
	 * Модель данных для таблицы.
	 */
	class ContractCommonTariffTableModel extends BGTableModel<ContractTariff>
	{
		/**
		 * Both directories are loaded once, in the constructor. getValue uses them to turn plan
		 * and group ids into titles.
		 */
		private Directory<TariffGroup> tariffGroupDirectory = null;
		private Directory<TariffPlan> tariffPlanDirectory = null;
		
		public ContractCommonTariffTableModel()
		{
			super(ContractCommonTariff.class.getName());
			
			tryCall(() -> {
				tariffPlanDirectory = getDirectory(TariffPlan.class, 0);
				tariffGroupDirectory = getDirectory(TariffGroup.class, 0);
			});
		}
		
		@Override
		protected void initColumns()
		{
			// The "title" and "tariffGroupId" columns are rendered by getValue below; the other
			// columns go through the base model.
			this.addColumnId();
			addColumn("ТП#ID", 0, 50, 50, "tariffPlanId", true, DecimalTableCellRenderer.INTEGER());
			addColumn("Поз.", 50, 50, 50, "position", true, DecimalTableCellRenderer.INTEGER());
			addColumn("Наименование", 100, 250, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Группа тарифов", 100, 150, -1, "tariffGroupId", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Период действия", 180, 180, 180, "period", true, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Комментарий", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}
		
		@Override
		public Object getValue(ContractTariff contractTariff, int column) throws Exception
		{
			var identifier = getIdentifier(column);
			
			if("title".equals(identifier)) {
				// A plan id missing from the directory shows "<ТАРИФ НЕ НАЙДЕН>" instead of a
				// title.
				TariffPlan tariffPlan = this.tariffPlanDirectory.getDirectoryItem(contractTariff.getTariffPlanId());
				return tariffPlan != null ? tariffPlan.getTitle() : "<ТАРИФ НЕ НАЙДЕН>";
			}
			else if("tariffGroupId".equals(identifier)) {
				var tariffGroupId = contractTariff.getTariffGroupId();
				
				// Ids -1 and 0 have fixed labels. Any other id shows the directory title, or "#"
				// plus the id when it is not found; for example, an unknown 12 shows "#12".
				switch(tariffGroupId) {
					case -1: {
						return "<по умолчанию>";
					}
					case 0: {
						return "<не установлена>";
					}
					default: {
						var tariffGroup = this.tariffGroupDirectory.getDirectoryItem(tariffGroupId);
						return tariffGroup == null ? "#" + tariffGroupId : tariffGroup.getTitle();
					}
				}
			}
			
			return super.getValue(contractTariff, column);
		}
	}
	
	/**
	 * Carries a tariff id into ContractTariffMaster and the saved id and period back out. The
	 * period stays null until doApply sets it, and copy and change check for that null before
	 * closing the original.
	 */
	private static class IdPeriod {
		private int id;
		private Period period;
		
		IdPeriod(int id) {
			this.id = id;
		}
		
		public int getId() {
			return id;
		}
		
		public Period getPeriod() {
			return period;
		}
		
		public void setId(int id) {
			this.id = id;
		}
		
		public void setPeriod(Period period) {
			this.period = period;
		}
	}
}
