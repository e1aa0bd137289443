/*
 * Shows a paged log of scheduler task runs, filtered by date period and by task. Setup builds the
 * filter row, a record count with page navigator, and the table. Period property changes, page
 * moves and task selection all run the panel's refresh action. That action asks SchedulerService
 * for one page of log entries and writes the rows, the returned page and the total count back into
 * the controls. Only the task filter also resets paging to the first page.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNavigation;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.SearchResult;

public class SchedulerStatisticPanel
    extends BGUPanel
{
    private BGUTable statisticTable;
    private SchedulerTaskLogTableModel tableModel;

    private BGControlPanelPages page;
    private JLabel recordCountLabel;

    private BGControlPanelPeriodNavigation periodPanel;
    private BGUComboBox<IdTitle> taskFilter;

    private SchedulerService schedulerService;

    public SchedulerStatisticPanel(ClientContext context)
    {
        super( new GridBagLayout(), context );
    }

    @Override
    protected void jbInit() throws Exception
    {
        tableModel = new SchedulerTaskLogTableModel();
        statisticTable = new BGUTable( tableModel );

        periodPanel = new BGControlPanelPeriodNavigation();
        taskFilter = new BGUComboBox<>();
        page = new BGControlPanelPages();
        recordCountLabel = new JLabel();

        // выставляю период за текущий месяц
        periodPanel.setDateFrom( LocalDate.now().withDayOfMonth( 1 ) );
        // Defaults the filter to the current month: the first day, then one month after it minus a
        // day, so in a 30-day month the period runs from the 1st to the 30th.
        periodPanel.setDateTo( LocalDate.now().withDayOfMonth( 1 ).plusMonths( 1 ).minusDays( 1 ) );

        List<IdTitle> taskList = getSchedulerService().getSchedulerTasks();
        // The sentinel with id -1 is inserted at index 0 so it becomes the initially selected
        // item, and its id is sent unchanged to getTaskLog; the list returned by the service must
        // therefore allow insertion.
        taskList.add( 0, new IdTitle().setId( -1 ).setTitle( "Не выбрано" ) );
        taskFilter.setModel( getTaskList( taskList ) );

        JPanel pagePanel = new JPanel( new GridBagLayout() );
        pagePanel.add( recordCountLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        pagePanel.add( page, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets( 3, 10, 3, 3 ), 0, 0 ) );

        add( getFilterPanel(), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        add( pagePanel, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets( 0, 3, 3, 3 ), 0, 0 ) );
        add( new JScrollPane( statisticTable ), new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 3, 3, 3 ), 0, 0 ) );

        // Any property change on the period panel triggers a reload, and so does every move of the
        // page navigator.
        PropertyChangeListener listener = e -> performAction( "refresh" );

        periodPanel.addPropertyChangeListener( listener );
        page.addToHandler( e -> performAction( "refresh" ) );
        taskFilter.addActionListener( e -> {
            // A new task filter sets the page index back to 1 before refreshing, so results for
            // the new task start on the first page; period changes do not touch the page index
            // here.
            page.setPageIndex( 1 );
            performAction( "refresh" );
        } );

    }

    private JPanel getFilterPanel()
    {
        // gridx is post-incremented on each add, so the four controls sit in columns 0 to 3 of one
        // row; only the task combo has horizontal weight and stretches to fill the width.
        int gridx = 0;

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( BorderFactory.createTitledBorder( "Фильтр" ) );

        panel.add( new JLabel( "Период: " ), new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 5, 5, 0 ), 0, 0 ) );
        panel.add( periodPanel, new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 3, 5, 5, 0 ), 0, 0 ) );
        panel.add( new JLabel( "Задача: " ), new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 3, 15, 5, 0 ), 0, 0 ) );
        panel.add( taskFilter, new GridBagConstraints( gridx++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 3, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    private SchedulerService getSchedulerService()
    {
        // Supplies the SchedulerService port obtained from the client context, keeping it in the
        // schedulerService field.
        return Optional.ofNullable( schedulerService )
                .orElse( schedulerService = getContext().getPort( SchedulerService.class ) );
    }

    private DefaultComboBoxModel<IdTitle> getTaskList( List<IdTitle> taskList )
    {
        // The combo model is built from an array copy of the list, and DefaultComboBoxModel
        // selects its first element, which here is the sentinel.
        return new DefaultComboBoxModel<>( taskList.toArray( new IdTitle[0] ) );
    }

    @Override
    protected void initActions()
    {
        new BGActionRefresh( this, e ->
        {
            // The selected task id, the period and the current page go to the service. The page
            // from the result is written back into the navigator, so it shows the page the server
            // returned. The label shows that page's record total.
            IdTitle selectedTask = taskFilter.getSelectedItem();

            SearchResult<SchedulerTaskLog> result = getSchedulerService().getTaskLog( selectedTask.getId(),
                    periodPanel.getPeriod(), page.getPage() );
            tableModel.setData( result.getList() );
            page.setPage( result.getPage() );
            recordCountLabel.setText( "Всего записей: " + result.getPage().getRecordCount() );
        } );

    }

    /**
     * Renders SchedulerTaskLog rows: start and finish times are wrapped in Date for the datetime
     * renderers, and the duration is built as text; every other column comes from the base model.
     */
    class SchedulerTaskLogTableModel
        extends BGTableModel<SchedulerTaskLog>
    {
        /**
         * Milliseconds in one hour and in one minute, used to split a duration into its parts.
         */
        private static final long msPerHour = 60 * 60 * 1000L;
        private static final long msPerMin = 60 * 1000;

        /**
         * "00" pads hours, minutes and seconds to at least two digits and "000" pads milliseconds
         * to three; more than 99 hours still print in full.
         */
        private DecimalFormat hourMinSecFormat = new DecimalFormat( "00" );
        private DecimalFormat msFormat = new DecimalFormat( "000" );

        public SchedulerTaskLogTableModel()
        {
            super( SchedulerTaskLogTableModel.class.getName() );
        }

        protected void initColumns()
        {
            addColumn( "ID пакета", 100, 100, 100, "taskId", true,
                    DecimalTableCellRenderer.INTEGER() );
            addColumn( "Название задачи", -1, -1, -1, "taskTitle", true,
                    HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Время запуска", 200, 200, 200, "startTime", true,
                    new DatetimeTableCellRenderer( "dd.MM.yyyy HH:mm:ss.SSS" ) );
            addColumn( "Время окончания", 200, 200, 200, "finishTime", true,
                    new DatetimeTableCellRenderer( "dd.MM.yyyy HH:mm:ss.SSS" ) );
            addColumn( "Время выполнения, ЧЧ:ММ:СС.мс", 200, 200, 200, "duration", true,
                    HorizontalAlignmentTableCellRenderer.CENTER() );
        }

        @Override
        public Object getValue( SchedulerTaskLog val, int column ) throws Exception
        {
            Object o;
            // The case labels match the identifiers passed to addColumn in initColumns, so
            // renaming one requires changing both places.
            switch( getIdentifier( column ) )
            {
                case "startTime":
                    // Times arrive as milliseconds since the epoch and java.util.Date takes
                    // exactly that, so the renderer pattern dd.MM.yyyy HH:mm:ss.SSS can format
                    // them.
                    o = new Date( val.getStartTime() );
                    break;

                case "finishTime":
                    o = new Date( val.getFinishTime() );
                    break;

                case "duration":
                    // Each part is taken from the remainder after the larger units: for 3,723,456
                    // ms, hour = 1, min = 123,456 / 60,000 = 2, sec = 3,456 / 1000 = 3, ms = 456,
                    // shown as 01:02:03.456.
                    long duration = val.getDuration();
                    long hour = duration / msPerHour;
                    long min = (duration - (hour * msPerHour)) / msPerMin;
                    long sec = (duration - (hour * msPerHour) - (min * msPerMin)) / 1000;
                    long ms = (duration % 1000);

                    o = hourMinSecFormat.format( hour ) + ":" + hourMinSecFormat.format( min ) + ":" + hourMinSecFormat.format( sec ) + "." + msFormat.format( ms );
                    break;

                default:
                    o = super.getValue( val, column );
            }

            return o;

        }

    }

}
