package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Callback button. Like its siblings it sets its own type, so "type" is "callback".
 */
public class MaxInlineButtonCallback
    extends MaxInlineButton
{
    @JsonProperty("text")
    private String text;

    @JsonProperty("payload")
    private String payload;

    public MaxInlineButtonCallback()
    {
        setType("callback");
    }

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
