/*
 * Note attached to a contract, holding the contract id, an author user id, a timestamp, a title
 * and comment text, and a visibility flag. Setters return this for chaining. Only the timestamp
 * getter carries an XML adapter, so that the LocalDateTime is converted by
 * XmlAdapters.LocalDateTimeAdapter during JAXB binding.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.time.LocalDateTime;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.xml.XmlAdapters;

public class ContractNote extends Id
{
    private int contractId;
    private LocalDateTime dateTime;
    private int userId;
    private String title;
    private String comment;
    /**
     * Defaults to false, so a new note is not visible unless setVisible(true) is called.
     */
    private boolean visible;

    public ContractNote()
    {
    }

    @Override
    public ContractNote setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractNote setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    /**
     * The adapter sits on the getter rather than the field, so JAXB applies it through property
     * access. The setter needs no annotation.
     */
    @XmlJavaTypeAdapter( type = LocalDateTime.class, value = XmlAdapters.LocalDateTimeAdapter.class )
    public LocalDateTime getDateTime()
    {
        return dateTime;
    }

    public ContractNote setDateTime( LocalDateTime dateTime )
    {
        this.dateTime = dateTime;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public ContractNote setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ContractNote setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractNote setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public ContractNote setVisible( boolean visible )
    {
        this.visible = visible;
        return this;
    }

}
