/*
 * Bean for a numbered sequence: id and title from IdTitle, the current counter, the time of its
 * last reset, how often it resets and what it numbers. Setters return this for chaining, and the
 * reset date is mapped to and from XML through a LocalDateTime adapter.
 */
package ru.seltevo.bgbilling.kernel.sequence.common.bean;

import java.time.LocalDateTime;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceMode;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceType;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.xml.XmlAdapters;

/**
 * Последовательность: счётчик, сбрасываемый в режиме sequenceMode; resetDate - время последнего
 * сброса
 */
public class BGSequence
    extends IdTitle
{
    private static final long serialVersionUID = 1L;

    /**
     * The counter starts at zero for a new bean; nothing in this class increments or resets it.
     */
    private long counter;
    /**
     * Defaults to the moment the object is built, so a freshly created sequence carries the
     * creation time as its reset time.
     */
    private LocalDateTime resetDate = LocalDateTime.now();
    /**
     * By default the counter never resets and numbers contracts, the only type BGSequenceType
     * defines.
     */
    private BGSequenceMode sequenceMode = BGSequenceMode.NEVER;
    private BGSequenceType sequenceType = BGSequenceType.CONTRACT;

    public BGSequence()
    {
    }

    public BGSequence( int id, String title )
    {
        super( id, title );
    }

    public long getCounter()
    {
        return counter;
    }

    public BGSequence setCounter( long counter )
    {
        this.counter = counter;
        return this;
    }

    /**
     * JAXB has no built-in mapping for java.time types, so the adapter supplies the conversion of
     * this property.
     */
    @XmlJavaTypeAdapter( type = LocalDateTime.class, value = XmlAdapters.LocalDateTimeAdapter.class )
    public LocalDateTime getResetDate()
    {
        return resetDate;
    }

    public BGSequence setResetDate( LocalDateTime resetDate )
    {
        this.resetDate = resetDate;
        return this;
    }

    public BGSequenceMode getSequenceMode()
    {
        return sequenceMode;
    }

    public BGSequence setSequenceMode( BGSequenceMode sequenceMode )
    {
        this.sequenceMode = sequenceMode;
        return this;
    }

    public BGSequenceType getSequenceType()
    {
        return sequenceType;
    }

    public BGSequence setSequenceType( BGSequenceType sequenceType )
    {
        this.sequenceType = sequenceType;
        return this;
    }
}
