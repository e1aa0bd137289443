/*
 * Button whose constructor sets the type "request_contact"; it carries only a "text" label, and
 * setText returns this.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxInlineButtonRequestContact
    extends MaxInlineButton
{
    @JsonProperty("text")
    private String text;

    public MaxInlineButtonRequestContact()
    {
        setType("request_contact");
    }

    public String getText()
    {
        return text;
    }

    public MaxInlineButtonRequestContact setText(String text)
    {
        this.text = text;
        return this;
    }
}
