/*
 * Shows scheduler package tasks and their dependent tasks in one table, filters them on the client
 * by module and status, and sends edit, delete, run-now and enable/disable requests to
 * SchedulerService. jbInit builds the filter, status and table panels, loads the module list, then
 * runs the "refresh" action. Refresh fetches every package into packageTaskDatas, and doFilter
 * rebuilds the table rows from that list: one row per package, then one row per dependent task.
 * TaskTableModel and TitleTableCellRenderer both check whether a row carries a dependent task to
 * decide which values, fonts and indents it gets.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Панель планировщика.
 */
public class SchedulerTaskPanel extends BGUPanel {

	/**
	 * These keys are shared by the popup menu items and the DefaultAction registrations in
	 * initActions, so performAction only finds the action if both use the same string.
	 */
	private static final String RUN_NOW_ACTION = "task.runnow";
	private static final String DISABLE_ENABLE_TASK_ACTION = "task.disableEnable";

	private static final long serialVersionUID = 1L;

	private BGUComboBox<IdTitle> filterStatusComboBox = new BGUComboBox<>();
	private BGUComboBox<KeyValue> filterModuleComboBox = new BGUComboBox<>();

	private TaskTableModel taskTableModel;
	private BGUTable taskTable;

	/**
	 * Holds the last list fetched by refresh; doFilter filters this list in memory and does not
	 * call the server.
	 */
	private List<PackageTaskData> packageTaskDatas;

	private JLabel statusLabel = new JLabel();

	private SchedulerService schedulerService;

	/**
	 * Module and plugin entries from the server; an entry with key "-1" is shown as a separator in
	 * the module filter.
	 */
	protected List<KeyValue> modules;

	/**
	 * Ids 1, 5 and 10 are matched against task priorities in getPriorityTitle; index 1
	 * ("нормальный") is the fallback for any other value.
	 */
	protected List<IdTitle> priorityItems = Arrays.asList( //
			new IdTitle(1, "минимальный"), //
			new IdTitle(5, "нормальный"), //
			new IdTitle(10, "максимальный"));

		
	/**
	 * Id -1 turns the status filter off; 0 and 1 are compared with TaskStatus.getStatus() in
	 * doFilter.
	 */
	protected List<IdTitle> statusItems = Arrays.asList( //
			new IdTitle(-1, "------"), //
			new IdTitle(0, "выключена"), //
			new IdTitle(1, "включена"));


	public SchedulerTaskPanel(ClientContext ctx) {
		super(ctx);
	}

