/*
 * Describes one column of a server-built table sent to the client: title, the row value name it
 * shows, an optional class name, widths, sort and edit flags and a renderer kind. Static factories
 * build the common columns with fixed titles, names and widths, and every setter returns this, so
 * a factory result can be adjusted in a chain such as buildColumnId().setWidth(90).
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

/**
 * Описание колонки серверной таблицы: заголовок, имя значения в строке, ширины и вид отображения.
 */
public class BGUTableColumn
{
    /**
     * Вид отображения значения колонки на клиенте.
     */
    public enum CellRenderer
    {
        TEXT_LEFT, TEXT_CENTER, TEXT_RIGHT, TEXT_COLOR_CENTER, INTEGER, DECIMAL, DATE, DATE_TIME, BOOLEAN, RADIO_LEFT, RADIO_CENTER
    }

    private String title;
    private String name;
    /**
     * Left null except by buildColumnBoolean, which stores the Boolean class name.
     */
    private String className;
    /**
     * All three widths start at -1, the same value setWidth(-1) writes, as the contract module
     * config table does for its value column.
     */
    private int minWidth = -1;
    private int prefWidth = -1;
    private int maxWidth = -1;
    /**
     * Columns are neither sortable nor editable until the matching setter is called.
     */
    private boolean sortable;
    private boolean editable;
    /**
     * Left-aligned text unless a constructor or setter chooses another kind; the three-argument
     * constructor stores whatever it gets, including null.
     */
    private CellRenderer tableCellRenderer = CellRenderer.TEXT_LEFT;

    public BGUTableColumn()
    {
    }

    public BGUTableColumn( String title, String name, CellRenderer tableCellRenderer )
    {
        this.title = title;
        this.name = name;
        this.tableCellRenderer = tableCellRenderer;
    }

    public static BGUTableColumn buildColumnTextLeft( String title, String name )
    {
        return new BGUTableColumn( title, name, CellRenderer.TEXT_LEFT );
    }

    public static BGUTableColumn buildColumnTextCenter( String title, String name )
    {
        return new BGUTableColumn( title, name, CellRenderer.TEXT_CENTER );
    }

    public static BGUTableColumn buildColumnDateTime( String title, String name )
    {
        // Date-time columns are fixed at 150: setWidth puts 150 into min, preferred and max width
        // alike.
        return new BGUTableColumn( title, name, CellRenderer.DATE_TIME ).setWidth( 150 );
    }

    public static BGUTableColumn buildColumnBoolean( String title, String name, int width )
    {
        // Besides the BOOLEAN renderer, the class name is set to the fully qualified name
        // java.lang.Boolean returned by getName.
        BGUTableColumn column = new BGUTableColumn( title, name, CellRenderer.BOOLEAN ).setWidth( width );
        column.setClassName( Boolean.class.getName() );
        return column;
    }

    public static BGUTableColumn buildColumnId()
    {
        // Title ID, value name id, centered and fixed at 60; the object status table widens it to
        // 90 by a further setWidth call.
        return new BGUTableColumn( "ID", "id", CellRenderer.TEXT_CENTER ).setWidth( 60 );
    }

    public static BGUTableColumn buildColumnPeriod()
    {
        return new BGUTableColumn( "Период", "period", CellRenderer.TEXT_CENTER ).setWidth( 180 );
    }

    public static BGUTableColumn buildColumnComment()
    {
        // No width is set, so all three widths stay at -1.
        return new BGUTableColumn( "Комментарий", "comment", CellRenderer.TEXT_LEFT );
    }

    public static BGUTableColumn buildColumnUserName()
    {
        return new BGUTableColumn( "Пользователь", "userName", CellRenderer.TEXT_CENTER ).setWidth( 150 );
    }

    public static BGUTableColumn buildColumnLastUpdate()
    {
        return new BGUTableColumn( "Изменено", "lastUpdate", CellRenderer.DATE_TIME ).setWidth( 150 );
    }

    public String getTitle()
    {
        return title;
    }

    public BGUTableColumn setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public BGUTableColumn setName( String name )
    {
        this.name = name;
        return this;
    }

    public String getClassName()
    {
        return className;
    }

    public BGUTableColumn setClassName( String className )
    {
        this.className = className;
        return this;
    }

    public int getMinWidth()
    {
        return minWidth;
    }

    public BGUTableColumn setMinWidth( int minWidth )
    {
        this.minWidth = minWidth;
        return this;
    }

    public int getPrefWidth()
    {
        return prefWidth;
    }

    public BGUTableColumn setPrefWidth( int prefWidth )
    {
        this.prefWidth = prefWidth;
        return this;
    }

    public int getMaxWidth()
    {
        return maxWidth;
    }

    public BGUTableColumn setMaxWidth( int maxWidth )
    {
        this.maxWidth = maxWidth;
        return this;
    }

    /**
     * Одинаковая минимальная, предпочтительная и максимальная ширина.
     */
    public BGUTableColumn setWidth( int width )
    {
        // Called after setMinWidth, setPrefWidth or setMaxWidth, this overwrites their values; for
        // example setWidth(150) leaves 150 in all three fields.
        this.minWidth = width;
        this.prefWidth = width;
        this.maxWidth = width;
        return this;
    }

    public boolean isSortable()
    {
        return sortable;
    }

    public BGUTableColumn setSortable( boolean sortable )
    {
        this.sortable = sortable;
        return this;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public BGUTableColumn setEditable( boolean editable )
    {
        this.editable = editable;
        return this;
    }

    public CellRenderer getTableCellRenderer()
    {
        return tableCellRenderer;
    }

    public BGUTableColumn setTableCellRenderer( CellRenderer tableCellRenderer )
    {
        this.tableCellRenderer = tableCellRenderer;
        return this;
    }
}
