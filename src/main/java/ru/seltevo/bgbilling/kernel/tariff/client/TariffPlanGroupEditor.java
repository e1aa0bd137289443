/*
 * Shows tariff groups from TariffService in a filterable table on the left, and on the right a
 * card panel that switches between a "select a group" prompt and an editor form. Opening a group
 * (new, or chosen by id) loads it into the form. Its tariff rows are then changed only in the
 * local table model through the toolbar and the nested TariffGroupTariffEditor dialog, and the
 * whole group is sent to tariffGroupUpdate when OK is pressed. The field tariffGroupId carries the
 * group being edited from editTariffGroup to exitGroupEditor. The group table is disabled while
 * the form is open, and newItem, editItem and deleteItem do nothing until save or cancel
 * re-enables it.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.ComboBoxItem;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGIntTextField;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGLabeledControl;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

public class TariffPlanGroupEditor
    extends BGTabPanel
{
	/**
	 * Identifier passed to the tab base class together with the visible title.
	 */
	public final static String TAB_ID = "tariffPlanGroupEditor";
	/**
	 * Id of the group open in the form; values below 1 mean a new group, and exitGroupEditor sends
	 * this value as the group id on save.
	 */
	private int tariffGroupId = -1;
	/**
	 * Holds the service port returned by getTariffService.
	 */
	private TariffService tariffService = null;

	private JTextField titleSearch = new JTextField(40);
	private BGTextField tariffGroupTitle = new BGTextField();
	private CardLayout cardLayout = new CardLayout();
	private TariffGroupTableModel tariffGroupTableModel = new TariffGroupTableModel();
	private TariffGroupTariffTableModel tariffPlansTableModel = new TariffGroupTariffTableModel();
	private BGUTable tariffPlansTable;
	private BGUTable tariffGroupTable;
	private JComboBox<ComboBoxItem> transferMode;
	private BGUComboBox<ComboBoxItem> domain = new BGUComboBox();
	private BGIntTextField tariffGroupPosition = new BGIntTextField();
	private BGIntTextField tariffGroupDaysForward = new BGIntTextField();
	private JPanel rightPanel = new JPanel();
	/**
	 * Unfiltered list from the last setData; doFilterTariffGroup always filters this local list,
	 * so typing in the filter makes no server call.
	 */
	private List<TariffGroup> tariffGroups = new ArrayList<>();

	public TariffPlanGroupEditor()
	{
		super(TAB_ID, "Редактор групп тарифов");
		this.module = "tariff";
		// Components are built before data is loaded; the "info" card is shown last because
		// CardLayout starts on the first card added, which is the empty editor.
		tryCall(this::jbInit);
		trySetData();
		cardLayout.show(rightPanel, "info");
	}

	private void jbInit() throws Exception
	{
		// The key of each item is the transfer mode code: exitGroupEditor parses the selected key
		// to int, and editTariffGroup selects by String.valueOf of the stored mode. Index 0, code
		// "1", is what a new group gets.
		ComboBoxItem[] items = new ComboBoxItem[4];
		items[0] = new ComboBoxItem("1", "любого дня, начиная с сегодняшнего");
		items[1] = new ComboBoxItem("4", "любого дня, начиная с завтрашнего");
		items[2] = new ComboBoxItem("2", "начала недели");
		items[3] = new ComboBoxItem("3", "начала месяца");
		transferMode = new JComboBox<>(items);

		tariffPlansTable = new BGUTable(tariffPlansTableModel);
		tariffPlansTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A click on a tariff row goes through the toolbar's EDIT path, so it gets the same
		// selection check and dialog as the Edit button.
		BGSwingUtilites.handleLDMouseClicked(tariffPlansTable, (e)->{
			toolbarPositionAction(BGDialogToolBar.ButtonData.EDIT_ITEM.getName());
		});
		tariffGroupTable = new BGUTable(tariffGroupTableModel);
		tariffGroupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		BGSwingUtilites.handleLDMouseClicked(tariffGroupTable, (e) -> editItem());

		var okCancelPanel = new BGButtonPanelOkCancel();
		// The command "ok" saves; any other command from the panel cancels.
		okCancelPanel.addActionListener(e -> exitGroupEditor(e.getActionCommand().equals("ok")));
		tariffGroupPosition.setMinimumSize(new Dimension(50, 24));
		tariffGroupDaysForward.setMinimumSize(new Dimension(100, 24));
		// Placeholder text only; editTariffGroup overwrites it before the editor card is ever
		// shown.
		tariffGroupDaysForward.setText("intTextField1");

		var leftPanel = new JPanel(new GridBagLayout());
		leftPanel.setBorder(new BGTitleBorder(" Группы тарифных планов "));
		leftPanel.add(getFilterPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
		leftPanel.add(new JScrollPane(tariffGroupTable), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		var labelPanel = new JPanel(new GridBagLayout());
		JLabel selectGroupLabel = new JLabel("Выберите группу", JLabel.CENTER);
		labelPanel.add(selectGroupLabel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 50, 0, 50), 0, 0));

		var tariffToolBar = new BGDialogToolBar();
		tariffToolBar.setDefaultButtons(e -> toolbarPositionAction(e.getActionCommand()), BGDialogToolBar.ButtonData.NEW_ITEM, BGDialogToolBar.ButtonData.EDIT_ITEM, BGDialogToolBar.ButtonData.DELETE_ITEM, BGDialogToolBar.ButtonData.SEPARATOR, BGDialogToolBar.ButtonData.REFRESH);
		tariffToolBar.setFloatable(false);
		tariffToolBar.setOrientation(SwingConstants.HORIZONTAL);

		JPanel transferPanel = new JPanel(new GridBagLayout());
		transferPanel.add(new BGLabeledControl(transferMode, "Разрешить переход с:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		transferPanel.add(new BGLabeledControl(domain, "Домен:"), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0), 0, 0));

		var editorPanel = new JPanel(new GridBagLayout());
		editorPanel.add(new BGLabeledControl(tariffGroupTitle, "Наименование: "), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		editorPanel.add(new BGLabeledControl(tariffGroupPosition, "Позиция тарифного плана: "), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		editorPanel.add(transferPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		editorPanel.add(new BGLabeledControl(tariffGroupDaysForward, "Задания за (дней вперёд): "), new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		editorPanel.add(tariffToolBar, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));


		editorPanel.add(new JScrollPane(tariffPlansTable), new GridBagConstraints(0, 4, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
		editorPanel.add(okCancelPanel, new GridBagConstraints(0, 5, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

		rightPanel.setLayout(cardLayout);
		rightPanel.add(editorPanel, "editor");
		rightPanel.add(labelPanel, "info");

		var splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel, 800L);

		setLayout(new GridBagLayout());
		this.add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Pressing Enter in the text field re-filters; the "X" button empties the field and so
	 * restores the full list.
	 */
	private JPanel getFilterPanel() {
		BGButton clearButton = new BGButton("X");
		clearButton.addActionListener(e -> {
			titleSearch.setText("");
			doFilterTariffGroup();
		});
		titleSearch.setHorizontalAlignment(SwingConstants.CENTER);
		titleSearch.addActionListener(e ->
			doFilterTariffGroup()
		);
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Фильтр по названию:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		panel.add(titleSearch, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
		panel.add(clearButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		return panel;

	}

	/**
	 * Case-insensitive substring match on the title, e.g. search "баз" keeps a group titled
	 * "Базовый"; blank text shows the full list again.
	 */
	private void doFilterTariffGroup()
	{
		String txt = titleSearch.getText().toLowerCase();
		tariffGroupTableModel.setData(Utils.notBlankString(txt)
			? tariffGroups.stream().filter(a -> a.getTitle().toLowerCase().contains(txt)).toList()
			: tariffGroups);
	}


	/**
	 * Every command here works only on the in-memory tariff table; nothing reaches the server
	 * until OK in exitGroupEditor sends the full row list.
	 */
	private void toolbarPositionAction(String command)
	{
		switch (BGDialogToolBar.ButtonData.of(command))
		{
			// The dialog gets a fresh row; its doApply appends it to the table because a new row's
			// id is below 1.
			case NEW_ITEM -> new TariffGroupTariffEditor("Добавить тариф в группу", new TariffGroupTariff()).open();
			case EDIT_ITEM -> {
				tariffPlansTableModel.optSelectedRow().ifPresentOrElse(
					tariffGroupTariff -> new TariffGroupTariffEditor("Редактирование тарифа в группе", tariffGroupTariff).open(),
					() -> ClientUtils.showErrorMessageDialog("Выберите строку для редактирования"));
			}
			// Removes rows only from the model; the server sees the removal when the group is
			// saved.
			case DELETE_ITEM -> tariffPlansTableModel.deleteSelectedRows();
			// After confirmation the form is reloaded for the current tariffGroupId, dropping
			// unsaved changes; for a new group this clears the form.
			case REFRESH -> {
				if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
					"Восстановить данные с сервера?", "Восстановление",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) editTariffGroup();
			}
			default -> {
			}
		}
	}

	@Override
	public void setData() throws Exception
	{
		// The full list is kept for filtering, and the table shows it unfiltered whatever the
		// filter field holds.
		this.tariffGroups = getTariffService().tariffGroupList();
		tariffGroupTableModel.setData(tariffGroups);
	}

	private void editTariffGroup()
	{
		// The Domain directory is read asynchronously; domainList.get() below waits for the
		// result. Only domains that are no one's parent are offered. For example, with domains 1
		// (parent 0), 2 (parent 1) and 3 (parent 1) the parent set is {0, 1}, so 2 and 3 remain
		// and 1 is dropped.
		var domainList = Async.of(() -> {
			var list = this.<Domain> getDirectory(Domain.class, 0).directoryItems();
			// only leaf domains (those that are nobody's parent) can be selected
			final Set<Integer> parentIds = list.stream().map(Domain::getParentId).collect(Collectors.toSet());
			final List<Domain> selectableDomains = new ArrayList<>(list.size() + 1);
			// Placeholder entry with the combo box's "no selection" title, always put at index 0,
			// which the new-group branch selects.
			selectableDomains.add(new Domain().setTitle(BGUComboBox.NO_SELECT_IT.getTitle()));
			// Collecting into selectableDomains keeps the placeholder ahead of the leaf domains.
			list.stream().filter(a -> !parentIds.contains(a.getId())).collect(Collectors.toCollection(() -> selectableDomains));
			return selectableDomains;
		});

		tryCall(() -> {
			final List<ComboBoxItem> items = new ArrayList<>();
			domainList.get().forEach(d -> items.add(new ComboBoxItem(String.valueOf(d.getId()), d.getTitle())));
			domain.setData(items);
		});
		// While the table is disabled the list actions are ignored; exitGroupEditor re-enables it.
		tariffGroupTable.setEnabled(false);
		if (tariffGroupId < 1)
		{
			tariffGroupTitle.setText("");
			tariffGroupPosition.setText("0");
			tariffGroupDaysForward.setText("0");
			transferMode.setSelectedIndex(0);
			tariffPlansTableModel.setData(new ArrayList<>());
			domain.setSelectedIndex(0);
		}
		else
		{
			tryCall(() -> {
				TariffGroup tariffGroup = getTariffService().tariffGroupGet(tariffGroupId);
				// If the service returns null, the fields keep their previous contents, yet the
				// editor card is still shown.
				if (tariffGroup != null)
				{
					tariffGroupTitle.setText(tariffGroup.getTitle());
					ClientUtils.setComboBoxSelection(transferMode, String.valueOf(tariffGroup.getTransferMode()));
					tariffGroupPosition.setText(String.valueOf(tariffGroup.getPos()));
					tariffGroupDaysForward.setText(String.valueOf(tariffGroup.getDaysForward()));
					ClientUtils.setComboBoxSelection(domain, String.valueOf(tariffGroup.getDomainId()));
					// The model holds the group's own TariffGroupTariff objects, which the row
					// dialog edits in place.
					tariffPlansTableModel.setData(tariffGroup.getPlanList());
				}
			});

		}
		cardLayout.show(rightPanel, "editor");
	}

	/**
	 * Ignored while the editor is open, because the group table is disabled then.
	 */
	public void newItem()
	{
		if (tariffGroupTable.isEnabled())
		{
			tariffGroupId = -1;
			editTariffGroup();
		}
	}

	/**
	 * Needs both a selected group row and an enabled table; the selected group's id becomes
	 * tariffGroupId.
	 */
	public void editItem()
	{
		TariffGroup tariffGroup = tariffGroupTableModel.getSelectedRow();
		if (tariffGroup != null && tariffGroupTable.isEnabled())
		{
			tariffGroupId = tariffGroup.getId();
			editTariffGroup();
		}
	}

	/**
	 * Unlike form edits, deletion goes to the server right after confirmation, and then the list
	 * is reloaded.
	 */
	public void deleteItem()
	{
		var tariffGroup = tariffGroupTableModel.getSelectedRow();
		if (tariffGroup != null && tariffGroupTable.isEnabled())
		{
			if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить группу тарифов '" + tariffGroup.getTitle() + "'?", "Удаление",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				tryCall(() -> {
					getTariffService().tariffGroupDelete(tariffGroup.getId());
					setData();
				});
			}
		}
	}

	private TariffService getTariffService()
	{
		return Optional.ofNullable(tariffService)
			.orElse(tariffService = getContext().getPort(TariffService.class));
	}

	/**
	 * On save, the group is rebuilt entirely from the form fields and sent in one update call.
	 * Hiding the editor and re-enabling the table come after the update in the same block, so they
	 * run only if tariffGroupUpdate returns normally. The list is reloaded on both paths.
	 */
	private void exitGroupEditor(boolean save)
	{
		if (save)
		{
			tryCall(() -> {
				var tariffGroup = new TariffGroup();
				tariffGroup.setId(tariffGroupId);
				tariffGroup.setTitle(tariffGroupTitle.getText());
				tariffGroup.setPos(tariffGroupPosition.getValue());
				// The transfer mode is the selected item's key parsed as int, e.g. "start of week"
				// gives 2.
				tariffGroup.setTransferMode(Utils.parseInt(String.valueOf(((ComboBoxItem) transferMode.getSelectedItem()).getObject())));
				tariffGroup.setDaysForward(Utils.parseInt(tariffGroupDaysForward.getText()));
				tariffGroup.setDomainId(Utils.parseInt(String.valueOf(domain.getSelectedItem().getObject())));
				// The full current row list is sent, so additions, edits and deletions made
				// through the toolbar are saved together here.
				tariffGroup.setPlanList(tariffPlansTableModel.getRows());
				getTariffService().tariffGroupUpdate(tariffGroup);
				cardLayout.show(rightPanel, "info");
				tariffGroupTable.setEnabled(true);
			});
		}
		else
		{
			cardLayout.show(rightPanel, "info");
			tariffGroupTable.setEnabled(true);
		}
		trySetData();
	}

	@Override
	public int getModuleId()
	{
		return 0;
	}

	@Override
	public ClientContext getContext()
	{
		return super.getContext();
	}

	/**
	 * Dialog for one tariff row of the group. It writes directly into the TariffGroupTariff it was
	 * given, so an edited existing row changes in the table without being re-added.
	 */
	class TariffGroupTariffEditor
		extends BGEditorDialog<TariffGroupTariff>
	{
		private BGUComboBox<ComboBoxItem> tariffComboBox = new BGUComboBox();
		private BGControlPanelPeriodNoB tariffPanelPeriod = new BGControlPanelPeriodNoB();
		private JTextArea tariffComment = new JTextArea();

		public TariffGroupTariffEditor(String title, TariffGroupTariff data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			// Tariff plans are read asynchronously; the combo box items use the plan id as key and
			// the plan title as text.
			var tariffPlanList = Async.of(() -> TariffPlanGroupEditor.this.getDirectory(TariffPlan.class, 0).directoryItems());
			tryCall(() -> {
				final List<ComboBoxItem> tariffItemList = new ArrayList<>();
				tariffPlanList.get().forEach(tp -> tariffItemList.add(new ComboBoxItem(String.valueOf(tp.getId()), tp.getTitle())));
				tariffComboBox.setData(tariffItemList);
			});

			int gridy = 0;
			panel.add(new JLabel("Тариф:"), new GridBagConstraints(0, gridy, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
			panel.add(tariffComboBox, new GridBagConstraints(1, gridy++, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

			panel.add(new JLabel("Период:"), new GridBagConstraints(0, gridy, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
			panel.add(tariffPanelPeriod, new GridBagConstraints(1, gridy++, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

			panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, gridy, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
			panel.add(getTariffCommentField(), new GridBagConstraints(1, gridy++, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

			// A row's id holds the chosen tariff plan's id (doApply stores it there), so this
			// preselects that plan when an existing row is edited.
			ClientUtils.setComboBoxSelection(tariffComboBox, String.valueOf(data.getId()));
			tariffPanelPeriod.setDateString1(TimeUtils.formatDate(data.getDate1()));
			tariffPanelPeriod.setDateString2(TimeUtils.formatDate(data.getDate2()));
			tariffComment.setText(data.getComment());
		}

		@Override
		public boolean doApply() throws Exception
		{
			// A new row is recognised by id below 1 and is added to the list returned by getRows.
			// Because the id is then set to the plan id, a second apply of the same dialog does
			// not add it again.
			if (data.getId() < 1)
			{
				TariffPlanGroupEditor.this.tariffPlansTableModel.getRows().add(data);
			}
			ComboBoxItem cbItem = tariffComboBox.getSelectedItem();
			// The cast to String holds because the items' keys were built with String.valueOf.
			data.setId(Utils.parseInt((String) cbItem.getObject()));
			data.setTitle(cbItem.toString());
			data.setDate1(tariffPanelPeriod.getDateFrom());
			data.setDate2(tariffPanelPeriod.getDateTo());
			data.setComment(tariffComment.getText());

			// Rows were changed directly rather than through the model, so the table is refreshed
			// with updateUI.
			TariffPlanGroupEditor.this.tariffPlansTable.updateUI();
			return true;
		}

		/**
		 * The comment area wraps lines and has a fixed 100x100 size with no horizontal scrollbar,
		 * so long text scrolls only vertically.
		 */
		private JScrollPane getTariffCommentField()
		{
			JScrollPane commentScrollPane = new JScrollPane(tariffComment);
			tariffComment.setLineWrap(true);
			Dimension dimension = new Dimension(100, 100);
			commentScrollPane.setMinimumSize(dimension);
			commentScrollPane.setPreferredSize(dimension);
			commentScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			return commentScrollPane;
		}
	}

	/**
	 * Columns name TariffGroupTariff properties: title, comment and the two period dates shown as
	 * day.month.year.
	 */
	class TariffGroupTariffTableModel
		extends BGTableModel<TariffGroupTariff>
	{
		public TariffGroupTariffTableModel()
		{
			super(TariffGroupTariffTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn("Название", -1, 300, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Комментарий", -1, 400, -1, "comment", false);
			addColumn("Начало периода", -1, 100, -1, "date1", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY());
			addColumn("Конец периода", -1, 100, -1, "date2", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY());
		}
	}

	/**
	 * Table of groups that shows the domain's title instead of its numeric id.
	 */
	class TariffGroupTableModel
		extends BGTableModel<TariffGroup>
	{
		private Directory<Domain> directory = null;

		public TariffGroupTableModel()
		{
			super(TariffGroupTableModel.class.getName());
			// The Domain directory is read once, when the model is built, and getValue looks up
			// titles in it.
			TariffPlanGroupEditor.this.tryCall(() -> directory = TariffPlanGroupEditor.this.getDirectory(Domain.class));
		}

		@Override
		protected void initColumns()
		{
			addColumn("Название", 100, 150, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Домен", 50, 100, -1, "domainId", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumnId();
		}

		@Override
		public Object getValue(TariffGroup tariffGroup, int column) throws Exception
		{
			String identifier = getIdentifier(column);
			// For the domain column the group's domainId is looked up in the directory; an id with
			// no entry shows "<Не установлен>". Other columns use the default property lookup.
			if ("domainId".equals(identifier))
			{
				Domain domain = directory.getDirectoryItem(tariffGroup.getDomainId());
				return domain == null ? "<Не установлен>" : domain.getTitle();
			}
			return super.getValue(tariffGroup, column);
		}
	}
}