	@Override
	protected void jbInit() throws Exception {
		setLayout(new GridBagLayout());
		add(getTopPanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0));
		add(getTablePanel(), new GridBagConstraints(0, 1, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		// Reloads the task list every time the panel gains focus, so changes saved in a TaskEditor
		// appear once focus comes back.
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				performAction("refresh");
			}
		});

		// The module combo box must be filled before the first refresh, because doFilter reads its
		// selected item.
		setData();
		performAction("refresh");
	}

	private JPanel getTopPanel() {
		JPanel ret = new JPanel(new GridBagLayout());
		ret.add(getFilterPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ret.add(getStatusPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0., 0., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		return ret;
	}

	private JPanel getFilterPanel() {
		filterModuleComboBox.addActionListener(e -> doFilter());

		filterStatusComboBox.setData(statusItems);
		// Index 2 is "включена" (id 1), so the panel opens showing packages that are enabled or
		// have an enabled dependent task.
		filterStatusComboBox.setSelectedIndex(2);
		filterStatusComboBox.addActionListener(e -> doFilter());

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder("Фильтр"));

		panel.add(new JLabel("Модуль: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 3, 0), 0, 0));
		panel.add(filterModuleComboBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 3, 5), 0, 0));

		panel.add(new JLabel("Статус: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 25, 3, 0), 0, 0));
		panel.add(filterStatusComboBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 3, 5), 0, 0));

		return panel;
	}

	private JPanel getStatusPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder("Статус планировщика"));

		panel.add(statusLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));

		return panel;
	}

	private JPanel getTablePanel() {
		taskTableModel = new TaskTableModel();
		taskTable = new BGUTable(taskTableModel);
		taskTable.setAutoRowHeight(true);
		taskTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		taskTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A left double click edits the selected task. A right click opens the popup only
				// when it lands on a row that is already selected, so the menu always acts on the
				// visible selection.
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
					performAction("edit");
				}

				if (e.getButton() == MouseEvent.BUTTON3) {
					if (taskTableModel.isInSelectedRowIndex(taskTable.rowAtPoint(e.getPoint()))) {
						showPopup(e.getX(), e.getY());
					}
				}
			}
		});

		JPanel ret = new JPanel(new GridBagLayout());
		ret.add(new JScrollPane(taskTable), new GridBagConstraints(0, 1, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

		return ret;
	}
	
	private void showPopup(int x, int y) {
		JPopupMenu popup = new JPopupMenu();
		// "Выполнить сейчас" is offered only for a single selection because the run-now action
		// reads just one selected row.
		if(taskTable.getSelectedRowCount() == 1) {
			JMenuItem runNowItem = new JMenuItem("Выполнить сейчас");
			runNowItem.addActionListener(e -> performAction(RUN_NOW_ACTION));
			popup.add(runNowItem);
		}
		JMenuItem enableDisableItem = new JMenuItem("Включить/Выключить задачу");
		enableDisableItem.addActionListener(e -> performAction(DISABLE_ENABLE_TASK_ACTION));
		popup.add(enableDisableItem);
		popup.show(taskTable, x, y);
	}

	private void setData() throws Exception {
		modules = getSchedulerService().getModuleAndPluginList();
		// Entries with key "-1" become BGUComboBox.SEPARATOR2 and all other entries are kept as
		// they are.
		filterModuleComboBox.setData(modules.stream() //
				.map(module -> "-1".equals(module.getKey()) ? BGUComboBox.SEPARATOR2 : module) //
				.toList());
	}
	
	/**
	 * Returns the SchedulerService port obtained from the client context and stores it in
	 * schedulerService.
	 */
	protected SchedulerService getSchedulerService() {
		return Optional.ofNullable(schedulerService) //
				.orElse(schedulerService = getContext().getPort(SchedulerService.class));
	}

	// Применяется фильтр без обращения к серверу
	private void doFilter() {
		// A key starting with "p" selects a plugin and anything else selects a module. For
		// example, "p3" gives plugin id 3 and "12" gives module id 12; id -2 matches every module.
		String filterValue = filterModuleComboBox.getSelectedItem().getKey();

		boolean isPlugin = filterValue.startsWith("p");
		int id = Utils.parseInt(isPlugin ? filterValue.substring(1) : filterValue);

		int filterStatusId = filterStatusComboBox.getSelectedItem().getId();

		List<TaskTableRow> rows = new ArrayList<>();

		packageTaskDatas.forEach(t -> {
			// A package passes the module filter if any of its dependent tasks has the same plugin
			// flag and module id; with no dependent tasks it passes only when id is -2.
			boolean addModule = id == -2;
			addModule = addModule || t.getDependentTasks().stream().anyMatch(dt -> dt.isPlugin() == isPlugin && dt.getModuleId() == id);

			// With filter -1 every package passes. Otherwise a package passes if its own status or
			// any dependent's status matches. For example, with filter 1 a disabled package that
			// has one enabled dependent is still listed.
			boolean addStatus = filterStatusId == -1;
			addStatus = addStatus || t.getTaskStatus().getStatus() == filterStatusId;
			addStatus = addStatus || t.getTaskStatus().getStatus() == filterStatusId ||
					t.getDependentTasks().stream().anyMatch(dt -> dt.getTaskStatus().getStatus() == filterStatusId);

			// A kept package is followed by all of its dependent tasks, including ones that do not
			// match the filters. Each dependent row refers to the same DependentTask object that
			// sits in the package's list.
			if(addModule && addStatus) {
				rows.add(new TaskTableRow().setPackageTaskData(t));
				t.getDependentTasks().forEach(d -> rows.add(new TaskTableRow().setPackageTaskData(t).setDependentTask(d)));
			}
		});

		taskTableModel.setData(rows);
	}

	@Override
	protected void initActions() {
		new BGActionRefresh(this, e -> {
			// Refresh replaces the package list, reapplies the current filters, and then shows the
			// server's active task count in the status label.
			packageTaskDatas = getSchedulerService().packageTaskDataList(-2, false);
			
			doFilter();

			int runTaskCount = getSchedulerService().getActiveTaskCount();
			statusLabel.setText("В очереди " + runTaskCount + " \"тяжелых\" задач");
		}); 

		// New tasks start from an empty PackageTaskData; the editor gets this panel so it can work
		// with it.
		new BGActionNew(this, e -> new TaskEditor("Добавление нового задания", new PackageTaskData(), this).open()); 

		// When a dependent row is selected, the editor still opens its whole package.
		new BGActionEdit(this, e -> taskTableModel.optSelectedRow() //
				.ifPresentOrElse(task -> new TaskEditor("Редактор задания", task.packageTaskData, this).open(), //
						() -> ClientUtils.showErrorMessageDialog("Выберите задание!")));

		new BGActionDelete(this, e -> {
			// Deleting removes the whole package by its id, even when the selected row is a
			// dependent task, and then refreshes after the user confirms.
			TaskTableRow selectedTask = taskTableModel.getSelectedRow();
			if (selectedTask != null) {
				if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
					"Вы уверены, что хотите удалить задачу планировщика?", "Подтверждение удаления",
					JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
						getSchedulerService().deleteTask(selectedTask.packageTaskData.getId());
						performAction("refresh");
					}
			} else {
				ClientUtils.showErrorMessageDialog("Выберите задачу!");
			}
		});

		new DefaultAction(this, RUN_NOW_ACTION, "Выполнить сейчас") {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				// For a dependent row, a new package is built with the same id, schedule, status,
				// priority and comment but only a copy of that dependent, forced to ENABLE, so
				// immediateRun runs just that task even if it is disabled. A package row is sent
				// unchanged.
				TaskTableRow selectedTask = taskTableModel.getSelectedRow();
				DependentTask selectedDependentTask = selectedTask.dependentTask;
				PackageTaskData selectedPackageTaskData = selectedTask.packageTaskData;
				if (selectedDependentTask != null) {
					selectedPackageTaskData = new PackageTaskData()
							.setId(selectedPackageTaskData.getId())
							.setMin(selectedPackageTaskData.getMin())
							.setHour(selectedPackageTaskData.getHour())
							.setDay(selectedPackageTaskData.getDay())
							.setDayOfWeek(selectedPackageTaskData.getDayOfWeek())
							.setMonth(selectedPackageTaskData.getMonth())
							.setPeriod(selectedPackageTaskData.getPeriod())
							.setTaskStatus(selectedPackageTaskData.getTaskStatus())
							.setPriority(selectedPackageTaskData.getPriority())
							.setComment(selectedPackageTaskData.getComment())
							.setDependentTasks(Arrays.asList(selectedDependentTask.copy().setTaskStatus(TaskStatus.ENABLE)));
				}

				getSchedulerService().immediateRun(selectedPackageTaskData);
			}
		};
		
		new DefaultAction(this, DISABLE_ENABLE_TASK_ACTION, "Включить/Выключить задачу") {
			@Override
			public void actionPerformedImpl(ActionEvent e) throws Exception {
				// Each selected row flips its own status. Any status other than ENABLE becomes
				// ENABLE. Because a dependent row holds the same DependentTask object as its
				// package's list, the change is already in the package passed to updateTask. There
				// is one update call per selected row, followed by a single refresh.
				List<TaskTableRow> selectedTasks = taskTableModel.getSelectedRows();
				if (selectedTasks != null && selectedTasks.size() > 0) {
					for(TaskTableRow task : selectedTasks) {
						if(task.dependentTask != null) {
							task.dependentTask.setTaskStatus(task.dependentTask.getTaskStatus() == TaskStatus.ENABLE ? TaskStatus.DISABLE : TaskStatus.ENABLE);
						} else {
							task.packageTaskData.setTaskStatus(task.packageTaskData.getTaskStatus() == TaskStatus.ENABLE ? TaskStatus.DISABLE : TaskStatus.ENABLE);
						}
						getSchedulerService().updateTask(task.packageTaskData);
					}
					performAction("refresh");
				} else {
					ClientUtils.showErrorMessageDialog("Выберите задачу!");
				}
			}
		};
	}
	
	/**
	 * A package row has a null dependentTask, while a dependent row holds both the dependent task
	 * and the package that owns it.
	 */
	class TaskTableRow {
		private PackageTaskData packageTaskData;
		private DependentTask dependentTask;
		public PackageTaskData getPackageTaskData() {
			return packageTaskData;
		}
		public DependentTask getDependentTask() {
			return dependentTask;
		}
		public TaskTableRow setPackageTaskData(PackageTaskData packageTaskData) {
			this.packageTaskData = packageTaskData;
			return this;
		}
		public TaskTableRow setDependentTask(DependentTask dependentTask) {
			this.dependentTask = dependentTask;
			return this;
		}
	}

	// Модель таблицы задач
	class TaskTableModel extends BGTableModel<SchedulerTaskPanel.TaskTableRow> {

		public TaskTableModel() {
			super(TaskTableModel.class.getName());
		}

		/**
		 * Takes a view row index, such as the one from rowAtPoint, and reports whether it is one
		 * of the table's selected rows.
		 */
		public boolean isInSelectedRowIndex(int rowAtPoint) {
			int[] indices = table.getSelectedRows();
			for(int index = 0; index < indices.length; index++) {
				if(indices[index] == rowAtPoint) return true; 
			}
			return false;
		}

		@Override
		protected void initColumns() {
			// The column identifiers here are the keys that getValue switches on; "comment" and
			// "start" are also listed, and getValue handles them itself.
			addColumn("№", 40, 50, 60, "id", false, DecimalTableCellRenderer.INTEGER());
			addColumn("Модуль", -1, 150, 150, "moduleName", false);
			addColumn("Название задачи", 150, 200, -1, "title", false, new TitleTableCellRenderer());
			addColumn("Комментарий", 50, 100, -1, "comment");
			addColumn("Период", 160, 170, 180, "periodString", false, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Статус", -1, 110, 110, "taskStatus", false, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Приоритет", -1, 120, 120, "priorityTitle", false, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Время запуска", -1, -1, -1, "start");
		}
		
		/**
		 * Package rows show id, a title with the dependent-task count, period and schedule, and a
		 * blank module. Dependent rows show their own title, comment and module name, with id,
		 * period and schedule left blank.
		 */
		public Object getValue(TaskTableRow val, int column) throws Exception {
			boolean isPackage = val.dependentTask == null;

			switch (getIdentifier(column)) {
				case "id":
					return isPackage ? val.packageTaskData.getId() : "";
				case "title":
					if (isPackage) {
						return "Пакетное задание (Задач: "  + val.packageTaskData.getDependentTasks().size() + ")";
					} 
					return val.dependentTask.getTitle();
				case "periodString":
					return isPackage ? TimeUtils.formatPeriod(val.packageTaskData.getPeriod()) : "";
				case "comment":
					return isPackage ? val.packageTaskData.getComment() : val.dependentTask.getComment();
				case "moduleName":
					return isPackage ? "" : val.getDependentTask().getModuleName();
				case "taskStatus":
					return getStatusTitle(val);
				case "priorityTitle":
					return getPriorityTitle(val);
				case "start":
					return isPackage ? start(val.packageTaskData) : "";
			}
			return super.getValue(val, column);
		}
		
		/**
		 * The dependent task's status title is used first, then the package's; if neither has a
		 * status, the result is an empty string.
		 */
		private String getStatusTitle(TaskTableRow val) {
			return Optional.ofNullable(val.dependentTask) //
					.map(DependentTask::getTaskStatus) //
					.map(TaskStatus::getStatusTitle) //
					.orElse(Optional.ofNullable(val.packageTaskData) //
							.map(PackageTaskData::getTaskStatus) //
							.map(TaskStatus::getStatusTitle) //
							.orElse(""));
		}

		/**
		 * A dependent priority of 0 means the package priority is used instead. For example, a
		 * dependent with priority 0 in a package with priority 10 shows "максимальный", and a
		 * priority of 7 shows "нормальный".
		 */
		private String getPriorityTitle(TaskTableRow val) {
			int priority = val.dependentTask != null ? val.dependentTask.getPriority() : val.packageTaskData.getPriority();
			if (priority == 0)
				priority = val.packageTaskData.getPriority();

			for (IdTitle idTitle : priorityItems)
				if (idTitle.getId() == priority)
					return idTitle.getTitle();

			return priorityItems.get(1).getTitle();
		}

		/**
		 * Builds a schedule summary in the order month, days of month, days of week, hours,
		 * minutes. Each field is unpacked with base 1 for calendar fields and 0 for time fields.
		 * If every field unpacks to "*", the text is "Каждую минуту".
		 */
		private String start(PackageTaskData val) {
			String result = getTimeString(null, "Месяц", Utils.unpackValues(val.getMonth(), 1));
			result = getTimeString(result, "Дни месяца", Utils.unpackValues(val.getDay(), 1));
			result = getTimeString(result, "Дни недели", Utils.unpackValues(val.getDayOfWeek(), 1));
			result = getTimeString(result, "Часы", Utils.unpackValues(val.getHour(), 0));
			result = getTimeString(result, "Минуты", Utils.unpackValues(val.getMin(), 0));

			return result == null ? "Каждую минуту" : result;
		}

		/**
		 * A "*" value adds nothing. Other values are appended as "title: value" with "; " as the
		 * separator. For example, if hours unpack to "3" and minutes to "0", the result is "Часы:
		 * 3; Минуты: 0".
		 */
		private String getTimeString(String str, String title, String val) {
			String result = "*".equals(val) ? null : title + ": " + val;
			return result == null ? str : str == null ? result : str + "; " + result;
		}
	}

	// Рисует титул задачи (пакета или нет)
	public class TitleTableCellRenderer extends DefaultTableCellRenderer {
		private Font normal = null;
		private Font packet = null;
		private Font old = null;

		/**
		 * Package titles use a bold font and dependent titles an italic font, both 5% larger than
		 * the default plain font.
		 */
		public TitleTableCellRenderer() {
			old = getFont().deriveFont(Font.PLAIN);
			packet = old.deriveFont(Font.BOLD).deriveFont(old.getSize2D() * 1.05f);
			normal = old.deriveFont(Font.ITALIC).deriveFont(old.getSize2D() * 1.05f);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			TaskTableModel tableModel = (TaskTableModel)table.getModel();
			// The view index is converted to the model index so the right row is read even when
			// the table is sorted.
			TaskTableRow tableRow = tableModel.getRows().get(table.convertRowIndexToModel(row));
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Dependent rows get a 20-pixel left indent, against 3 pixels for package rows, so
			// dependents appear nested under their package.
			int left = tableRow.dependentTask != null ? 20 : 3;
			setBorder(BorderFactory.createEmptyBorder(1, left, 1, 3));

			setFont(tableRow.dependentTask == null ? packet : normal);

			return this;
		}
	}
}
