/*
 * Generic base bean for stored script code: title, code text, author id and revision time, plus
 * the inherited id. The self-bounded type parameter lets every setter return the concrete
 * subclass, so a chain such as new ScriptLibrary().setName(..).setId(..).setTitle(..) keeps its
 * type. getRevision copies the id, author and time into a new Revision and leaves its user name
 * unset.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Скрипт: название, код и сведения о последней правке. T - класс наследника, который возвращают сеттеры.
 */
public class Script<T extends Script<T>>
    extends Id
{
    private String title;
    private String script;
    private int userId;
    private Date timeRevision;

    /**
     * The unchecked cast holds only while a subclass passes itself as T, as ScriptBackup and
     * ScriptLibrary do.
     */
    @SuppressWarnings( "unchecked" )
    protected T self()
    {
        return (T)this;
    }

    @Override
    public T setId( int id )
    {
        super.setId( id );
        return self();
    }

    @XmlAttribute
    public String getTitle()
    {
        return title;
    }

    public T setTitle( String title )
    {
        this.title = title;
        return self();
    }

    public String getScript()
    {
        return script;
    }

    public T setScript( String script )
    {
        this.script = script;
        return self();
    }

    @XmlAttribute
    public int getUserId()
    {
        return userId;
    }

    public T setUserId( int userId )
    {
        this.userId = userId;
        return self();
    }

    @XmlAttribute
    public Date getTimeRevision()
    {
        return timeRevision;
    }

    public T setTimeRevision( Date timeRevision )
    {
        this.timeRevision = timeRevision;
        return self();
    }

    /**
     * Сведения о правке скрипта: код, автор и время.
     */
    public Revision getRevision()
    {
        // The user name is not filled here, so a caller that needs it must resolve it from userId.
        return new Revision()
            .setId( getId() )
            .setUserId( userId )
            .setTimeRevision( timeRevision );
    }

    @Override
    public String toString()
    {
        return title;
    }
}
