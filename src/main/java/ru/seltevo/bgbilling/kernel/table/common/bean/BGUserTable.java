/*
 * Bean for one user's saved layout of a client table, keyed by user id, module and table id, with
 * column widths, positions and hidden columns each kept as a single string. TableService accepts
 * it in userTableSet and returns it from userTableGet; all setters return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.table.common.bean;

public class BGUserTable
{
    private int userId;
    private String module;
    private String tableId;
    /**
     * Nothing in this class parses these three strings; they are stored and returned unchanged.
     */
    private String widths;
    private String positions;
    private String hiddens;

    public int getUserId()
    {
        return userId;
    }

    public BGUserTable setUserId( int userId)
    {
        this.userId = userId;
        return this;
    }

    public String getModule()
    {
        return module;
    }

    public BGUserTable setModule( String module)
    {
        this.module = module;
        return this;
    }

    public String getTableId()
    {
        return tableId;
    }

    public BGUserTable setTableId( String tableId)
    {
        this.tableId = tableId;
        return this;
    }

    public String getWidths()
    {
        return widths;
    }

    public BGUserTable setWidths( String widths)
    {
        this.widths = widths;
        return this;
    }

    public String getPositions()
    {
        return positions;
    }

    public BGUserTable setPositions( String positions)
    {
        this.positions = positions;
        return this;
    }

    public String getHiddens()
    {
        return hiddens;
    }

    public BGUserTable setHiddens( String hiddens)
    {
        this.hiddens = hiddens;
        return this;
    }
}
