/*
 * Swing admin panel for maintaining tariff options. The left side lists options, filtered by a
 * group combo box and a "show not used" checkbox, above a read-only table of configuration flags
 * parsed from JSON. The right side is a BGEditor that switches between an "info" placeholder and
 * the option form. The "refresh" action reloads the list and the table from TariffOptionService.
 * The "new" and "edit" actions fill the form through editOption and open it, which disables the
 * left-side controls until the option is saved or the editor shows "info" again. Saving builds a
 * complete TariffOption from the form, sends it through tariffOptionUpdate, closes the form and
 * refreshes the list.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.list.renderer.TitleIdListCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBoxRefresh;
import ru.seltevo.common.client.list.BGUCheckList;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.RowData;

/**
 * The outer panel owns the left-side widgets; the inner editor reads the list selection and
 * enables or disables these widgets directly through the shared fields.
 */
public class TariffOptionServiceConfig extends BGUPanel
{
	private TariffOptionService tariffOptionService;

	private BGUList<IdTitle> tariffOptionList = new BGUList<>();
	private BGUComboBoxRefresh<KeyValue> tariffOptionGroup = new BGUComboBoxRefresh<>();
	private ConfigOptionTableModel configOptionTableModel = new ConfigOptionTableModel();
	private JCheckBox showNotUsed = new JCheckBox("показывать \"не используемые\"");
	private ItemListener tariffOptionGroupItemListener;

	public TariffOptionServiceConfig(ClientContext context)
	{
		super(context);
	}

	@Override
	protected void jbInit()
	{
		// getEditorPanel declares Exception, so the whole layout is built inside tryCall rather
		// than propagating the checked exception out of jbInit.
		tryCall(() -> {
			final BGSplitPaneNoBorder sPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getLeftPanel(), getEditorPanel(), 400);
			setLayout(new GridBagLayout());
			add(sPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		});
	}

	private JPanel getLeftPanel()
	{
		final JPanel panel = new JPanel(new GridBagLayout());

		panel.add(getTariffOptionPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		// A weighty of 0 gives all extra height to the options panel above, so the config table
		// keeps its wrapped scroll-pane size.
		panel.add(getConfigOptionPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		return panel;
	}

	private JPanel getTariffOptionPanel()
	{
		// Only SELECTED events trigger a refresh; a combo change also fires DESELECTED for the old
		// item, which would otherwise cause a second reload.
		tariffOptionGroupItemListener = ev -> {
			if (ev.getStateChange() == ItemEvent.SELECTED)
				performAction("refresh");
		};

		// The supplier always puts NO_SELECT first, so index 0 of the combo means "no group" and
		// refresh() can map it back to null.
		tariffOptionGroup.setSupplier(() -> {
			final List<KeyValue> groupItems = new ArrayList<>();

			groupItems.add(KeyValue.NO_SELECT);
			groupItems.addAll(getContext().getWebService(DirectoryService.class)
					  .tariffOptionGroupList()
					  .stream()
					  .map(item -> new KeyValue().setKey(item.getId()).setValue(item.getTitle()))
					  .toList());

			return groupItems;
		});
		tariffOptionGroup.refresh();
		// The listener is added after refresh(), so the initial fill of the combo does not reach
		// it.
		tariffOptionGroup.addItemListener(tariffOptionGroupItemListener);

		tariffOptionList.setCellRenderer(new TitleIdListCellRenderer());
		tariffOptionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Mouse clicks on the list are routed to the "edit" action, which loads the selected
		// option into the form.
		BGSwingUtilites.handleLDMouseClicked(tariffOptionList, e -> performAction("edit"));

		showNotUsed.addActionListener(e -> performAction("refresh"));

		final JScrollPane listScrollPane = new JScrollPane(tariffOptionList);
		listScrollPane.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				// The list's parent is the scroll pane's viewport, so cells are fixed to the
				// visible width minus 20 and long titles do not widen the list past the pane.
				tariffOptionList.setFixedCellWidth(tariffOptionList.getParent().getWidth() - 20);
			}
		});

		final JPanel panel = new JPanel(new GridBagLayout());

