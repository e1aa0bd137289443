/*
 * Edits one scheduled package task in a dialog. doDialogPanel copies the PackageTaskData into text
 * fields, combo boxes and a table of dependent tasks. addTask asks the server for modules, their
 * tasks and default parameters, then appends a row. doApply packs the fields back into the same
 * data object, saves it through SchedulerService and asks the owning panel to refresh. The five
 * schedule fields hold comma-separated lists, which values splits and Utils.packValues turns into
 * the stored masks.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.PackageTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Редактор задания планировщика: время запуска (месяцы, дни, дни недели, часы, минуты: значения и
 * диапазоны через запятую, "*" - любое), период, состояние, приоритет, комментарий и задачи пакета.
 */
public class TaskEditor
	extends BGEditorDialog<PackageTaskData>
{
	/**
	 * Owning panel; it supplies the client context to the superclass and is refreshed after a
	 * successful save.
	 */
	private final SchedulerTaskPanel taskPanel;

	private JTextField month = new JTextField( 20 );
	private JTextField day = new JTextField( 20 );
	private JTextField dayOfWeek = new JTextField( 20 );
	private JTextField hour = new JTextField( 20 );
	private JTextField min = new JTextField( 20 );
	private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
	private JComboBox<TaskStatus> status = new JComboBox<>( TaskStatus.values() );
	private JComboBox<IdTitle> priority = new JComboBox<>();
	private JTextField comment = new JTextField( 40 );

	/**
	 * Each column maps a header to a DependentTask property, such as title or moduleName, read
	 * from the row.
	 */
	private BGTableModel<DependentTask> tasksModel = new BGTableModel<DependentTask>( TaskEditor.class.getName() )
	{
		@Override
		protected void initColumns()
		{
			addColumn( "Задача", 150, 250, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Модуль", 100, 150, 200, "moduleName", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Параметры", 100, 200, -1, "params", false, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Комментарий", 100, 150, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT() );
		}
	};
	private BGUTable tasksTable = new BGUTable( tasksModel );

	public TaskEditor( String title, PackageTaskData data, SchedulerTaskPanel taskPanel )
	{
		super( title, data, taskPanel.getContext() );
		this.taskPanel = taskPanel;
	}

	private SchedulerService getService()
	{
		return getContext().getPort( SchedulerService.class );
	}

	@Override
	public void doDialogPanel()
	{
		// The first addItem on the empty box selects that item. A stored priority outside 1, 5 and
		// 10, say 7, therefore leaves the lowest one selected, while 0 picks the normal value 5.
		for( IdTitle item : Arrays.asList( new IdTitle( 1, "минимальный" ), new IdTitle( 5, "нормальный" ), new IdTitle( 10, "максимальный" ) ) )
		{
			priority.addItem( item );
			if( item.getId() == data.getPriority() || (data.getPriority() == 0 && item.getId() == 5) )
			{
				priority.setSelectedItem( item );
			}
		}

		status.setRenderer( new javax.swing.DefaultListCellRenderer()
		{
			@Override
			public java.awt.Component getListCellRendererComponent( javax.swing.JList<?> list, Object value, int index, boolean selected, boolean focus )
			{
				// Shows each status by its title rather than by the enum constant name.
				return super.getListCellRendererComponent( list, value instanceof TaskStatus s ? s.getStatusTitle() : value, index, selected, focus );
			}
		} );
		// The second argument of unpackValues matches the lower bound in each label: 1 for months,
		// days and weekdays, and 0 for hours and minutes. doApply uses the same pairs when
		// packing.
		month.setText( Utils.unpackValues( data.getMonth(), 1 ) );
		day.setText( Utils.unpackValues( data.getDay(), 1 ) );
		dayOfWeek.setText( Utils.unpackValues( data.getDayOfWeek(), 1 ) );
		hour.setText( Utils.unpackValues( data.getHour(), 0 ) );
		min.setText( Utils.unpackValues( data.getMin(), 0 ) );
		if( data.getPeriod() != null )
		{
			period.setDateFrom( data.getPeriod().getDateFrom() );
			period.setDateTo( data.getPeriod().getDateTo() );
		}
		// A null status is shown as enabled.
		status.setSelectedItem( data.getTaskStatus() != null ? data.getTaskStatus() : TaskStatus.ENABLE );
		comment.setText( Utils.maskNull( data.getComment() ) );

		List<DependentTask> tasks = new ArrayList<>();
		// The table works on copies, so it never changes the task's own list or its elements; data
		// receives the rows only in doApply.
		data.getDependentTasks().forEach( t -> tasks.add( t.copy() ) );
		tasksModel.setData( tasks );

		addFieldH( "Месяцы (1-12):", month );
		addFieldH( "Дни месяца (1-31):", day );
		addFieldH( "Дни недели (1-7):", dayOfWeek );
		addFieldH( "Часы (0-23):", hour );
		addFieldH( "Минуты (0-59):", min );
		addFieldH( "Период:", period );
		addFieldH( "Состояние:", status );
		addFieldH( "Приоритет:", priority );
		addFieldH( "Комментарий:", comment );

		JButton addButton = new JButton( "Добавить задачу" );
		addButton.addActionListener( e -> addTask() );
		JButton removeButton = new JButton( "Удалить задачу" );
		removeButton.addActionListener( e -> tasksModel.deleteSelectedRows() );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		buttons.add( addButton );
		buttons.add( removeButton );

		panel.add( new JLabel( "Задачи:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 10, 5, 0, 5 ), 0, 0 ) );
		panel.add( buttons, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
			GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		JScrollPane scroll = new JScrollPane( tasksTable );
		scroll.setPreferredSize( new java.awt.Dimension( 700, 150 ) );
		panel.add( scroll, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER,
			GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
	}

	/**
	 * Выбор задачи модуля (плагина) и её параметров; параметры по умолчанию даёт сервер.
	 */
	private void addTask()
	{
		JComboBox<KeyValue> modules = new JComboBox<>();
		JComboBox<KeyValue> tasks = new JComboBox<>();
		JTextArea params = new JTextArea( 6, 40 );
		JTextField taskComment = new JTextField( 40 );

		// Module keys starting with "-" are dropped from the list.
		tryCall( () -> getService().getModuleAndPluginList().stream().filter( m -> !m.getKey().startsWith( "-" ) ).forEach( modules::addItem ) );
		// Each change of module clears the task list and reloads it from the server for that
		// module key.
		modules.addActionListener( e -> {
			tasks.removeAllItems();
			KeyValue module = (KeyValue)modules.getSelectedItem();
			if( module != null )
			{
				tryCall( () -> getService().getAvailableSchedulerTasks( module.getKey() ).forEach( tasks::addItem ) );
			}
		} );
		// Each task selection replaces the parameter text with the server's defaults for that task
		// class.
		tasks.addActionListener( e -> {
			KeyValue task = (KeyValue)tasks.getSelectedItem();
			if( task != null )
			{
				tryCall( () -> {
					StringBuilder text = new StringBuilder();
					// Parses the server answer as a JSON array of objects; each object becomes a
					// comment line and a key=value line. So
					// {"title":"Period","key":"days","defaultValue":"3"} gives "# Period" and then
					// "days=3", and optString turns missing fields into empty strings.
					JSONArray array = new JSONArray( getService().getTaskParameters( task.getKey() ) );
					for( int i = 0; i < array.length(); i++ )
					{
						JSONObject json = array.getJSONObject( i );
						text.append( "# " ).append( json.optString( "title" ) ).append( '\n' );
						text.append( json.optString( "key" ) ).append( '=' ).append( json.optString( "defaultValue" ) ).append( '\n' );
					}
					params.setText( text.toString() );
				} );
			}
		} );
		// The module listener was attached after the list was filled, so selecting the first
		// module here is what loads its task list.
		if( modules.getItemCount() > 0 )
		{
			modules.setSelectedIndex( 0 );
		}

		JPanel form = new JPanel( new GridBagLayout() );
		form.add( new JLabel( "Модуль:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		form.add( modules, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		form.add( new JLabel( "Задача:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		form.add( tasks, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		form.add( new JLabel( "Параметры:" ), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		form.add( new JScrollPane( params ), new GridBagConstraints( 1, 2, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		form.add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		form.add( taskComment, new GridBagConstraints( 1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		// Any choice other than OK discards the form without adding a row.
		if( JOptionPane.showConfirmDialog( this, form, "Задача", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE ) != JOptionPane.OK_OPTION )
		{
			return;
		}
		KeyValue module = (KeyValue)modules.getSelectedItem();
		KeyValue task = (KeyValue)tasks.getSelectedItem();
		// Empty lists leave no selection; this is reported and no row is added.
		if( module == null || task == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите модуль и задачу" );
			return;
		}
		// A key starting with "p" marks a plugin, and the number after it is the id: "p12" gives
		// plugin true and id 12, while "3" gives plugin false and id 3. New rows always start
		// enabled, with the trimmed comment.
		boolean plugin = module.getKey().startsWith( "p" );
		tasksModel.addRow( new DependentTask()
			.setClassName( task.getKey() )
			.setTitle( task.getValue() )
			.setPlugin( plugin )
			.setModuleId( Utils.parseInt( plugin ? module.getKey().substring( 1 ) : module.getKey() ) )
			.setModuleName( module.getValue() )
			.setTaskStatus( TaskStatus.ENABLE )
			.setParams( params.getText() )
			.setComment( taskComment.getText().trim() ) );
	}

	/**
	 * Splits the field on commas, drops blank parts and trims the rest, so " 1, 3-5,, " gives
	 * ["1", "3-5"] and an empty field gives an empty list.
	 */
	private static List<String> values( JTextField field )
	{
		List<String> result = new ArrayList<>();
		for( String value : field.getText().split( "," ) )
		{
			if( !value.isBlank() )
			{
				result.add( value.trim() );
			}
		}
		return result;
	}

	@Override
	public boolean doApply()
		throws Exception
	{
		// A package needs at least one task; when it is refused, nothing in data has been changed
		// yet.
		if( tasksModel.getRows().isEmpty() )
		{
			ClientUtils.showErrorMessageDialog( "Добавьте хотя бы одну задачу" );
			return false;
		}
		// Months, days, weekdays and hours are narrowed to int, while minutes stay long because a
		// mask of 60 values needs more than 32 bits.
		data.setMonth( (int)Utils.packValues( values( month ), 1 ) );
		data.setDay( (int)Utils.packValues( values( day ), 1 ) );
		data.setDayOfWeek( (int)Utils.packValues( values( dayOfWeek ), 1 ) );
		data.setHour( (int)Utils.packValues( values( hour ), 0 ) );
		data.setMin( Utils.packValues( values( min ), 0 ) );
		// A Period is always stored, even when both dates are empty.
		data.setPeriod( new Period( period.getDateFrom(), period.getDateTo() ) );
		data.setTaskStatus( (TaskStatus)status.getSelectedItem() );
		// Never null, because the first priority added in doDialogPanel was selected
		// automatically.
		data.setPriority( ((IdTitle)priority.getSelectedItem()).getId() );
		data.setComment( comment.getText().trim() );
		// Rows are copied into a new list so later table edits don't reach the saved data.
		data.setDependentTasks( new ArrayList<>( tasksModel.getRows() ) );

		// The data object is already modified when this call runs; if it throws, the panel is not
		// refreshed and the exception leaves doApply.
		getService().updateTask( data );
		taskPanel.performAction( "refresh" );
		return true;
	}
}
