/*
 * Button whose constructor sets the type "open_app"; it carries a label text, a "web_app" string,
 * a "contact_id" and a payload string, all with setters that return this.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxInlineButtonOpenApp
    extends MaxInlineButton
{
    @JsonProperty("text")
    private String text;

    @JsonProperty("web_app")
    private String webApp;

    /**
     * The contact id is a primitive long, so it reads 0 until setContactId is called.
     */
    @JsonProperty("contact_id")
    private long contactId;

    @JsonProperty("payload")
    private String payload;

    public MaxInlineButtonOpenApp()
    {
        setType("open_app");
    }

    public String getText()
    {
        return text;
    }

    public String getWebApp()
    {
        return webApp;
    }

    public long getContactId()
    {
        return contactId;
    }

    public String getPayload()
    {
        return payload;
    }

    public MaxInlineButtonOpenApp setText(String text)
    {
        this.text = text;
        return this;
    }

    public MaxInlineButtonOpenApp setWebApp(String webApp)
    {
        this.webApp = webApp;
        return this;
    }

    public MaxInlineButtonOpenApp setContactId(long contactId)
    {
        this.contactId = contactId;
        return this;
    }

    public MaxInlineButtonOpenApp setPayload(String payload)
    {
        this.payload = payload;
        return this;
    }
}
