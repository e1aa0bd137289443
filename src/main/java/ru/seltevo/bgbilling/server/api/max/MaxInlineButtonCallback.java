package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Callback button. Unlike its siblings it sets no type, so "type" stays null unless setType is
 * called.
 */
public class MaxInlineButtonCallback
    extends MaxInlineButton
{
    @JsonProperty("text")
    private String text;

    @JsonProperty("payload")
    private String payload;

    public MaxInlineButtonCallback setText(String text)
    {
        this.text = text;
        return this;
    }

    public MaxInlineButtonCallback setPayload(String payload)
    {
        this.payload = payload;
        return this;
    }
}
