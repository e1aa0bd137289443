/*
 * Settings of one contract parameter: id and title inherited from IdTitle, plus its type, sort
 * position, history flag, read and write flags, always-visible flag and a script. Only setId and
 * setTitle return this; they are overridden to narrow the return type, so chained calls stay on
 * ContractParameterPref. The other setters return void.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import ru.seltevo.common.model.IdTitle;

public class ContractParameterPref extends IdTitle
{
    /**
     * Defaults to TYPE_UNKNOWN, so getType() returns null only after setType( null ).
     */
    private ContractParameterPrefType type = ContractParameterPrefType.TYPE_UNKNOWN;
    private int sort;
    private boolean history;
    private boolean read;
    private boolean write;
    private boolean alwaysVisible;
    private String script;

    public ContractParameterPref()
    {
    }

    @Override
    public ContractParameterPref setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ContractParameterPref setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public ContractParameterPrefType getType()
    {
        return type;
    }

    public void setType( ContractParameterPrefType type )
    {
        this.type = type;
    }

    public int getSort()
    {
        return sort;
    }

    public void setSort( int sort )
    {
        this.sort = sort;
    }

    public boolean isHistory()
    {
        return history;
    }

    public void setHistory( boolean history )
    {
        this.history = history;
    }

    public boolean isRead()
    {
        return read;
    }

    public void setRead( boolean read )
    {
        this.read = read;
    }

    public boolean isWrite()
    {
        return write;
    }

    public void setWrite( boolean write )
    {
        this.write = write;
    }

    public boolean isAlwaysVisible()
    {
        return alwaysVisible;
    }

    public void setAlwaysVisible( boolean alwaysVisible )
    {
        this.alwaysVisible = alwaysVisible;
    }

    public String getScript()
    {
        return script;
    }

    public void setScript( String script )
    {
        this.script = script;
    }

}
