/*
 * Admin panel for choosing which contract search modules are used for access restore and which for
 * payment. Modules come from the web service as JSON objects whose "params" array holds
 * "use.for.access.restore" and "use.for.payment" entries valued "true" or "false". The refresh
 * action sorts modules into the two tab lists and an available list that depends on the current
 * tab. The arrow buttons set the current tab's flag on the selected modules, send their params to
 * the server and refresh. Clicks on a tab list open an editor for the other params, which works on
 * a copy and writes back only on a successful apply.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.model.ParameterTableModel;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.GuiTitlable;

public class WebContractSearchConfig extends BGUPanel {

	private WebMenuEditor webMenuEditor;

	private JTabbedPane tabbedPane;
	/**
	 * Holds modules whose flag for the currently selected tab is not "true"; it is rebuilt on
	 * every refresh.
	 */
	private BGUList<ListItem> avaibleSearchModules;
	private BGUList<ListItem> restoreSearchModules;
	private BGUList<ListItem> paymentSearchModules;

	/**
	 * Last array fetched by refresh; each ListItem wraps one of its objects directly, so changes
	 * made through an item change these objects.
	 */
	private JSONArray modules;

	/**
	 * The editor supplies the web service used for every load and save in this panel.
	 */
	public WebContractSearchConfig(WebMenuEditor webMenuEditor) {
		this.webMenuEditor = webMenuEditor;
	}

	@Override
	protected void jbInit() throws Exception {

		restoreSearchModules = new BGUList<>();
		restoreSearchModules.setCellRenderer(new SearchModuleCellRenderer());

		paymentSearchModules = new BGUList<>();
		paymentSearchModules.setCellRenderer(new SearchModuleCellRenderer());

		tabbedPane = new JTabbedPane();
		tabbedPane.add("Восстановление доступа", getListPanel(restoreSearchModules));
		tabbedPane.add("Оплата", getListPanel(paymentSearchModules));
		// Switching tabs re-runs refresh because the contents of the available list depend on
		// which tab is selected.
		tabbedPane.addChangeListener(e -> performAction("refresh"));

		// The tab lists go on the left side of the split and the available list on the right.
		BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, tabbedPane, getAvaiblePanel(), 800);

		setLayout(new GridBagLayout());
		add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	}

	private JPanel getAvaiblePanel() {
		avaibleSearchModules = new BGUList<>();
		avaibleSearchModules.setCellRenderer(new SearchModuleCellRenderer());

		JPanel panel = new JPanel(new GridBagLayout());

		panel.add(getButtonPanel(), new GridBagConstraints(0, 0, 1, 2, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(25, 10, 0, 15), 0, 0));

		panel.add(new JLabel("Доступные поисковые модули"), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		panel.add(new JScrollPane(avaibleSearchModules), new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));

		return panel;
	}

	private JPanel getButtonPanel() {
		JButton addButton = new JButton("<<<");
		// "<<<" sets the current tab's flag to "true" on the modules selected in the available
		// list, while ">>>" sets it to "false" on those selected in the current tab's list.
		addButton.addActionListener(e -> addDelSearchModule(avaibleSearchModules, "true"));

		JButton delButton = new JButton(">>>");
		delButton.addActionListener(e -> addDelSearchModule(tabbedPane.getSelectedIndex() == 0? restoreSearchModules : paymentSearchModules, "false"));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(addButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(delButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

		return panel;
	}

	/**
	 * For each selected item, the flag matching the tab index (0 = restore, 1 = payment) is
	 * written into the item's own JSON, and the whole params array is sent with the className, one
	 * server call per item. The closing refresh reloads from the server, so the lists show the
	 * stored state. With an empty selection nothing is sent, but the refresh still runs.
	 */
	private void addDelSearchModule(BGUList<WebContractSearchConfig.ListItem> modules, String value) {
		int index = tabbedPane.getSelectedIndex();

		modules.getSelectedValuesList().forEach(item -> {
			JSONArray params = item.jsonObject.optJSONArray("params");
			params.forEach(param -> {
				JSONObject paramJson = (JSONObject) param;
				if (index == 0 && "use.for.access.restore".equals(paramJson.optString("key"))) {
					paramJson.put("value", value);
				} else if (index == 1 && "use.for.payment".equals(paramJson.optString("key"))) {
					paramJson.put("value", value);
				}
			});

			tryCall(() -> webMenuEditor.getWebService().updateContractSearchModuleParams(item.jsonObject.getString("className"), item.jsonObject.optJSONArray("params")));
		});

		performAction("refresh");
	}

	private JPanel getListPanel(BGUList<WebContractSearchConfig.ListItem> modules) {
		// Clicks handled by handleLDMouseClicked on either tab list run the edit action.
		BGSwingUtilites.handleLDMouseClicked(modules, e -> performAction("edit"));

		JPanel panel = new JPanel(new GridBagLayout());

		panel.add(new JLabel("Выбранные поисковые модули"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
		panel.add(BGSwingUtilites.wrapScrollPane(modules, 400, 200), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));

		return panel;
	}

	@Override
	protected void initActions() {
		// A module goes into restoreData or paymentData when that flag is "true", whatever tab is
		// shown. It goes into the available list only for the flag of the current tab. Example:
		// restore "true" and payment "false" on tab 1 puts the module in both restoreData and
		// avaibleData; on tab 0 it lands only in restoreData. A module lacking a flag key appears
		// in no list for that purpose.
		new AbstractBGUPanel.BGActionRefresh(this, e -> {
			int tabId = tabbedPane.getSelectedIndex();
			List<ListItem> avaibleData = new ArrayList<>();
			List<ListItem> restoreData = new ArrayList<>();
			List<ListItem> paymentData = new ArrayList<>();

			// modules not enabled for the current tab's purpose are offered in the available list
			modules = webMenuEditor.getWebService().getContractSearchModuleList();
			modules.forEach(module -> {
				JSONObject json = (JSONObject) module;
				JSONArray array = json.optJSONArray("params");
				array.forEach(param -> {
					JSONObject paramJson = (JSONObject) param;

					if ("use.for.access.restore".equals(paramJson.optString("key"))) {
						if ("true".equals(paramJson.optString("value"))) {
							restoreData.add(new ListItem(json));
						} else if (tabId == 0) {
							avaibleData.add(new ListItem(json));
						}
					}

					if ("use.for.payment".equals(paramJson.optString("key"))) {
						if ("true".equals(paramJson.optString("value"))) {
							paymentData.add(new ListItem(json));
						} else if (tabId == 1) {
							avaibleData.add(new ListItem(json));
						}
					}
				});
			});

			// All three lists are replaced on every refresh, so earlier selections do not carry
			// over.
			restoreSearchModules.setData(restoreData);
			paymentSearchModules.setData(paymentData);
			avaibleSearchModules.setData(avaibleData);
		});

		// Opens on the current tab's selected module. With no selection nothing happens, and the
		// editor receives the same JSON object the list displays.
		new AbstractBGUPanel.BGActionEdit(this, e -> {
			int index = tabbedPane.getSelectedIndex();
			BGUList<WebContractSearchConfig.ListItem> selectedList = index == 0? restoreSearchModules : paymentSearchModules;
			ListItem listItem = selectedList.getSelectedValue();
			if (listItem != null) {
				new ContractSeachParamEditor("Редактор параметров поискового модуля", listItem.jsonObject).open();
			}
		});
	}

	/**
	 * Wraps a module's JSON object without copying it. Both text forms are the full JSON; the cell
	 * renderer shows title and class name instead.
	 */
	class ListItem implements GuiTitlable {

		JSONObject jsonObject;

		public ListItem(JSONObject jsonObject) {
			this.jsonObject = jsonObject;
		}

		@Override
		public String toString() {
			return jsonObject.toString();
		}

		@Override
		public String getGuiTitle() {
			return jsonObject.toString();
		}
	}

	/**
	 * Edits a copy of the module's JSON; the module's params are replaced with the edited ones only
	 * after a successful apply.
	 */
	class ContractSeachParamEditor extends BGEditorDialog <JSONObject> {

		private ParameterTableModel parameterTableModel = new ParameterTableModel();

		/**
		 * The list's own object; it changes only in doApply, after the server accepts the new
		 * params.
		 */
		private JSONObject original;

		public ContractSeachParamEditor(String title, JSONObject data) {
			// Serializing and reparsing the JSON makes an independent deep copy, so table edits
			// touch only the copy.
			super(title, new JSONObject(data.toString()));
			this.original = data;
		}

		@Override
		public void doDialogPanel() {
			BGUTable table = new BGUTable(parameterTableModel);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			BGSwingUtilites.handleLDMouseClicked(table, e -> tableMouseClicked(e));

			panel.add(new JLabel("Параметры поискового модуля"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			panel.add(BGSwingUtilites.wrapScrollPane(table, 1000, 400), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 20, 0), 0, 0));

			// Keys starting with "use.for." are left out so the restore and payment flags stay
			// under the arrow buttons. The rows are the copy's own param objects, so table edits
			// write straight into data's params.
			List<JSONObject> rows = new ArrayList<>();
			if (data.has("params")) {
				data.optJSONArray("params").forEach(param -> {
					if (!((JSONObject) param).optString("key").startsWith("use.for.")) {
						rows.add((JSONObject) param);
					}
				});
			}
			parameterTableModel.setData(rows);
		}

		/**
		 * Only BOOLEAN rows toggle on click. Boolean.valueOf yields true only for "true" in any
		 * case, so a value of "" or "yes" becomes "true" and "true" becomes "false".
		 */
		private void tableMouseClicked(MouseEvent event) {
			JSONObject jsonObject = parameterTableModel.getSelectedRow();
			if (jsonObject != null && "BOOLEAN".equals(jsonObject.optString("type"))) {
				jsonObject.put("value", String.valueOf(!Boolean.valueOf(jsonObject.optString("value"))));
				parameterTableModel.fireTableDataChanged();
			}
		}

		@Override
		public boolean doApply() throws Exception {
			// Sends the copy's whole params array, including the untouched use.for. flags. If the
			// call returns true, original takes that array, so the list item reflects the edits
			// without a refresh; on false, original is left unchanged.
			boolean result = tryCallBoolean(() -> webMenuEditor.getWebService().updateContractSearchModuleParams(data.getString("className"), data.optJSONArray("params")));
			if (result) {
				original.put("params", data.optJSONArray("params"));
			}
			return result;
		}
	}

	/**
	 * A single panel and its labels are reused for every cell, and each call rewrites their text
	 * and background.
	 */
	class SearchModuleCellRenderer extends DefaultListCellRenderer {
		private JPanel panel;
		private JLabel title = new JLabel();
		private JLabel className = new JLabel();

		public SearchModuleCellRenderer() {
			// Bold at 1.3 times the base size; a 12 pt font gives 15.6 pt.
			title.setFont(title.getFont().deriveFont(Font.BOLD).deriveFont(title.getFont().getSize2D() * 1.3f));

			Color fgColor = UIManager.getColor("TextField.inactiveForeground");
			className.setForeground(fgColor);

			panel = new JPanel(new GridBagLayout());
			panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(getPropertyPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		}

		private JPanel getPropertyPanel() {
			JPanel panel = new JPanel(new GridBagLayout());
			panel.add(className, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

			panel.setOpaque(false);

			return panel;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

			// The lists hold only ListItem values. optString yields empty text for a missing title
			// or className.
			ListItem listItem = (ListItem) value;
			title.setText(listItem.jsonObject.optString("title"));
			className.setText("Класс: " + listItem.jsonObject.optString("className"));

			// The background is set by hand because this panel, not the inherited label, is
			// returned; focus is not drawn.
			panel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());

			return panel;
		}
	}
}
