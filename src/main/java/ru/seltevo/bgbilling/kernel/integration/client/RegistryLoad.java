/*
 * Swing panel for one kind of register, payments or charges as chosen by type, that lists
 * registers for a period and uploads a file as a new register. It also processes, rolls back,
 * views and deletes registers through IntegrationService. The constructor builds the layout and
 * wires a double click on the register table to viewRegister, which fills the items table and the
 * load-log text area. setData reloads the register list for the current period and does nothing
 * until init has set the init flag; init also fills the load-pattern combo for the same type. Each
 * action that changes a register on the server ends by calling setData, so the list shows its new
 * state.
 */
package ru.seltevo.bgbilling.kernel.integration.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import ru.seltevo.bgbilling.client.common.BGControlPanelDateNoB;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNavigation;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSelectFilePanel;
import ru.seltevo.bgbilling.client.common.BGSplitPane;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGToolTip;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.bgbilling.kernel.integration.common.service.IntegrationService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.io.Base64;
import ru.seltevo.common.model.Result;

/**
 * Основной класс окна для загрузки как платежей, так и расходов, ведение реестров
 */
public abstract class RegistryLoad extends BGPanel
{
	/**
	 * Values for type, sent unchanged to the service calls: PAYMENT selects payment patterns and
	 * registers, CHARGE selects charge ones.
	 */
	protected static final int PAYMENT = 0;
	protected static final int CHARGE = 1;
	
	//Названия для полей моделей данных таблиц
	private static final String NAME_DATE 		= "date";
	/**
	 * Data names passed to addColumn in RegistersTableModel, one for each column after the id
	 * column.
	 */
	private static final String NAME_PATTERN_TITLE = "patternTitle";
	private static final String NAME_TITLE 		= "title";
	private static final String NAME_STATUS 	= "status";
	private static final String NAME_COUNT 		= "stringsCount";
	private static final String NAME_ERROR_COUNT = "errorCount";
	private static final String NAME_SUMMA 		= "summ";
	
	/*
	 * Данное поле определяет на загрузку чего настроено окно:
	 * на загрузку платежей или расходов; 
	 * согласно данному полю выбирается список шаблонов обработки реестра
	 */
	protected int type = PAYMENT;
	
	//Заголовок вкладки
	protected String tabName = ""; 
	
	//************************************************************************************
	//Переменные окна
	private JTabbedPane reportAndViewPanel = new JTabbedPane();
	
	/**
	 * Period filter read by setData; the constructor sets both ends to the current day.
	 */
	private BGControlPanelPeriodNavigation periodPanel = new BGControlPanelPeriodNavigation();
	
	/**
	 * Holds the items of the register opened by viewRegister; it is shown in the second tab of
	 * reportAndViewPanel, whose title is tabName.
	 */
	private OpperationTableModel opperationTableModel = new OpperationTableModel(OpperationTableModel.class.getName());
	
	protected BGUTable registerItemsTable = new BGUTable(opperationTableModel);
	
	/**
	 * Registers for the filter period. Its selected row drives processing, rollback and
	 * double-click viewing; its selected rows drive deleteItem.
	 */
	private RegistersTableModel tableModel = new RegistersTableModel();
	
	private BGUTable registersTable = new BGUTable(tableModel);
	
	/**
	 * Read-only load log of the viewed register, filled from the result attribute "load_log" and
	 * emptied after a deletion.
	 */
	private JTextArea loadReport_TA = new JTextArea();
	
	private BGSelectFilePanel selectFilePanel = new BGSelectFilePanel(false, true, false);
	
	/**
	 * Load patterns for type, filled by init. An entry whose key is "0" counts as no choice, and
	 * only the part of the key before the first ':' is sent to loadRegister.
	 */
	private BGUComboBox<KeyValue> pattern_CB = new BGUComboBox<KeyValue>();
	
	private BGTextField title_TF = new BGTextField();
	
	/**
	 * Register date; loading is refused while its date string is empty.
	 */
	private BGControlPanelDateNoB datePanel = new BGControlPanelDateNoB();
	//************************************************************************************
	
	/**Интерфейс вызова сервисов интеграции*/
	private IntegrationService integrationService = null;
	
