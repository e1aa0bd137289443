/*
 * A Swing table model whose columns and rows come from a data source that TableService returns for
 * the context's module. loadData stores the fetched BGUTableDataSource in a field. On the first
 * load it also rebuilds the columns from that source's column descriptions through initColumns,
 * and every load replaces the rows. getPage, getBGUTableColumns and getAttribute read the same
 * field, so they need a completed load first. getSelectRow turns the selected row into a caller's
 * bean by matching column names to setters through reflection.
 */
package ru.seltevo.bgbilling.kernel.table.client;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.BooleanTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioTableCellRenderer;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableDataSource;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowValue;
import ru.seltevo.bgbilling.kernel.table.common.service.TableService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.TryCall;
import ru.seltevo.common.model.ContractId;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class BGDataSourceTableModel extends BGTableModel<BGUTableRowData>
{
    /**
     * One-shot flag: setKeepSelection sets it, the next loadData passes it to setData and then
     * clears it, so only that one reload keeps the selection.
     */
    private boolean keepSelection = false;
    /**
     * True until the first load that rebuilds the headers. After that, the two- and four-argument
     * loadData overloads load only rows and keep the columns built from the first response.
     */
    private boolean loadHeaders = true;

    /**
     * Last response from the server, null until loadData succeeds; the accessors below dereference
     * it without a null check.
     */
    private BGUTableDataSource tableDataSource = null;

    public BGDataSourceTableModel( String name ) {
        super(name);
    }

    /**
     * Throws NullPointerException before the first successful load, because tableDataSource is
     * still null.
     */
    public Page getPage() {
        return tableDataSource.getPage();
    }

    public List<BGUTableColumn> getBGUTableColumns() {
        return tableDataSource.getColumns();
    }

    /**
     * Returns the value of the first attribute whose key equals the argument, or null when none
     * matches; for example, attributes [a=1, a=2] give "1" for key a.
     */
    public String getAttribute( String key ) {
        return tableDataSource.getAttributes().stream().filter( a -> a.getKey().equals( key ) ).findFirst().map( KeyValue::getValue ).orElse( null );
    }

    /**
     * Builds one column per server column description, in the server's order, and chooses a
     * renderer by the description's renderer kind; any kind not listed below falls back to
     * left-aligned text. If there is no data source yet, or it has no column list, no columns are
     * added.
     */
    @Override
    protected void initColumns() {
        if( tableDataSource != null ) {
            List<BGUTableColumn> columns = tableDataSource.getColumns();
            if( columns != null ) {
                for( BGUTableColumn tableColumn : columns ) {
                    TableCellRenderer tableCellRenderer = null;
                    switch( tableColumn.getTableCellRenderer() ) {
                        case TEXT_LEFT:
                            tableCellRenderer = HorizontalAlignmentTableCellRenderer.LEFT();
                            break;
                        case TEXT_CENTER:
                            tableCellRenderer = HorizontalAlignmentTableCellRenderer.CENTER();
                            break;
                        case TEXT_RIGHT:
                            tableCellRenderer = HorizontalAlignmentTableCellRenderer.RIGHT();
                            break;
                        case TEXT_COLOR_CENTER:
                            tableCellRenderer = HorizontalAlignmentTableCellRenderer.COLOR_CENTER();
                            break;
                        case INTEGER:
                            tableCellRenderer = DecimalTableCellRenderer.INTEGER();
                            break;
                        case DECIMAL:
                            tableCellRenderer = DecimalTableCellRenderer.DEFAULT();
                            break;
                        case DATE:
                            tableCellRenderer = DatetimeTableCellRenderer.DEFAULT_DDMMYYYY();
                            break;
                        case DATE_TIME:
                            tableCellRenderer = DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS();
                            break;
                        case BOOLEAN:
                            tableCellRenderer = new BooleanTableCellRenderer();
                            break;
                        case RADIO_LEFT:
                            tableCellRenderer = new RadioTableCellRenderer();
                            break;
                        case RADIO_CENTER:
                            tableCellRenderer = new RadioTableCellRenderer( SwingConstants.CENTER );
                            break;
                        default:
                            tableCellRenderer = HorizontalAlignmentTableCellRenderer.LEFT();
                            break;
                    }

                    // The column class is loaded by name; if loading fails for any reason, the
                    // column is added with a null class, which getValue treats like a text column.
                    Class<?> clazz = null;
                    try {
                        clazz = Class.forName( tableColumn.getClassName() );
                    } catch( Exception e ) {}

                    addColumn( tableColumn.getTitle(), clazz,
                            tableColumn.getMinWidth(),
                            tableColumn.getPrefWidth(),
                            tableColumn.getMaxWidth(),
                            tableColumn.getName(),
                            tableColumn.isSortable(),
                            tableColumn.isEditable(),
                            tableCellRenderer );
                }
            }
        }
    }

    /**
     * Loads without a paging panel or a record-count label.
     */
    public void loadData( ClientContext context, BGUTableParams tableParams ) {
        loadData( context, tableParams, null, null );
    }

    /**
     * Fills the optional paging panel and record-count label after the load; with no data source
     * the panel gets new Page(1, 15) and the label shows a count of 0.
     */
    public void loadData( ClientContext context, BGUTableParams tableParams, BGControlPanelPages pagePanel, JLabel recordCountLabel ) {
        loadData( context, tableParams, loadHeaders );
        if( pagePanel != null )
            pagePanel.setPage( Optional.ofNullable( tableDataSource ).map( BGUTableDataSource::getPage ).orElse( new Page( 1, 15 ) ) );
        if( recordCountLabel != null )
            recordCountLabel.setText( "Всего записей: " + Utils.formatInteger( Optional.ofNullable( tableDataSource ).map( BGUTableDataSource::getPage ).map( a -> a.getRecordCount() ).orElse( 0 ) ) );
    }

    /**
     * The loadHeaders argument shadows the field: passing true forces a column rebuild, and a
     * rebuild clears the field so that later default loads skip it. Columns are reinitialized and
     * the structure change is fired before setData, so the new rows are shown against the new
     * columns.
     */
    public void loadData( ClientContext context, BGUTableParams tableParams, boolean loadHeaders ) {
        TryCall.call( () -> {
            tableDataSource = context.getWebService( TableService.class, 0 ).tableDataSourceGet( context.getModule(), context.getModuleId(), tableId, tableParams );

            if( loadHeaders ) {
                reinitColumns();
                fireTableStructureChanged();
                this.loadHeaders = false;
            }

            setData( tableDataSource.getRows(), keepSelection );
            keepSelection = false;
        } );
    }

    /**
     * Возвращает выбранную строку таблицы как объект заданного класса в виде Optional.
     *
     * <p>Метод ищет в классе Class через рефлексию setter, соответствующий значению из ячейки таблицы.</p>
     * <p>Соответствие по имени столбца таблицы и имени setter'а в теле метода.</p>
     * <p>Поддерживаемые типы параметров setter'а: String, BigDecimal, int, boolean, Period.</p>
     *
     * <p>Ниже пример кода с class CMReason.</p>
     *
     * <pre>{@code
     * BGDataSourceTableModel tableModel;
     * Optional<CMReason> selectRow = tableModel.optSelectRow(CMReason.class);
     * selectRow.ifPresentOrElse(row -> checkBoxLevel2.setSelected(row.isLevel2()), () -> checkBoxLevel2.setSelected(false));
     * }</pre>
     *
     * @param <T> тип класса в который заполняется строка
     * @param clazz класс в который заполняется строк
     * @return {@code Optional<T>} с отображением выбранной строки либо {@code Optional.empty()}, если строка не выбрана
     */
    public <T> Optional<T> optSelectRow( Class<T> clazz ) {
        // Empty both when no row is selected and when the bean cannot be instantiated, since
        // getSelectRow returns null in either case.
        return Optional.ofNullable( getSelectRow( clazz ) );
    }

    /**
     * Возвращает contract_id из выбранной строки таблицы в виде {@code Optional<Integer>}.
     *
     * <p>Проверки наличия строки в таблице не требуется, Optional контролирует это сам.</p>
     *
     * @return {@code Optional<Integer>} c идентификатором договора либо {@code Optional.empty()}
     */
    public Optional<Integer> optSelectContractId() {
        // Empty when no row is selected or ContractId cannot be created; otherwise the id is
        // whatever getSelectRow managed to set on the bean.
        return optSelectRow( ContractId.class ).map( a -> a.getContractId() );
    }

    /**
     * Возвращает выбранную строку таблицы как объект заданного класса.
     *
     * <p>Метод ищет в классе Class через рефлексию setter, соответствующий значению из ячейки таблицы.</p>
     * <p>Соответствие по имени столбца таблицы и имени setter'а в теле метода.</p>
     * <p>Поддерживаемые типы параметров setter'а: String, BigDecimal, int, boolean, Period.</p>
     *
     * <p>Если строка не выбрана, то возвращается {@code null}.</p>
     *
     * <p>Ниже пример кода с class CMReason.</p>
     *
     * <pre>{@code
     * BGDataSourceTableModel tableModel;
     * CMReason selectRow = tableModel.getSelectRow(CMReason.class);
     * if( selectRow != null ) {
     *     checkBoxLevel2.setSelected(selectRow.isLevel2());
     * } else {
     *     checkBoxLevel2.setSelected(false);
     * }
     * }</pre>
     *
     * @param <T> тип класса в который заполняется строка
     * @param clazz класс в который заполняется строк
     * @return проинициализированный объект либо {@code null}, если строка в таблице не выбрана
     */
    public <T> T getSelectRow( Class<T> clazz ) {
        T obj = null;
        BGUTableRowData rowData = getSelectedRow();
        if( rowData != null ) {
            try {
                // Needs a public no-argument constructor; if construction fails, the outer catch
                // leaves obj null, the same result as no selection.
                obj = clazz.getConstructor().newInstance();
                for( BGUTableRowValue value : rowData.getValues() ) {
                    String name = value.getName();
                    // Only the first letter of the column name is upper-cased, so column
                    // contractId looks for setContractId. An empty column name makes substring
                    // throw, and the outer catch then returns the object as filled so far.
                    String methodName = "set" + name.substring( 0, 1 ).toUpperCase() + name.substring( 1 );
                    // Parameter types are tried in this fixed order, and the first setter that
                    // both exists and accepts the converted text wins, so a String setter always
                    // beats the others. A missing method or a failed conversion is caught and the
                    // next type is tried. Example: value "42" with only setCount(int) fails the
                    // String and BigDecimal lookups, then parseInt sets 42; value "abc" fails
                    // every conversion and the property stays unset.
                    for( Class<?> methosClass : new Class<?>[] { String.class, BigDecimal.class, int.class, boolean.class, Period.class } ) {
                        try {
                            Method method = clazz.getMethod( methodName, methosClass );
                            if( methosClass.equals( String.class ) ) {
                                method.invoke( obj, value.getValue() );
                                // This break leaves only the type loop, so filling moves on to the
                                // row's next column.
                                break;
                            }
                            if( methosClass.equals( BigDecimal.class ) ) {
                                method.invoke( obj, new BigDecimal( value.getValue() ) );
                                break;
                            }
                            if( methosClass.equals( int.class ) ) {
                                method.invoke( obj, Integer.parseInt( value.getValue() ) );
                                break;
                            }
                            if( methosClass.equals( boolean.class ) ) {
                                // Boolean.valueOf never throws: any text other than a
                                // case-insensitive "true", including null, sets false.
                                method.invoke( obj, Boolean.valueOf( value.getValue() ) );
                                break;
                            }
                            if( methosClass.equals( Period.class ) ) {
                                method.invoke( obj, Period.valueOf( value.getValue() ) );
                                break;
                            }
                        } catch( Exception e ) {}
                    }
                }
            } catch( Exception e ) {}
        }
        return obj;
    }

    /**
     * Finds the cell by matching the column identifier against the names of the row's values. For
     * a boolean column class a missing value reads as false; for any other class, including null,
     * it reads as an empty string, and found values are returned as text.
     */
    @Override
    public Object getValue( BGUTableRowData rowData, int column ) throws BGException {
        String identifier = getIdentifier( column );
        Class<?> clazz = getColumnClass( column );
        if( clazz != null && clazz.equals( boolean.class ) ) {
            return Boolean.valueOf( rowData.getValues().stream().filter( a -> a.getName().equals( identifier ) ).findFirst().map( a -> a.getValue() ).orElse( "false" ) );
        } else {
            return rowData.getValues().stream().filter( a -> a.getName().equals( identifier ) ).findFirst().map( a -> a.getValue() ).orElse( "" );
        }
    }

    public void setKeepSelection( boolean keepSelection ) {
        this.keepSelection = keepSelection;
    }

    /**
     * A cell the base model marks non-editable can still be edited when its column identifier is
     * among the names that Utils.toList builds from the row's cellEditable value; a row without
     * that value adds nothing.
     */
    @Override
    public boolean isCellEditable( int rowIndex, int columnIndex ) {
        boolean result = super.isCellEditable( rowIndex, columnIndex );
        if( !result ) {
            String identifier = getIdentifier( columnIndex );
            result = Utils.toList( getRows().get( rowIndex ).optValue( "cellEditable" ).orElse( "" ) ).contains( identifier );
        }
        return result;
    }

}
