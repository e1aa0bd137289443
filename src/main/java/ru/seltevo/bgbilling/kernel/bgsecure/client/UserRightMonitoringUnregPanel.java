/*
 * Shows the server's log of unregistered requests as a paged table, where the user can refresh it,
 * delete the selected or all records, recheck them, and build a developer report. jbInit builds
 * the control row and the table, and initActions registers named actions that the buttons and the
 * popup menu look up through the action map. Refresh is the hub: paging, deleting, clearing and
 * rechecking all end by calling it. Refresh asks RoleService for the page held in pages, loads the
 * rows into logTableModel, and updates the paging control and the count label.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextArea;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class UserRightMonitoringUnregPanel
	extends BGUPanel {

	/**
	 * Shows the total record count from the last refresh, formatted by Utils.formatInteger.
	 */
	private final JLabel recordCountLabel = new JLabel("");

	/**
	 * Holds the current page; its handler runs refresh, and refresh writes back the page the
	 * server returned.
	 */
	private final BGControlPanelPages pages = new BGControlPanelPages();

	/**
	 * Created in jbInit; refresh and the delete actions fill it and read it.
	 */
	private UnregRequestLogTableModel logTableModel = null;

	protected void jbInit() throws Exception {

		logTableModel = new UnregRequestLogTableModel();

		BGUTable table = new BGUTable(logTableModel);
		table.getPopupMenu().add(getActionMap().get("deleteRecords"));

		setLayout(new GridBagLayout());
		add(getUnregRequestControlPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		// The control row has zero vertical weight and the table has weight 1, so the table takes
		// all the extra height.
		add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	}

	private JPanel getUnregRequestControlPanel() {

		// Changing the page runs refresh again, which requests the page now held by pages.
		pages.addToHandler(a -> performAction("refresh"));

		JButton recheckButton = new JButton(getActionMap().get("recheck"));
		JButton clearButton = new JButton(getActionMap().get("deleteAllRecords"));

		JButton sendReportButton = new JButton(getActionMap().get("devReport"));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(recheckButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(clearButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(sendReportButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		// Only the label has horizontal weight 1, so it takes the spare width and pushes the
		// paging control to the right edge.
		panel.add(recordCountLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(pages, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 15, 0, 5), 0, 0));

		return panel;
	}

	/**
	 * Maps each record to table columns; moduleId and userId are rewritten for display, and every
	 * other column is left to the base model's getValueAt.
	 */
	class UnregRequestLogTableModel
		extends BGTableModel<UnregRequestRecord> {

		public UnregRequestLogTableModel() {
			super(UnregRequestLogTableModel.class.getName());
		}

		@Override
		protected void initColumns() {

			addColumn("Дата регистрации", 180, 190, 200, "lastTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
			addColumn("moduleId", 200, 300, 300, "moduleId", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Action", 200, 250, 300, "action", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Service", 200, 250, 300, "service", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Operation", 300, 350, 400, "operation", true, HorizontalAlignmentTableCellRenderer.LEFT());

			addColumn("contractId", 100, 100, 100, "contractId", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Пользователь", 100, 100, -1, "userId", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValueAt(UnregRequestRecord val, int column) throws Exception {

			String identifier = getIdentifier(column);
			final Object o;
			// Example: moduleId "0" shows as Kernel, "p12" as a plugin entry ending in [#12], and
			// "5" as a module entry ending in [#5], each with the record's module name.
			switch (identifier) {
				case "moduleId":
					final String moduleId = val.getModuleId();
					if ("0".equals(moduleId))
						o = "Kernel";
					else {
						// A leading p marks a plugin; the prefix is removed before the number is
						// parsed.
						if (val.getModuleId().startsWith("p")) {
							final int pluginId = Utils.parseInt(moduleId.substring(1));
							o = "Плагин: " + val.getModuleName() + " [#" + pluginId + "]";
						} else {
							final int id = Utils.parseInt(moduleId);
							o = "Модуль: " + val.getModuleName() + " [#" + id + "]";
						}
					}
					break;
				case "userId":
					// The raw user id is replaced with the name from getUserName.
					o = getUserName(val.getUserId());
					break;
				default:
					o = super.getValueAt(val, column);
			}
			return o;
		}

	}

	@Override
	protected void initActions() {

		new BGActionRefresh(this, (e) -> {
			// Requests the page now held by pages; the result carries the rows and the updated
			// page with its record count.
			SearchResult<UnregRequestRecord> searchResult = getWebService(RoleService.class, 0).searchUnregRequestRecordList(pages.getPage());

			logTableModel.setData(searchResult.getList());
			pages.setPage(searchResult.getPage());
			recordCountLabel.setText("Всего записей: " + Utils.formatInteger(searchResult.getPage().getRecordCount()));
		});

		new BGActionNew(this, (e) -> {

		});

		new BGActionEdit(this, (e) -> {

		});

		new BGActionDelete(this, (e) -> {

		});

		new BGDefaultAction(this, "deleteRecords", "Удалить выбранные записи", (e) -> {

			// With nothing selected, no request is sent and the table is not refreshed.
			List<UnregRequestRecord> records = logTableModel.getSelectedRows();
			if (!records.isEmpty()) {
				// records are keyed by service operation or, without a service, by module action
				getWebService(RoleService.class, 0).clearUnregRequestRecordList(
						records
								.stream()
								.map(a -> a.getService() != null
										? "service_" + a.getService() + "_" + a.getOperation()
										: "action_" + a.getModuleId() + "_" + a.getAction())
								.toList());
				performAction("refresh");
			}
		});

		new BGDefaultAction(this, "deleteAllRecords", "Очистить", (e) -> {

			if (ClientUtils.confirmDelete("все записи")) {
				tryCall(() -> {
					// Passes null in place of a key list, unlike deleteRecords, which sends the
					// keys of the selected rows.
					getWebService(RoleService.class, 0).clearUnregRequestRecordList(null);
					performAction("refresh");
				});
			}
		});

		new BGDefaultAction(this, "devReport", "Отчет разработчикам", (e) -> {
			tryCall(() -> {

				StringBuilder sb = new StringBuilder();

				JSONObject json = new JSONObject(getWebService(LicenseService.class, 0).aboutGet());

				// Passes null instead of the paging state, so the report does not depend on the
				// page the table shows.
				SearchResult<UnregRequestRecord> searchResult = getWebService(RoleService.class, 0).searchUnregRequestRecordList(null);

				Set<String> componentIds = new HashSet<>();
				// Groups by distinct module id; a HashSet has no fixed order, so the sections may
				// come in any order.
				searchResult.getList().forEach(c -> componentIds.add(c.getModuleId()));
				for (String componentId : componentIds) {

					// The section title uses the module name of the first record with this id, or
					// ? if there is none.
					String name = searchResult.getList().stream().filter(z -> z.getModuleId().equals(componentId)).findFirst().map(UnregRequestRecord::getModuleName).orElse("?");
					// The kernel section (id "0") begins with the server and client version
					// strings from the license service's about data instead of a banner.
					if ("0".equals(componentId)) {

						sb.append("server " + json.query("/server/versionstring") + "\n");
						sb.append("client " + json.query("/client/versionstring") + "\n\n");
					} else {
						sb.append("################### " + name + " ###################\n\n");
					}

					List<UnregRequestRecord> list = new ArrayList<>(searchResult.getList());
					// Sorted by service with null services last, so records that have only an
					// action come after the service records.
					list.sort(Comparator.comparing(UnregRequestRecord::getService, Comparator.nullsLast(Comparator.naturalOrder())));

					list.stream()
							.filter(f -> componentId.equals(f.getModuleId()))
							.forEach(b -> {
								// A record with an action yields a mask line of module name and
								// action; any other yields a line with service name and operation,
								// using the operation as the title.
								if (b.getAction() != null) {
									sb.append("\t<service id=\"\" mask=\"module=").append(b.getModuleName()).append(";action=").append(b.getAction()).append("\" title=\"").append(b.getAction()).append("\"/>\n");
								} else {
									sb.append("\t<service id=\"\" name=\"").append(b.getService()).append("\" operation=\"").append(b.getOperation()).append("\" title=\"").append(b.getOperation()).append("\"/>\n");
								}
							});

					sb.append("\n");
				}

				// The report is shown in a scrollable 30 by 80 text area inside an information
				// dialog.
				BGTextArea textArea = new BGTextArea(30, 80);
				textArea.setText(sb.toString());

				JOptionPane.showMessageDialog(
						JOptionPane.getRootFrame(),
						new JScrollPane(textArea),
						"Отчет разработчикам",
						JOptionPane.INFORMATION_MESSAGE);
			});
		});

		new BGDefaultAction(this, "recheck", "Перепроверить", (e) -> {

			tryCall(() -> {
				// Asks the server to recheck the records, then reloads the table to show the
				// result.
				getWebService(RoleService.class, 0).recheckUnregRequestRecordList();
				performAction("refresh");
			});
		});

	}
}