		panel.setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(" Тарифные опции "), BorderFactory.createEmptyBorder(0, 3, 0, 3)));

		panel.add(new JLabel("Группа:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		panel.add(tariffOptionGroup, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
		panel.add(new JLabel("Опции:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		panel.add(listScrollPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
		panel.add(showNotUsed, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		return panel;
	}

	private JPanel getConfigOptionPanel()
	{
		final BGUTable table = new BGUTable(configOptionTableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		final JPanel panel = new JPanel(new GridBagLayout());

		panel.setBorder(BorderFactory.createCompoundBorder(new BGTitleBorder(" Опции конфигурации "), BorderFactory.createEmptyBorder(0, 3, 3, 3)));

		panel.add(BGSwingUtilites.wrapScrollPane(table, 100, 100), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		return panel;
	}

	private BGEditor getEditorPanel() throws Exception
	{
		final JPanel labelPanel = new JPanel(new GridBagLayout());

		// A single centred label fills the placeholder "info" form shown while no option is open.
		labelPanel.add(new JLabel("Выберите опцию", SwingConstants.CENTER), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 50, 0, 50), 0, 0));

		final BGEditor rightPanel = new BGEditor("info");
		rightPanel.addForm(labelPanel, "info");
		rightPanel.addForm(new TariffOptionEditor());
		// When the editor switches back to the "info" form, the left-side controls that editOption
		// disabled are enabled again.
		rightPanel.addPropertyChangeListener((evt) -> {
			if ("show".equals(evt.getPropertyName()) && "info".equals(evt.getNewValue())) {
				tariffOptionGroup.setEnabled(true);
				tariffOptionList.setEnabled(true);
				showNotUsed.setEnabled(true);
			}
		});

		return rightPanel;
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh(this, e -> {
			if (tariffOptionList != null) {
				// Yields null when nothing is selected or the NO_SELECT placeholder is chosen.
				// Otherwise it yields the group key passed to tariffOptionTitles.
				final String groupId = Optional.ofNullable(tariffOptionGroup.getSelectedItem())
						  .map(item -> item.getKey())
						  .filter(item -> !item.equals(KeyValue.NO_SELECT.getKey()))
						  .orElse(null);
				tariffOptionList.setData(getTariffOptionService().tariffOptionTitles(groupId, showNotUsed.isSelected()));
				// The width is re-applied after new data is set, matching the resize handler in
				// getTariffOptionPanel.
				tariffOptionList.setFixedCellWidth(tariffOptionList.getParent().getWidth() - 20);
			}

			if (configOptionTableModel != null) {
				final List<RowData> rowDatas = new ArrayList<>();

				// configOption returns JSON array text; each element becomes a RowData whose
				// "name" and "value" keys are read by ConfigOptionTableModel.
				new JSONArray(getTariffOptionService().configOption()).forEach(item -> rowDatas.add(new RowData((JSONObject)item)));
				configOptionTableModel.setData(rowDatas);
			}
		});
	}

	private TariffOptionService getTariffOptionService()
	{
		return Optional.ofNullable(tariffOptionService).orElse(tariffOptionService = getContext().getPort(TariffOptionService.class));
	}

	/**
	 * The inner class is non-static, so it can call the outer getTariffOptionService and toggle
	 * the outer list, group combo and checkbox.
	 */
	class TariffOptionEditor extends BGUPanel
	{
		/**
		 * 0 means a new option. The new and edit actions set this field before calling editOption,
		 * and the save action sends it as the option id.
		 */
		private int tariffOptionId = 0;
		private ContractLabelTree contractLabelTree;

		private BGTextField titleTF = new BGTextField(40);
		private JCheckBox noUsed = new JCheckBox("не используется");
		private JComboBox<KeyValue> editorTariffOptionGroup = new JComboBox<>();
		private BGControlPanelListSelect tariffPlans = new BGControlPanelListSelect(5);
		private TariffOptionActivateModesEditor activateModes = new TariffOptionActivateModesEditor();
		private BGUCheckList<TariffOption> dependsList = new BGUCheckList<>();
		private BGUCheckList<TariffOption> incompatibleList = new BGUCheckList<>();
		private JCheckBox hide = new JCheckBox("Скрыт в веб-статистике");
		private JRadioButton hideForGroupsModeOr = new JRadioButton("ИЛИ");
		private JRadioButton hideForGroupsModeAnd = new JRadioButton("И");
		private ContractLabelTree hideForContractLabels;
		private BGConfigEditorPane config = new BGConfigEditorPane();
		private JTextArea comment = new JTextArea();
		private JTextArea description = new JTextArea();

		public TariffOptionEditor()
		{
			super(new GridBagLayout());
		}

		@Override
		protected void jbInit() throws BGException
		{
			this.contractLabelTree = new ContractLabelTree();
			this.hideForContractLabels = new ContractLabelTree();

			final JTabbedPane editorTabPanel = new JTabbedPane();
			editorTabPanel.addTab("Тарифные планы", tariffPlans);
			editorTabPanel.addTab("Метки договоров", new JScrollPane(contractLabelTree));
			editorTabPanel.addTab("Режимы активации", activateModes);

			final JPanel dependsPanel = new JPanel(new GridBagLayout());
			dependsPanel.add(BGSwingUtilites.wrapBorder(dependsList, "Зависит от опций:"), new GridBagConstraints(0, 0, 1, 1, 0.5, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
			dependsPanel.add(BGSwingUtilites.wrapBorder(incompatibleList, "Не совместим с опциями:"), new GridBagConstraints(1, 0, 1, 1, 0.5, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
			editorTabPanel.addTab("Зависимости", dependsPanel);

			final JPanel tabPanelVisible = new JPanel(new GridBagLayout());
			final JPanel panelHideForContractLabels = new JPanel(new GridBagLayout());

			tabPanelVisible.add(hide, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));

			panelHideForContractLabels.setBorder(BorderFactory.createTitledBorder("Скрыт в веб-статистике для групп договоров"));
			tabPanelVisible.add(panelHideForContractLabels, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			panelHideForContractLabels.add(new JLabel("Режим совпадения:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 5), 0, 0));
			panelHideForContractLabels.add(hideForGroupsModeOr, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));
			panelHideForContractLabels.add(hideForGroupsModeAnd, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));
			panelHideForContractLabels.add(new JScrollPane(hideForContractLabels), new GridBagConstraints(0, 1, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			// The ButtonGroup keeps the OR and AND buttons mutually exclusive. editOption always
			// selects one of them, so saving always yields mode 0 or 1.
			final ButtonGroup groupsMode = new ButtonGroup();
			groupsMode.add(hideForGroupsModeOr);
			groupsMode.add(hideForGroupsModeAnd);

			editorTabPanel.addTab("Видимость", tabPanelVisible);

			comment.setLineWrap(true);
			comment.setMargin(new Insets(3, 3, 3, 3));

			description.setLineWrap(true);
			description.setMargin(new Insets(3, 3, 3, 3));

			final JPanel descriptionPanel = new JPanel(new GridBagLayout());
			descriptionPanel.add(BGSwingUtilites.wrapBorder(new JScrollPane(comment), "Комментарий"), new GridBagConstraints(0, 0, 1, 1, 1, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			descriptionPanel.add(BGSwingUtilites.wrapBorder(new JScrollPane(description), "Описание"), new GridBagConstraints(0, 1, 1, 1, 1, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			editorTabPanel.addTab("Описание", descriptionPanel);

			final JPanel configPanel = new JPanel(new GridBagLayout());
			configPanel.add(new JScrollPane(config), new GridBagConstraints(0, 0, 1, 1, 1, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			editorTabPanel.addTab("Конфиг", configPanel);

			add(getTitlePanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
			add(editorTabPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
		}

		private JPanel getTitlePanel()
		{
			final JPanel panel = new JPanel(new GridBagLayout());

			panel.add(new JLabel("Название: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(titleTF, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

			panel.add(new JLabel("Группа: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// The editor's group combo is empty here; editOption refills it with NO_SELECT plus
			// the directory groups each time the form opens.
			panel.add(editorTariffOptionGroup, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

			panel.add(noUsed, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

			return panel;
		}

		/**
		 * Reloads all reference data each time: the label trees, the tariff plan titles, the
		 * groups and the full option list. It then fills the form either blank (id 0) or from
		 * tariffOptionGet. The current option is removed from the dependency lists, and the
		 * left-side controls are locked until the form closes.
		 */
		private void editOption() throws Exception
		{
			// Fetches the complete option list with a null group and a true flag. The same list
			// backs both the "depends on" and the "incompatible" checklists.
			final List<TariffOption> options = getTariffOptionService().tariffOptionList(null, true);
			TariffOption option = null;

			contractLabelTree.loadLabels(getWebService(ContractLabelService.class, 0));
			hideForContractLabels.loadLabels(getWebService(ContractLabelService.class, 0));
			tariffPlans.getList().setData(ClientUtils.toBGUListItemList(getWebService(TariffService.class, 0).tariffPlanTitles()));

			final List<KeyValue> groupItems = new ArrayList<>(getContext().getWebService(DirectoryService.class)
					  .tariffOptionGroupList()
					  .stream()
					  .map(item -> new KeyValue().setKey(item.getId()).setValue(item.getTitle()))
					  .toList());
			// NO_SELECT is inserted at index 0 so that setSelectedIndex(0) and the
			// groupItems.get(0) fallback both select "no group".
			groupItems.add(0, KeyValue.NO_SELECT);
			editorTariffOptionGroup.removeAllItems();
			groupItems.forEach(item -> editorTariffOptionGroup.addItem(item));

			if (tariffOptionId == 0) {
				final List<TariffOptionActivateMode> emptyModeList = Collections.emptyList();

				titleTF.setText("");
				editorTariffOptionGroup.setSelectedIndex(0);
				noUsed.setSelected(false);
				tariffPlans.setListValues("");
				contractLabelTree.setSelectedIds(Collections.emptyList());
				activateModes.setData(emptyModeList);
				hide.setSelected(false);
				hideForGroupsModeOr.setSelected(true);
				hideForContractLabels.setSelectedIds(Collections.emptyList());
				config.setText("");
				comment.setText("");
				description.setText("");
			} else {
				option = getTariffOptionService().tariffOptionGet(tariffOptionId);
				if (option != null) {
					final String tariffOptionGroupId = option.getGroupId();

					titleTF.setText(option.getTitle());
					// Matches by key. An option whose group id is not among the directory groups,
					// for example "7" when only "1" and "2" exist, falls back to NO_SELECT.
					editorTariffOptionGroup.setSelectedItem(groupItems.stream().filter(item -> item.getKey().equals(tariffOptionGroupId)).findFirst().orElse(groupItems.get(0)));
					noUsed.setSelected(option.isNoUsed());
					// The set of tariff ids is turned into the string form used by tariffPlans;
					// the save action converts it back with Utils.toIntegerSet.
					tariffPlans.setListValues(Utils.toString(option.getTariffIdSet()));
					contractLabelTree.setSelectedIds(new ArrayList<>(option.getContractLabels()));
					activateModes.setData(option.getActivateModeList());
					hide.setSelected(option.isHideForWeb());
					// 0 - "OR" match mode, otherwise "AND"
					if (option.getHideForContractGroupsMode() == 0) {
						hideForGroupsModeOr.setSelected(true);
					} else {
						hideForGroupsModeAnd.setSelected(true);
					}
					hideForContractLabels.setSelectedIds(new ArrayList<>(option.getHideForContractLabels()));
					config.setText(option.getConfig());
					comment.setText(option.getComment());
					description.setText(option.getDescription());
					// This relies on TariffOption.equals matching the instance from
					// tariffOptionGet against the one in the list, so an option cannot be offered
					// as its own dependency or incompatibility.
					options.remove(option);
				}
			}

			// Both checklists receive the same list object, already without the edited option.
			dependsList.setData(options);
			incompatibleList.setData(options);

			// option stays null for a new option or when tariffOptionGet returned null, so no
			// boxes are pre-checked.
			if (option != null) {
				dependsList.setSelected(option.getDepends());
				incompatibleList.setSelected(option.getIncompatible());
			}

			// The left side stays disabled until the save action or the editor's switch back to
			// "info" enables it again.
			tariffOptionGroup.setEnabled(false);
			tariffOptionList.setEnabled(false);
			showNotUsed.setEnabled(false);
		}

		@Override
		protected void initActions()
		{
			// Resetting the id to 0 first makes editOption clear every field instead of loading
			// the previously edited option.
			new BGActionNew(this, e -> {
				tariffOptionId = 0;
				editOption();
				performActionOpen();
			});

			new BGActionEdit(this, e -> {
				// Without a selection in the outer list, the edit action does nothing.
				final IdTitle tariffOption = tariffOptionList.getSelectedValue();
				if (tariffOption != null) {
					tariffOptionId = tariffOption.getId();
					editOption();
					performActionOpen();
				}
			});

			new BGActionDelete(this, e -> {
				final IdTitle tariffOption = tariffOptionList.getSelectedValue();
				if (tariffOption != null) {
					// The option is deleted only after the user confirms. The outer panel's
					// refresh is called through the qualified this, because this inner panel has
					// its own performAction.
					if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить опцию?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						getTariffOptionService().tariffOptionDelete(tariffOption.getId());
						// Reloads the outer list so the deleted option disappears from it.
						TariffOptionServiceConfig.this.performAction("refresh");
					}
				}
			});

			new DefaultAction(this, "ok", "Сохранить опцию") {
				@Override
				public void actionPerformedImpl(ActionEvent ev) throws Exception
				{
					// A blank title stops the save and leaves the form open with its current
					// input.
					if (Utils.isBlankString(titleTF.getText())) {
						ClientUtils.showErrorMessageDialog("Введите название.");
						return;
					}

					// Unlike refresh, which uses null, "no group" is sent here as an empty string.
					final String groupId = Optional.ofNullable(editorTariffOptionGroup.getSelectedItem())
							  .map(item -> (KeyValue)item)
							  .map(item -> item.getKey())
							  .filter(item -> !item.equals(KeyValue.NO_SELECT.getKey()))
							  .orElse("");

					final TariffOption option = new TariffOption()
						.setId(tariffOptionId)
						.setTitle(titleTF.getText())
						.setTariffIdSet(Utils.toIntegerSet(tariffPlans.getListValues()))
						.setContractLabels(new HashSet<>(contractLabelTree.getSelectedIds()))
						.setActivateModeList(activateModes.getData())
						.setDepends(dependsList.getSelectedIds())
						.setIncompatible(incompatibleList.getSelectedIds())
						.setHideForWeb(hide.isSelected())
						.setHideForContractGroupsMode(hideForGroupsModeAnd.isSelected() ? 1 : 0)
						.setHideForContractLabels(new HashSet<>(hideForContractLabels.getSelectedIds()))
						.setComment(comment.getText())
						.setDescription(description.getText())
						.setConfig(config.getText())
						.setGroupId(groupId)
						.setNoUsed(noUsed.isSelected());

					// If the update throws, the steps below are skipped, so the form stays open
					// and the left side stays locked.
					getTariffOptionService().tariffOptionUpdate(option);

					TariffOptionEditor.this.performActionClose();
					tariffOptionGroup.setEnabled(true);
					tariffOptionList.setEnabled(true);
					showNotUsed.setEnabled(true);
					// The qualified this reaches the outer panel's refresh, which reloads the
					// option list and the config table.
					TariffOptionServiceConfig.this.performAction("refresh");
				}
			};
		}
	}

	/**
	 * Presents each RowData's JSON as a two-column row: the option name and its boolean value.
	 */
	class ConfigOptionTableModel extends BGTableModel<RowData>
	{
		public ConfigOptionTableModel()
		{
			super(ConfigOptionTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumn("Опция", 100, 200, -1, "name", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Значение", 100, 100, 100, "value", true, HorizontalAlignmentTableCellRenderer.RIGHT());
		}

		@Override
		public Object getValue(RowData val, int column) throws Exception
		{
			final JSONObject json = val.getJson();
			final String identifier = getIdentifier(column);

			switch (identifier) {
				case "name": return json.optString(identifier);
				// org.json's optBoolean returns false when the key is absent or cannot be read as
				// a boolean, so such rows show false.
				case "value": return json.optBoolean(identifier);
				// Any other column identifier falls back to the default lookup in BGTableModel.
				default: return super.getValue(val, column);
			}
		}
	}
}