	public RegistryLoad(int type, String tabName)
	{
		super();
		
		// type and tabName are set before jbInit, so the items tab gets its title and init later
		// asks for patterns of the right type.
		this.type = type;
		this.tabName = tabName;
		
		this.module = "integration";
		
		tryCall(() -> jbInit());
		
		registersTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only double clicks open a register; a single click just moves the selection.
				if (e.getClickCount() == 2)
				{
					Register row = tableModel.getSelectedRow();
					if (row != null)
						viewRegister(row.getId());
				}
			}
		});
		
		// The first query covers a single day, from today to today.
		LocalDate now = LocalDate.now();
		periodPanel.setDateFrom(now);
		periodPanel.setDateTo(now);
		
		// Does nothing unless the init flag is already set; otherwise it loads today's registers.
		setData();
	}
	
	/**
	 * Tab 0 holds the load log and tab 1 the register items; viewRegister selects index 0, so the
	 * log must stay first. The filter and action panels share the top row, with the action panel
	 * taking the extra width (weightx 1.0). The split pane spans both columns and takes all the
	 * remaining height.
	 */
	private void jbInit() throws Exception
	{
		loadReport_TA.setEditable(false);
		loadReport_TA.setBorder(new EmptyBorder(3, 5, 3, 5));
		reportAndViewPanel.setBorder(new BGTitleBorder(" Лог загрузки / просмотр реестра"));
		reportAndViewPanel.add("Лог загрузки", getPanel(loadReport_TA));
		reportAndViewPanel.add(tabName, new JScrollPane(registerItemsTable));
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(getRegisterActionsPanel(), BorderLayout.NORTH);
		panel.add(reportAndViewPanel, BorderLayout.CENTER);
		
		BGSplitPane splitPane = new BGSplitPane(
					JSplitPane.VERTICAL_SPLIT, 
					getRegistersPanel(), 
					panel);
		
		setLayout(new GridBagLayout());
		add(getFilterPanel(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		add(getActionPanel(), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
				new Insets(0, 0, 0, 0), 0, 0));
		add(splitPane, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
	}
	
	private JPanel getRegistersPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder(" Реестры "));
		
		panel.add(new JScrollPane(registersTable),  new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		
		return panel;
	}
	
	/**
	 * gridwidth 0 equals GridBagConstraints.REMAINDER, so the scrolled component fills the row
	 * inside a 3-pixel inset.
	 */
	private JPanel getPanel(JComponent component)
	{
		JPanel panel = new JPanel(new GridBagLayout());		
		panel.add(new JScrollPane(component),  new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 3, 3, 3), 0, 0));
		return panel;
	}
	
	/**
	 * Controls read by loadButton_actionPerformed, laid out in one row: file, date, pattern and
	 * title. Of the extra width, the file panel gets 0.8 and the title field 0.2.
	 */
	private JPanel getRegisterActionsPanel()
	{
		JButton loadButton = new JButton();
		loadButton.setText("Загрузить");
		loadButton.addActionListener(e -> loadButton_actionPerformed(e));
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder(" Загрузка реестра "));
		
		panel.add(new JLabel("Файл:"), new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 0), 0, 0));
		panel.add(selectFilePanel, new GridBagConstraints(1, 0, 1, 1, 0.8, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 5, 5, 0), 0, 0));
		
		panel.add(new JLabel("Дата:"), new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 0), 0, 0));
		panel.add(datePanel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 0), 0, 0));
		
		panel.add(new JLabel("Шаблон:"), new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 0), 0, 0));
		panel.add(pattern_CB, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 0), 0, 0));
		
		panel.add(new JLabel("Название:"), new GridBagConstraints(8, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 0), 0, 0));
		panel.add(title_TF, new GridBagConstraints(9, 0, 1, 1, 0.2, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 5, 5, 0), 0, 0));
		
		panel.add(loadButton,new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 5), 0, 0));
		
		return panel;
	}
	
	private JPanel getFilterPanel()
	{
		JButton filterButton = new JButton();
		filterButton.setText(">>");
		// Reruns setData with the period currently set in periodPanel.
		filterButton.addActionListener(e -> setData());
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Период:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));
		panel.add(periodPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 3,
						0, 0), 0, 0));
		panel.add(Box.createHorizontalStrut(8), new GridBagConstraints(2, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		panel.add(filterButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));
		BGSwingUtilites.wrapBorder(panel, " Фильтр ");
		
		return panel;
	}
	
	private JPanel getActionPanel()
	{
		JButton processButton = new JButton();
		processButton.setText("Провести реестр");
		processButton.addActionListener(e -> processButton_actionPerformed());
		
		JButton rollBackButton = new JButton();
		rollBackButton.setText("Откатить реестр");
		rollBackButton.addActionListener(e -> rollBackButton_actionPerformed());
		
		JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		actionPanel.setBorder(new BGTitleBorder(" Управление реестром "));
		actionPanel.add(processButton);
		actionPanel.add(rollBackButton);
		
		return actionPanel;
	}
	
	
	/**
	 * Replaces the register table contents with the service's list for type and the current
	 * period; it does nothing while init is false.
	 */
	public void setData()
	{
		if (!init)
			return;
		
		tryCall(() -> 
		{
			tableModel.setData(getIntegrationService().searchRegistersRowList(
					type, periodPanel.getPeriod()).getList());
		});
	}
	
	/**
	 * Метод возвращает интерфейс сеовисов загрузки.
	 */
	protected IntegrationService getIntegrationService()
	{
		// Obtains the service from the context via getPort with index 0 and assigns it to
		// integrationService before returning it.
		return Optional.ofNullable(integrationService).orElse(integrationService = getContext().getPort(IntegrationService.class, 0));
	}
	
	protected void init()
	{
		// The flag is set first, so setData calls made from now on actually query the service; the
		// register list itself is not reloaded here.
		init = true;
		tryCall(() -> pattern_CB.setData(getIntegrationService().getLoadPatternList(type)));
	}
	
	/**
	 * Needs a selected register and a YES answer. After processRegister returns, a message is
	 * shown and the list is reloaded. If the service throws, the rest of the lambda is skipped, so
	 * neither the message nor the reload happens.
	 */
	public void processButton_actionPerformed()
	{
		Register row = tableModel.getSelectedRow();
		if (row == null)
		{
			BGToolTip.showErrorMessage(registersTable, "Не выбран реестр для обработки");
			return;
		}
		
		if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Провести реестр?", "Проводка",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			tryCall(() -> 
			{
				getIntegrationService().processRegister(type, row.getId());
				ClientUtils.showMessageDialog("Реестр проведен");
				setData();
			});
		}
	}
	
	/**
	 * Same flow as processing but with rollbackRegister; with no selected register it returns
	 * without any message, unlike processing.
	 */
	public void rollBackButton_actionPerformed()
	{
		Register row = tableModel.getSelectedRow();
		if (row == null)
			return;
		
		if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Откатить реестр?", "Откат",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			tryCall(() -> 
			{
				getIntegrationService().rollbackRegister(type, row.getId());
				ClientUtils.showMessageDialog("Произведен откат реестра");
				setData();
			});
		}
	}
	
	/**
	 * Called after a double click and after a successful load. It fetches the register items,
	 * shows them and the load log, and switches to the log tab. Errors are reported in a dialog
	 * that includes the exception text rather than going through tryCall.
	 */
	private void viewRegister(int id)
	{
		try
		{
			Result<RegisterItem> result = getIntegrationService().registerItems(id);
			
			opperationTableModel.setData(result.getList());
			loadReport_TA.setText(result.getAttribute("load_log"));
			reportAndViewPanel.setSelectedIndex(0);
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog("Ошибка запроса содержимого реестра " + ex.toString());
		}
	}
	
	/**
	 * Checks the file, then the pattern, then the date, and stops at the first missing one with a
	 * dialog.
	 */
	public void loadButton_actionPerformed(ActionEvent e)
	{
		File file = selectFilePanel.getSelectedFile();
		if (file == null)
		{
			ClientUtils.showErrorMessageDialog("Выберите файл!");
			return;
		}
		
		KeyValue pattern = pattern_CB.getSelectedItem();
		if (pattern == null || pattern.getKey().equals("0"))
		{
			ClientUtils.showErrorMessageDialog("Выберите шаблон загрузки!");
			return;
		}
		
		String date = datePanel.getDateString();
		if (Utils.isEmptyString(date))
		{			
			ClientUtils.showErrorMessageDialog("Введите дату реестра!");
			return;
		}
		
		String title = title_TF.getText();
		// A blank title falls back to the file name, e.g. "march.csv".
		if (Utils.isBlankString(title))
			title = file.getName();
		
		// The file content is sent Base64-encoded; if reading fails, tryReturn's fallback null
		// becomes encodedFile and is still passed to loadRegister.
		String encodedFile = tryReturn(() -> Base64.encode(new FileInputStream(file)), null);
		
		try 
		{
			// A pattern key such as "12:bank" is sent as "12".
			int id = getIntegrationService().loadRegister(
					pattern.getKey().split(":")[0],
					type, 
					encodedFile,
					datePanel.getDate(),
					title);
			// The list is reloaded here and in the catch block, so it is refreshed whether the
			// load succeeds or fails; on success the new register is then opened by its returned
			// id.
			setData();
			
			viewRegister(id);
		}
		catch (Exception e1) 
		{
			setData();
			ClientUtils.showErrorMessageDialog(e1);
		}
	}
	
	/**
	 * Deletes the selected registers one by one after a single confirmation. An exception ends the
	 * loop, so registers after the failing one remain, and the log is then not cleared.
	 */
	@Override
	public void deleteItem()
	{
		List<Register> registersRows = tableModel.getSelectedRows();
		if (!registersRows.isEmpty())
		{
			if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить реестр(ы)?", "Удаление",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				tryCall(() -> 
				{
					for (Register registersRow : registersRows)
						getIntegrationService().deleteRegister(type, registersRow.getId());
					loadReport_TA.setText("");
					setData();
				});
			}
		}
	}

	/**
	 * Columns: the id column, then date, pattern name, title, status, line count, error count and
	 * sum.
	 */
	class RegistersTableModel extends BGTableModel<Register>
	{
		public RegistersTableModel()
		{
			super(RegistersTableModel.class.getName());
		}
		
		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn("Дата", 100, 100, 100, NAME_DATE, true,
					DatetimeTableCellRenderer.DEFAULT_DDMMYYYY());
			addColumn("Имя шаблона", 100, -1, -1, NAME_PATTERN_TITLE, true,
					HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Заголовок", 200, -1, -1, NAME_TITLE, true,
					HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Статус", 150, 150, 150, NAME_STATUS, true,
					HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Количество", 100, 100, 100, NAME_COUNT, true,
					DecimalTableCellRenderer.INTEGER());
			addColumn("Ошибок", 100, 100, 100, NAME_ERROR_COUNT, true,
					DecimalTableCellRenderer.INTEGER());
			addColumn("Сумма", 150, 150, 150, NAME_SUMMA, true,
					DecimalTableCellRenderer.DEFAULT());
		}
	}
	
	/**
	 * Columns for one register's items; the operation-type header is chosen from the outer type
	 * field as it stands when initColumns runs.
	 */
	public class OpperationTableModel extends BGTableModel<RegisterItem>
	{
		public OpperationTableModel(String name)
		{
			super(name);
		}
		
		@Override
		protected void initColumns()
		{
			addColumn("ID", 80, 80, 80, "balanceItemId", true, DecimalTableCellRenderer.INTEGER());
			addColumn("Дата", 100, 100, 100, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY());
			addColumn("Договор", 100, -1, -1, "contract", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn((type == PAYMENT ? "Тип платежа" : "Тип расхода"), 200, 250, 400, "operationTypeTitle",
					true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Сумма", 150, 150, 150, "summa", true, DecimalTableCellRenderer.DEFAULT());
			addColumn("Комментарий", 100, -1, -1, "balanceItemComment", true,
					HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Доп.параметры", 250, 250, 400, "extraParametersMap", true,
					HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValue(RegisterItem val, int column) throws Exception
		{
			// Column 6 is the seventh column, "Доп.параметры": instead of the raw
			// extraParametersMap it shows the text from extraParametersAsString. Every other
			// column uses the default lookup.
			if(column == 6){
				return val.extraParametersAsString();
			}
			return super.getValue(val, column);
		}
	}
}
