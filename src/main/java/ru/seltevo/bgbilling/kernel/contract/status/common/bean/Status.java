/*
 * A contract status as an id and a title from the base type, plus an optional interface title and
 * a flag for web changes. Setters return the object so calls can chain.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import ru.seltevo.common.model.IdTitle;

public class Status extends IdTitle
{
    private String guiTitle;
    private boolean webChange;

    public Status()
    {
    }

    @Override
    public Status setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public Status setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public Status setGuiTitle( String guiTitle )
    {
        this.guiTitle = guiTitle;
        return this;
    }

    public boolean isWebChange()
    {
        return webChange;
    }

    public Status setWebChange( boolean webChange )
    {
        this.webChange = webChange;
        return this;
    }

    /**
     * Заголовок для интерфейса; если отдельный не задан - общий.
     */
    public String getGuiTitle()
    {
        // A null or empty guiTitle falls back to the common title. For example, title "Closed"
        // with guiTitle "" gives "Closed".
        return guiTitle == null || guiTitle.isEmpty() ? getTitle() : guiTitle;
    }

    @Override
    public String toString()
    {
        // Lists and combo boxes that render the object by toString show the interface title.
        return getGuiTitle();
    }
}
