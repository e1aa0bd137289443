/*
 * Directory entry for a contract group: an IdTitle with a comment and enabled and editable flags.
 * Setters return this for chaining. Instances sort by numeric id through compareTo, so sorted
 * collections keep groups in code order.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.common.model.IdTitle;

/**
 * Marks the class as a directory item and names ContractGroupModifiedEvent as its event class.
 */
@DirectoryItem( eventClass = ContractGroupModifiedEvent.class )
public class ContractGroup extends IdTitle
    implements Comparable<ContractGroup>
{
    private String comment;
    private boolean enabled;
    private boolean editable;

    public ContractGroup()
    {
    }

    public ContractGroup( int id, String title )
    {
        super( id, title );
    }

    /**
     * The setId and setTitle overrides only narrow the return type so that inherited setters chain
     * like the local ones.
     */
    @Override
    public ContractGroup setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ContractGroup setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractGroup setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public ContractGroup setEnabled( boolean enabled )
    {
        this.enabled = enabled;
        return this;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public ContractGroup setEditable( boolean editable )
    {
        this.editable = editable;
        return this;
    }


    /**
     * Группы упорядочиваются по коду (номеру бита в маске групп).
     */
    @Override
    public int compareTo( ContractGroup o )
    {
        // Integer.compare is used instead of subtraction. For ids such as Integer.MIN_VALUE and 1,
        // subtracting would overflow and reverse the order.
        return Integer.compare( getId(), o.getId() );
    }
}
