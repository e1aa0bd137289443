/*
 * Contact attachment bean whose constructor sets the type to "contact"; its "payload" key holds
 * the contact data as a MaxAttachmentPayloadContact, and setPayload returns this.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxAttachmentContact
    extends MaxAttachment
{
    @JsonProperty("payload")
    private MaxAttachmentPayloadContact payload;

    public MaxAttachmentContact()
    {
        setType("contact");
    }

    public MaxAttachmentPayloadContact getPayload()
    {
        return payload;
    }

    public MaxAttachmentContact setPayload(MaxAttachmentPayloadContact payload)
    {
        this.payload = payload;
        return this;
    }
}
