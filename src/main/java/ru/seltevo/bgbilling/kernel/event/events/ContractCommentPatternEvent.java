/*
 * Local event passing a contract's comment pattern through listeners. Each listener sees the
 * pattern left by the previous one.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Запрос шаблона комментария договора: обработчик может заменить шаблон
 */
public class ContractCommentPatternEvent
    extends LocalEvent
{
    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( ContractCommentPatternEvent.class );

    private String commentPattern;

    protected ContractCommentPatternEvent()
    {
    }

    public ContractCommentPatternEvent( int contractId, String commentPattern )
    {
        // Module id and user id are both 0. Only the contract and the starting pattern are
        // supplied.
        super( 0, contractId, 0 );
        this.commentPattern = commentPattern;
    }

    public String getCommentPattern()
    {
        return commentPattern;
    }

    /**
     * Overwrites without merging, so the last listener to call this decides the pattern.
     */
    public void setCommentPattern( String commentPattern )
    {
        this.commentPattern = commentPattern;
    }
}
