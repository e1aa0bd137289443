/*
 * Attachment carrying an inline keyboard: the constructor sets the type "inline_keyboard", and the
 * payload is a MaxKeyboard, so the rows of buttons nest under "payload".
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxAttachmentInlineKeyboard
    extends MaxAttachment
{
    @JsonProperty("payload")
    private MaxKeyboard payload;

    public MaxAttachmentInlineKeyboard()
    {
        setType("inline_keyboard");
    }

    public MaxKeyboard getPayload()
    {
        return payload;
    }

    public MaxAttachmentInlineKeyboard setPayload(MaxKeyboard payload)
    {
        this.payload = payload;
        return this;
    }
}
