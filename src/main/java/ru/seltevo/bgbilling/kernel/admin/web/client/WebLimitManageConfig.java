/*
 * Admin panel for configuring the web limit handler. A combo lists handler classes from the web
 * service after a leading "disabled" entry whose key is empty, and picking a handler loads its
 * general parameters into the left table. On the right, clicking a group key loads that group's
 * parameters for the selected handler into the lower table. Group keys added through the dialog go
 * only into the local table, and value cells write edits into the row objects.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleEditorDialog;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.BGHandlerParameter;
import ru.seltevo.common.model.IdTitle;

public class WebLimitManageConfig extends BGUPanel {

	private WebMenuEditor webMenuEditor;

	/**
	 * Each key is a handler class name; the empty key marks the disabled entry.
	 */
	private BGUComboBox <KeyValue> limitHandlers = new BGUComboBox <>();
	/**
	 * One ParamTableModel class serves two tables: general parameters here and group parameters
	 * below.
	 */
	private ParamTableModel generalParamTableModel = new ParamTableModel();
	private GroupTableModel groupTableModel = new GroupTableModel();
	private ParamTableModel groupParamTableModel = new ParamTableModel();

	public WebLimitManageConfig(WebMenuEditor webMenuEditor) {
		this.webMenuEditor = webMenuEditor;
	}

	@Override
	protected void jbInit() throws Exception {

		BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getGeneralPanel(), getGroupPanel(), 800);

		setLayout(new GridBagLayout());
		add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));
	}

	private JPanel getGeneralPanel() {
		limitHandlers.addItemListener(e -> {
			// Reacting only to SELECTED skips the deselect event of the previous item, so each
			// change reloads once. Choosing the disabled entry calls loadHandlerData with an empty
			// class name.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				loadHandlerData(limitHandlers.getSelectedItem().getKey());
			}
		});

		BGUTable table = new BGUTable(generalParamTableModel);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Класс обработчик"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 0, 3), 0, 0));
		panel.add(limitHandlers, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 3), 0, 0));
		panel.add(new JLabel("Общие параметры"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 0, 3), 0, 0));
		panel.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));

		return panel;
	}

	private JPanel getGroupPanel() {
		BGUTable table = new BGUTable(groupParamTableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		BGUTable groupTable = new BGUTable(groupTableModel);
		groupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Every click on the group table reloads the lower table for the selected group.
		BGSwingUtilites.handleMouseClicked(groupTable, e -> groupTableMouseClicked(e));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(getGroupLabelPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 3, 0, 3), 0, 0));
		panel.add(BGSwingUtilites.wrapScrollPane(groupTable, 300, 200), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));
		panel.add(new JLabel("Групповые параметры"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 0, 3), 0, 0));
		panel.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));

		return panel;
	}

	/**
	 * Combines the selected group key with the selected handler's class name. With no group row
	 * selected the key is passed on as returned, possibly null.
	 */
	private void groupTableMouseClicked(MouseEvent event) {
		tryCall(() -> {
			String groupKey = groupTableModel.getSelectedRow();
			String className = limitHandlers.getSelectedItem().getKey();
			groupParamTableModel.setData(webMenuEditor.getWebService().webLimitHandlerGroupParameters(className, groupKey));
		});
	}

	private JPanel getGroupLabelPanel() {
		BGToolBar toolBar = new BGToolBar();
		toolBar.add(new BGUAction("addGroup", "Список", ClientUtils.getIcon("add")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Does nothing while the disabled entry is selected, since it has no class name.
				if (limitHandlers.getSelectedItem().getKey().isEmpty()) {
					return;
				}

				BGTitleEditorDialog<IdTitle> bgTitleEditorDialog = new BGTitleEditorDialog<IdTitle>("Ключ новой группы", new IdTitle()) {
					@Override
					protected void doUpdate() throws Exception {
						// The entered title becomes a new group key row in the local table only.
						groupTableModel.addRow(data.getTitle());
					}
				};

				bgTitleEditorDialog.open();
			}
		});

		toolBar.add(new BGUAction("delGroup", "Список", ClientUtils.getIcon("delete")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The same empty-key check applies here; with a handler chosen and no group row
				// selected, an error dialog asks the user to pick a group.
				if (limitHandlers.getSelectedItem().getKey().isEmpty()) {
					return;
				}
				String groupKey = groupTableModel.getSelectedRow();
				if (groupKey == null) {
					ClientUtils.showErrorMessageDialog("Выберите группу");
					return;
				}
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel( "Группировка договоров"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(toolBar, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0), 0, 0));

		return panel;
	}

	/**
	 * Replaces the general table with the parameters the server returns for the class name.
	 */
	private void loadHandlerData(String className) {
		tryCall(() -> {
			generalParamTableModel.setData(webMenuEditor.getWebService().webLimitHandlerGeneralParameters(className));
		});
	}

	@Override
	protected void initActions() {
		new AbstractBGUPanel.BGActionRefresh(this, e -> {
			// The placeholder is inserted at index 0 of the list the service returns, so it is
			// always first, and the list must accept insertion.
			List<KeyValue> list = webMenuEditor.getWebService().webLimitHandlers();
			list.add(0, new KeyValue("", "=== отключен ==="));
			limitHandlers.setData(list);
		});
	}

	/**
	 * Two columns bound to the title and value properties, of which only value is editable.
	 */
	class ParamTableModel extends BGTableModel <BGHandlerParameter> {

		public ParamTableModel() {
			super(ParamTableModel.class.getName());
		}

		@Override
		protected void initColumns() {
			addColumn("Название", 300, 400, 500, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Значение", 100, 200, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return "value".equals(getIdentifier(columnIndex));
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			// The edited text is cast to String and stored through setValue, so the change lives
			// in the parameter object itself.
			getSelectedRow().setValue((String) value);
		}
	}

	/**
	 * Rows are plain group key strings, so getValue returns the row itself for the single column.
	 */
	class GroupTableModel extends BGTableModel <String> {

		public GroupTableModel() {
			super(GroupTableModel.class.getName());
		}

		@Override
		protected void initColumns() {
			addColumn("Ключ группы параметров", 100, 200, -1, "groupKey", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValue(String val, int column) throws BGException {
			return val;
		}
	}

}
