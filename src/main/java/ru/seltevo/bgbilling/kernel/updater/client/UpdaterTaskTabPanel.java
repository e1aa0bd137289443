/*
 * Shows a tab with the paged list of updater tasks on the left and, on the right, a table of task
 * runs above a read-only execution log. Tasks are fetched through a lazily obtained
 * UpdaterTaskService port by the refresh action registered in the constructor, which is requested
 * each time the panel is shown. A refresh rebuilds the list as one panel per task and sets the
 * list's preferred height so the scroll pane can scroll it, while the scroll pane's resize
 * listener recomputes that height from the laid-out items. The pages control is shared by the
 * refresh, which reads and replaces its page, and the filter row that displays it.
 */
package ru.seltevo.bgbilling.kernel.updater.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTask;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLog;
import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTaskLogStatus;
import ru.seltevo.bgbilling.kernel.updater.common.service.UpdaterTaskService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class UpdaterTaskTabPanel
	extends BGUTabPanel
{

	public static final String TAB_ID = "updater";

	private JTextArea log = null;
	private RunLogTableModel logTableModel = null;
	/**
	 * Container of the per-task panels, emptied and refilled on every refresh and shown inside the
	 * left scroll pane.
	 */
	private JPanel list = new JPanel(new GridBagLayout());
	/**
	 * Holds the current page: read before each search and replaced with the page that comes back
	 * in the result.
	 */
	private BGControlPanelPages pages = new BGControlPanelPages();
	private UpdaterTaskService updaterTaskService = null;

	public UpdaterTaskTabPanel() {
		this(new ClientContext("kernel.update", 0, 0, ""));
	}

	public UpdaterTaskTabPanel(ClientContext clientContext) {
		super(clientContext, TAB_ID, "Обновления");

		new AbstractBGUPanel.BGActionRefresh(this, e -> {
			// A null filter is passed, and the page from the result is written back so the pages
			// control shows what the server returned.
			SearchResult<UpdaterTask> searchResult = getUpdaterTaskService().searchUpdaterTask(null, pages.getPage());

			pages.setPage(searchResult.getPage());

			// Old item panels must be removed before the new ones are added, otherwise each
			// refresh would append a second copy of the list.
			list.removeAll();

			int gridy = 0;
			// A throwaway JList supplies the look-and-feel list background, so the item panels
			// look like list cells.
			Color bgColor = new JList().getBackground();
			for (UpdaterTask updaterTask : searchResult.getList()) {
				// Items take rows 0 to n-1 with weighty 0 and an inset of 5 on every side.
				list.add(getItemListPanel(updaterTask, bgColor),
						new GridBagConstraints(0, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
			}
			// The trailing glue has weighty 1 and absorbs the leftover height, keeping the items
			// packed at the top when they don't fill the view.
			list.add(Box.createGlue(),
					new GridBagConstraints(0, gridy++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));

			// The new items have no layout yet, so the preferred height is estimated from their
			// preferred sizes until the next resize measures them.
			int height = 0;
			for (Component component : list.getComponents()) {
				// Only JPanel children are counted, so the glue filler is left out; three items of
				// preferred height 60 give 3 × (60 + 10) = 210.
				if (component instanceof JPanel) {
					height += component.getPreferredSize().height + 10;
				}
			}
			// Keeps the current width; revalidate and repaint make the scroll pane pick up the new
			// size and draw the replaced children.
			list.setPreferredSize(new Dimension(list.getWidth(), height));
			list.revalidate();
			list.repaint();

		});

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent componentEvent) {
				// The list is reloaded whenever the tab becomes visible, not only on an explicit
				// refresh.
				performAction("refresh");
			}
		});
	}

	/** Возвращает репрезентацию данных обновления(заголовок, комент, дата запуска, id) в виде панельки. */
	private JPanel getItemListPanel(UpdaterTask updaterTask, Color bgColor)
		throws Exception
	{
		JLabel idLabel = new JLabel(updaterTask.getId() > 0 ? " [#" + updaterTask.getId() + "]" : "");
		JLabel dateLabel = new JLabel("Запуск: " + TimeUtils.formatFullDate(updaterTask.getRunDate()));
		JLabel titleLabel = new JLabel(updaterTask.getTitle());
		// A JTextArea is used rather than an HTML label: line and word wrapping keep long comments
		// readable, and editing is switched off so it behaves like a label.
		JTextArea commentLabel = new JTextArea(2, 2);
		commentLabel.setText(updaterTask.getComment());
		commentLabel.setFont(new Font("SansSerif",  Font.ITALIC, 11));
		commentLabel.setForeground(new Color(150, 150, 150));
		commentLabel.setLineWrap(true);
		commentLabel.setWrapStyleWord(true);
		commentLabel.setEditable(false);

		JPanel titlePanel = new JPanel(new GridBagLayout());
		// The title row is transparent so the item's list background shows through it.
		titlePanel.setOpaque(false);
		titlePanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,   GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		titlePanel.add(dateLabel,  new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,   GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		titlePanel.add(idLabel,    new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,   GridBagConstraints.NONE, new Insets(3, 20,3, 3), 0, 0));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(bgColor);
		panel.add(titlePanel,    new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		panel.add(commentLabel,  new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 30,3, 3), 0, 0));
		return panel;
	}

	private UpdaterTaskService getUpdaterTaskService() {
		// The port is fetched on first use and stored in the field by the orElseGet supplier;
		// later calls reuse it, while a null port would be requested again on the next call.
		return Optional.ofNullable(updaterTaskService).orElseGet(() -> updaterTaskService = getContext().getPort(UpdaterTaskService.class));
	}

	protected void jbInit()
		throws Exception
	{
		// The left side holds the task list, the right side the run table and the execution log.
		BGSplitPaneNoBorder splitPaneNoBorder = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getUpdaterListPanel(), getUpdaterLogPanel(), 1000L);
		setLayout(new GridBagLayout());
		add(splitPaneNoBorder, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	//==================================================================================================================
	// GUI

	/** Возвращает панель со списоком обновлений. */
	private JPanel getUpdaterListPanel() {
		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// The preferred height is the sum of each item's current height plus 10, which
				// matches the 5+5 vertical insets. It uses the sizes from the last layout; a refresh
				// sets an estimate from the preferred sizes in between.
				Dimension d = scrollPane.getViewport().getSize();
				int height = 0;
				for (Component component : list.getComponents()) {
					if (component instanceof JPanel) {
						height += ((JPanel) component).getHeight() + 10;
					}
				}
				// Taking the viewport width makes the list exactly as wide as the visible area, so
				// the item panels stretch to it and only the height decides scrolling.
				list.setPreferredSize(new Dimension(d.width, height));
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new TitledBorder("Список заданий"));
		panel.add(getUpdaterListFilterPanel(),
				new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		panel.add(scrollPane,
				new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		return panel;
	}

	/** Возвращает панель с полями фильтров для списка обновлений. */
	private JPanel getUpdaterListFilterPanel() {
		BGUComboBox<UpdaterTaskLogStatus> status = new BGUComboBox<>();
		// Every UpdaterTaskLogStatus value is offered in the combo box.
		status.setData(Arrays.asList(UpdaterTaskLogStatus.values()));

		int gridx = 0;
		JPanel panel = new JPanel(new GridBagLayout());
        panel.add(status,     new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		// The glue has weightx 1 and pushes the pages control to the right edge, leaving the combo
		// box at the left.
		panel.add(Box.createHorizontalGlue(),
				  new GridBagConstraints(gridx++, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(pages,
				  new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
		return panel;
	}

	/** Возвращает панель с логами по обновлению. */
	private JPanel getUpdaterLogPanel() {
		// Vertical split: the run table on top, the execution log below.
		BGSplitPaneNoBorder splitPaneNoBorder = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, getRunLogPanel(), getLogPanel(), 300L);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(splitPaneNoBorder, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		return panel;
	}

	/** Возвращает панель с списком запусков обновления. */
	private JPanel getRunLogPanel() {
		// Sets the field that keeps the run-table model for the tab; the model is named after its
		// own class.
		logTableModel = new RunLogTableModel(RunLogTableModel.class.getName());
		BGUTable logTable = new BGUTable(logTableModel);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new TitledBorder("Лог запуска(ов)"));
		panel.add(new JScrollPane(logTable), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		return panel;
	}

	/* Возвращает панель с логом выполнения обновления. */
	private JPanel getLogPanel() {
		log = new JTextArea(10, 50);
		log.setMargin(new Insets(3, 3, 3, 3));
		log.setLineWrap(true);
		log.setWrapStyleWord(true);
		log.setEditable(false);

		Dimension dimension = new Dimension(300, 300);
		JScrollPane scrollPane = new JScrollPane(log);
		// A minimum and preferred size of 300x300 keep the split panes from shrinking the log area
		// below that size.
		scrollPane.setMinimumSize(dimension);
		scrollPane.setPreferredSize(dimension);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new TitledBorder("Лог выполнения"));
		panel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		return panel;
	}


	/** Таблица запусков лога. */
	class RunLogTableModel
		extends BGTableModel<UpdaterTaskLog>
	{
		public RunLogTableModel(String name) {
			super(name);
		}

		/**
		 * Each column is tied by its identifier to an UpdaterTaskLog value: runDate, status and
		 * userId.
		 */
		protected void initColumns() {
			addColumn("Дата",         180,  180,  180, "runDate", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
			addColumn("Статус",      -1,  -1,  -1, "status", true, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Пользователь", 200,  200,  200, "userId", true, HorizontalAlignmentTableCellRenderer.CENTER());
		}

		@Override
		public Object getValue(UpdaterTaskLog value, int columnIndex)
				throws Exception {
			String identifier = getIdentifier(columnIndex);
			// The status column shows the status title instead of the status object; every other
			// column falls through to the base model's lookup by identifier.
			if ("status".equals(identifier)) {
				return value.getStatus().getTitle();
			}
			return super.getValue(value, columnIndex);
		}
	}
}
