/*
 * Swing sub-panel of a contract editor for viewing and changing the contract's limit through
 * ContractLimitService. The upper half holds the edit row, the preset buttons and a paged log of
 * limit changes; the lower half holds a paged list of limit-change tasks filtered by status.
 * setData is the shared refresh: it reloads the current limit, clears the edit fields and re-runs
 * both searches. Each limit update calls setData and then publishes UpdateContractTreeEvent, and
 * cancelling tasks through deleteItem does the same in the reverse order.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.client;

import jakarta.xml.ws.Holder;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.RowSorterEvent;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGFloatTextField;
import ru.seltevo.bgbilling.client.common.field.BGIntTextField;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanel_Parameters;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.service.ContractLimitService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class ContractSubPanel_Limit
    extends ContractSubPanel
{
    /**
     * Paging state for the log table; each log search reads its page and then replaces it with the
     * page object the service returns.
     */
    private BGControlPanelPages logPagePanel = new BGControlPanelPages();
    private BGControlPanelPages avtoPagePanel = new BGControlPanelPages();
    private BGFloatTextField limitField = new BGFloatTextField( 10 );
    /**
     * Number of days for a temporary change; left empty, the OK button makes a change with no term
     * instead.
     */
    private BGIntTextField periodField = new BGIntTextField();
    private BGTextField commentTf = new BGTextField();

    private LimitLogTableModel limitLogTableModel = new LimitLogTableModel( LimitLogTableModel.class.getName() );
    private LimitAvtoTableModel limitAvtoTableModel = new LimitAvtoTableModel( LimitAvtoTableModel.class.getName() );
    private BGUTable limitLogTable = new BGUTable( limitLogTableModel );
    private BGUTable limitAvtoTable = new BGUTable( limitAvtoTableModel );
    /**
     * Holds the four status toggles; the action command of the selected one ("on", "off", "cancel"
     * or "") is the status filter sent with every task search, and "on" starts selected so
     * getSelection has a value from the first search.
     */
    private ButtonGroup avtoStatusBbuttonGroup = new ButtonGroup();

    /**
     * Resolved during field initialisation, so it already exists when the constructor body and
     * jbInit run.
     */
    private ContractLimitService contractLimitService = getContext().getPort( ContractLimitService.class );

    public ContractSubPanel_Limit()
    {
        jbInit();
        rb_name = ClientUtils.getRBName( ContractPanel_Parameters.class );
        getModuleDoc( ContractPanel_Parameters.class.getClass() );

        // A change of sort order on the log table reloads everything through setData, not only the
        // log, so it also re-reads the current limit and clears any unsaved text in the edit
        // fields.
        this.limitLogTable.getRowSorter().addRowSorterListener( (e) -> {
            if( RowSorterEvent.Type.SORT_ORDER_CHANGED.equals( e.getType() ) ) {
                setData();
            }
        } );

        this.limitLogTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    }

    @Override
    public void setParentComponent( ContractEditor editor )
    {
        super.setParentComponent( editor );
    }

    private void jbInit()
    {
        // Rejects negative day counts in the period field.
        this.periodField.setMinValue( 0L );

        setLayout( new GridBagLayout() );
        // Log and edit controls go in the top half of the split and the task list in the bottom
        // half; the single cell fills the whole panel.
        add( new BGSplitPaneNoBorder( JSplitPane.VERTICAL_SPLIT, getLimitLogPanel(), getLimitAvtoPanel(), 200L ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    private JPanel getEditLimitPanel()
    {
        JLabel slashLabel = new JLabel();
        slashLabel.setFont( new Font( "Dialog", Font.BOLD, 16 ) );
        slashLabel.setText( "/" );
        BGButton buttonOk = new BGButton( "OK" );
        // An empty period gives a change with no term through updateLimit, which first checks for
        // active tasks; otherwise updatePeriodLimit is used with no such check. For example, limit
        // "-300" with period "3" calls updatePeriodLimit(-300, 3, comment), and a period that does
        // not parse becomes -1 and is passed on as is.
        buttonOk.addActionListener( ( e ) -> {
            String period = periodField.getText().trim();
            if( period.length() == 0 ) {
                updateLimit( limitField.getText().trim(), commentTf.getText().trim() );
            } else {
                updatePeriodLimit( Utils.parseBigDecimal( limitField.getText().trim(), BigDecimal.ZERO ), Utils.parseInt( period, -1 ), commentTf.getText().trim() );
            }
        } );
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( " Лимит " ) );
        // Cells run left to right as limit, slash, period, comment and OK; only the comment field
        // has horizontal weight, so it takes any extra width.
        panel.add( limitField, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( periodField, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( commentTf, new GridBagConstraints( 3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( slashLabel, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
        panel.add( buttonOk, new GridBagConstraints( 4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        return panel;
    }

    private JPanel getButtonsLimitPanel()
    {
        // Preset tokens are separated by ";" and read from the setup key, with the default list
        // used when the key is absent. A token "=value" sets the limit with no term, and
        // "value/days" sets it for that many days.
        String limits = setup.get( "dbinfo.contract.limit.values", "=-1000;=-500;=-300;=-150;=-50;=-30;=-10;=0;-5/1;-50/1;-100/1;-15/3;-50/3;-100/3" );

        // Zero rows with seven columns lets GridLayout add rows as needed, so the fourteen default
        // tokens fill two rows.
        JPanel buttonsLimitPanel = new JPanel( new GridLayout( 0, 7 ) );
        StringTokenizer st = new StringTokenizer( limits, ";" );
        while( st.hasMoreTokens() ) {
            String value = st.nextToken().trim();
            BGButton button = new BGButton();
            button.setText( value );
            button.setActionCommand( value );
            // "=value" sets the limit, "value/days" sets it for a number of days
            button.addActionListener( e -> {
                // Trace: "=-500" calls updateLimit("-500", ""), and "-15/3" finds "/" at index 3
                // and calls updatePeriodLimit(-15, 3, "").
                String actionCommand = e.getActionCommand();
                if( actionCommand != null ) {
                    if( actionCommand.startsWith( "=" ) && actionCommand.length() > 1 ) {
                        updateLimit( actionCommand.substring( 1 ), "" );
                    } else {
                        // A bare "=" also lands here and finds no slash; a token with no "/", or
                        // with "/" first or last, does nothing because pos must be above 0 and
                        // followed by at least one character.
                        int pos = actionCommand.indexOf( "/" );
                        if( pos > 0 && actionCommand.length() > pos + 1 ) {
                            updatePeriodLimit( Utils.parseBigDecimal( actionCommand.substring( 0, pos ), BigDecimal.ZERO ), Utils.parseInt( actionCommand.substring( pos + 1 ), -1 ), "" );
                        }
                    }
                }
            } );
            buttonsLimitPanel.add( button );
        }
        return buttonsLimitPanel;
    }

    private JPanel getLimitLogPanel()
    {
        // The log pages hold 15 rows starting at page 1; moving to another page re-runs only the
        // log search, not the whole setData.
        logPagePanel.setBorder( new BGTitleBorder( " Страница " ) );
        logPagePanel.init();
        logPagePanel.setPageIndex( 1 );
        logPagePanel.setPageSize( 15 );
        logPagePanel.addToHandler( e -> searchContractLimitLogList() );

        JPanel limitPanel = new JPanel( new GridBagLayout() );
        limitPanel.add( getEditLimitPanel(), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        limitPanel.add( logPagePanel, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );

        JPanel panel = new JPanel( new GridBagLayout() );
        // The grid rows are the edit row, then the presets, then the log table, which alone takes
        // vertical weight.
        panel.add( getButtonsLimitPanel(), new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
        panel.add( limitPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
        panel.add( new JScrollPane( limitLogTable ), new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        return panel;
    }

    private JPanel getLimitAvtoPanel()
    {
        // Paging and every status toggle reload only the task table.
        avtoPagePanel.addToHandler( e -> searchContractLimitAvtoList() );

        ActionListener actionListener = e -> searchContractLimitAvtoList();

        int gridx = 0;
        JPanel topPanel = new JPanel( new GridBagLayout() );
        topPanel.add( new AvtoButton( "Активные", "on", true, avtoStatusBbuttonGroup, actionListener ), new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        topPanel.add( new AvtoButton( "Выполненные", "off", false, avtoStatusBbuttonGroup, actionListener ), new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        topPanel.add( new AvtoButton( "Отмененные", "cancel", false, avtoStatusBbuttonGroup, actionListener ), new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // The empty action command is sent as the status for the "all" view.
        topPanel.add( new AvtoButton( "Все", "", false, avtoStatusBbuttonGroup, actionListener ), new GridBagConstraints( gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        // Horizontal weight with an EAST anchor pushes the page panel to the right edge after the
        // toggles.
        topPanel.add( avtoPagePanel, new GridBagConstraints( gridx++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( "Задания на изменение лимита" ) );
        panel.add( topPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        panel.add( new JScrollPane( limitAvtoTable ), new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    /**
     * All steps share one tryCall block, so an exception from reading the current limit leaves the
     * fields and both tables unrefreshed.
     */
    public void setData()
    {
        tryCall( () -> {
            this.limitField.setText( String.valueOf( contractLimitService.getCurrentContractLimit( getContractId() ) ) );
            // Clearing the period means the next OK press makes a change with no term unless days
            // are typed again.
            this.periodField.setText( "" );
            this.commentTf.setText( "" );

            searchContractLimitLogList();
            searchContractLimitAvtoList();
        } );
    }

    private void searchContractLimitLogList()
    {
        tryCall( () -> {
            // When the user has chosen no sort, the log is requested sorted by date; the task
            // search below sends its sort as it is, even when empty.
            String[] sort = this.limitLogTable.getSort();
            sort = sort.length == 0 ? new String[] { "date:1" } : sort;
            SearchResult<ContractLimitLog> searchResult = contractLimitService.searchContractLimitLogList(
                    getContractId(), null, sort, logPagePanel.getPage() );

            logPagePanel.setPage( searchResult.getPage() );
            this.limitLogTableModel.setData( searchResult.getList(), false );
        } );
    }

    private void searchContractLimitAvtoList()
    {
        tryCall( () -> {
            SearchResult<ContractLimitAvto> searchResult = contractLimitService.searchContractLimitAvtoList(
                    getContractId(), avtoStatusBbuttonGroup.getSelection().getActionCommand(), limitAvtoTable.getSort(), avtoPagePanel.getPage() );

            avtoPagePanel.setPage( searchResult.getPage() );
            this.limitAvtoTableModel.setData( searchResult.getList(), false );
        } );
    }

    /**
     * The service returns whether a change with no term is rejected and fills the count of active
     * tasks into the holder. With a count of 0 the update goes ahead without any dialog, whatever
     * the flag. With a count above 0, a true flag shows an error and stops, and a false flag asks
     * for confirmation. For example, 2 tasks with the flag false show the dialog, and answering No
     * leaves the limit unchanged.
     */
    private void updateLimit( String limit, String comment )
    {
        tryCall( () -> {
            // The holder acts as an output parameter of the service call and starts at 0.
            Holder<Integer> amountHolder = new Holder<>( 0 );
            boolean reject = contractLimitService.checkContractLimitUpdate( getContractId(), amountHolder );

            int taskAmount = amountHolder.value;

            if( taskAmount > 0 ) {
                if( reject ) {
                    JOptionPane.showMessageDialog( JOptionPane.getRootFrame(),
                            "Нельзя изменять лимит без указания срока действия,\nтак как есть активные задачи на изменение лимита!",
                            "Ошибка", JOptionPane.ERROR_MESSAGE );
                    return;
                }

                int result = JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
                        "У договора есть активные задачи на изменение лимита! Вы уверены,\nчто хотите изменить лимит без указания срока действия?",
                        "Подтверждение", JOptionPane.YES_NO_OPTION );
                if( result != JOptionPane.YES_OPTION ) {
                    return;
                }
            }

            // The limit text is parsed here with zero as the fallback, unlike the period path,
            // whose callers parse it before the call.
            contractLimitService.updateContractLimit( getContractId(), Utils.parseBigDecimal( limit, BigDecimal.ZERO ), comment );

            // Reload the panel first, then tell the contract tree to refresh this contract.
            setData();
            EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId() ) );
        } );
    }

    /**
     * No active-task check is made for a change with a term, and a null limit makes the method do
     * nothing.
     */
    private void updatePeriodLimit( BigDecimal limit, int period, String comment )
    {
        if( limit != null ) {
            tryCall( () -> {
                contractLimitService.updateContractLimitPeriod( getContractId(), limit, period, comment );

                setData();
                EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId() ) );
            } );
        }
    }

    @Override
    public void deleteItem()
    {
        // Tasks to cancel are the rows selected in the task table; the log table is not consulted.
        List<ContractLimitAvto> selectedRows = limitAvtoTableModel.getSelectedRows();
        if( selectedRows.size() == 0 ) {
            ClientUtils.showErrorMessageDialog( "Выберите задание на восстановление лимита" );
        } else {
            if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Отменить задание(я)?", "Отмена задания(й)", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {

                // Only the task ids are sent to the service, collected in selection order.
                List<Integer> taskIds = new ArrayList<>();

                for( ContractLimitAvto value : selectedRows ) {
                    taskIds.add( value.getId() );
                }

                // The tree event is published only if the cancel call returns normally, since both
                // run in the same block.
                tryCall( () -> {
                    contractLimitService.cancelLimitChangeTask( getContractId(), taskIds );
                    EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId() ) );
                } );

                // Runs after the tryCall block returns, outside it, so the panel reloads even when
                // the cancel block did not finish.
                setData();
            }
        }
    }

    /**
     * Table model for the limit-change log; each column's identifier string is what getValue
     * matches to pick how a value is shown.
     */
    class LimitLogTableModel
        extends BGTableModel<ContractLimitLog>
    {
        public LimitLogTableModel( String name )
        {
            super( name );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "Дата", 150, 150, 150, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "Пользователь", 150, 200, 250, "userName", false, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Лимит", 100, 120, 150, "limitValue", false, DecimalTableCellRenderer.DEFAULT() );
            addColumn( "Дней", 50, 50, 50, "days", false, HorizontalAlignmentTableCellRenderer.RIGHT() );
            addColumn( "Комментарий", -1, -1, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValue( ContractLimitLog val, int column )
            throws Exception
        {
            String identifier = getIdentifier( column );
            // A day count of 0 shows as an empty cell, so 0 gives "" and 3 gives "3"; every other
            // column falls through to the default lookup.
            if( "days".equals( identifier ) ) {
                int daysValue = val.getDays();
                return daysValue == 0 ? "" : String.valueOf( daysValue );
            }

            return super.getValue( val, column );
        }
    }

    /**
     * Table model for limit-change tasks, rendering the user and status columns as readable text.
     */
    class LimitAvtoTableModel
        extends BGTableModel<ContractLimitAvto>
    {
        public LimitAvtoTableModel( String name )
        {
            super( name );
        }

        @Override
        protected void initColumns()
        {
            // Adds the column for the task id ahead of the data columns.
            addColumnId();
            addColumn( "Дата", 150, 150, 150, "date", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY() );
            addColumn( "Изменение лимита на", 150, 200, 250, "value", true, DecimalTableCellRenderer.DEFAULT() );
            addColumn( "Статус", 150, 200, -1, "status", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            addColumn( "Пользователь", -1, -1, -1, "userId", true, HorizontalAlignmentTableCellRenderer.CENTER() );
        }

        @Override
        public Object getValue( ContractLimitAvto value, int column )
            throws Exception
        {
            Object result;
            switch( getIdentifier( column ) ) {
                case "userId":
                    // The user id is turned into a name through the enclosing panel's lookup.
                    result = ContractSubPanel_Limit.this.getUserName( value.getUserId() );
                    break;
                case "status":
                    // A status code not found in ALL is shown as the raw code rather than left
                    // blank.
                    ContractLimitAvtoStatus status = ContractLimitAvtoStatus.ALL.getStatusByCode( value.getStatus() );
                    result = status == null ? value.getStatus() : status.toString();
                    break;
                default:
                    result = super.getValue( value, column );
            }
            return result;
        }
    }

    /**
     * Toggle that joins a group and reloads on click; it is selected before being added, so the
     * group records it as the initial selection.
     */
    class AvtoButton
        extends JToggleButton
    {
        public AvtoButton( String title, String actionCommand, boolean selected, ButtonGroup buttonGroup, ActionListener actionListener )
        {
            super( title );
            setActionCommand( actionCommand );
            setSelected( selected );
            buttonGroup.add( this );
            addActionListener( actionListener );
        }
    }
}
