/*
 * Response bundle for a server table: its column descriptions, the row data, the page of the
 * request and extra key-value attributes. The lists start empty rather than null, but each setter
 * stores whatever it receives, so a null passed in replaces the empty default; every setter
 * returns this for chaining.
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

import java.util.ArrayList;
import java.util.List;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.model.Page;

public class BGUTableDataSource
{
    private List<BGUTableColumn> columns = new ArrayList<>();
    private List<BGUTableRowData> rows = new ArrayList<>();
    /**
     * Stays null until set; unlike the lists it has no default.
     */
    private Page page;
    private List<KeyValue> attributes = new ArrayList<>();

    public List<BGUTableColumn> getColumns()
    {
        return columns;
    }

    public BGUTableDataSource setColumns( List<BGUTableColumn> columns)
    {
        this.columns = columns;
        return this;
    }

    public List<BGUTableRowData> getRows()
    {
        return rows;
    }

    public BGUTableDataSource setRows( List<BGUTableRowData> rows)
    {
        this.rows = rows;
        return this;
    }

    public Page getPage()
    {
        return page;
    }

    public BGUTableDataSource setPage( Page page)
    {
        this.page = page;
        return this;
    }

    public List<KeyValue> getAttributes()
    {
        return attributes;
    }

    public BGUTableDataSource setAttributes( List<KeyValue> attributes)
    {
        this.attributes = attributes;
        return this;
    }
}
