/*
 * Button whose constructor sets the type "message"; it has a single "text" field, and setText
 * returns this for chaining.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxInlineButtonMessage
    extends MaxInlineButton
{
    @JsonProperty("text")
    private String text;

    public MaxInlineButtonMessage()
    {
        setType("message");
    }

    public String getText()
    {
        return text;
    }

    public MaxInlineButtonMessage setText(String text)
    {
        this.text = text;
        return this;
    }
}
