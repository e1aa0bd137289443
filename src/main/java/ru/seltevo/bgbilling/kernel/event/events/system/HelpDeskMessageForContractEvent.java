/*
 * Local event about a help-desk message tied to a contract, built from plugin, contract and user
 * ids. The message id, topic id, title and body are filled in afterwards through setters that
 * return this, so the calls can be chained.
 */
package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;

public class HelpDeskMessageForContractEvent
    extends LocalEvent
{
    /**
     * -1 and null mark values not yet given by a setter.
     */
    private int messageId = -1;
    private int topicId = -1;
    private String msgTitle = null;
    private String body = null;

    public HelpDeskMessageForContractEvent( int pluginId, int contractId, int userId )
    {
        super( NO_MODULE, pluginId, contractId, userId );
    }

    public String getBody()
    {
        return body;
    }

    public int getMessageId()
    {
        return messageId;
    }

    public String getMsgTitle()
    {
        return msgTitle;
    }

    public int getTopicId()
    {
        return topicId;
    }

    public HelpDeskMessageForContractEvent setBody( String body )
    {
        this.body = body;
        return this;
    }

    public HelpDeskMessageForContractEvent setMessageId( int messageId )
    {
        this.messageId = messageId;
        return this;
    }

    public HelpDeskMessageForContractEvent setMsgTitle( String msgTitle )
    {
        this.msgTitle = msgTitle;
        return this;
    }

    public HelpDeskMessageForContractEvent setTopicId( int topicId )
    {
        this.topicId = topicId;
        return this;
    }
}
