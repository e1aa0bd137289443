/*
 * Local event that passes a DOM element, held as tables, to listeners along with the contract and
 * user ids, storing the element reference unchanged.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;

public class ContractSerializeEvent
    extends LocalEvent
{
    private Element tables;

    public ContractSerializeEvent( int userId, int contractId, Element tables )
    {
        super( 0, contractId, userId );
        this.tables = tables;
    }

    public Element getTables()
    {
        return tables;
    }
}
