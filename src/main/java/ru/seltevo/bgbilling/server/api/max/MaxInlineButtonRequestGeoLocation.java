/*
 * Button bean with a "text" label and a boolean "quick" flag; it has no constructor of its own, so
 * its type is whatever setType assigns.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxInlineButtonRequestGeoLocation
    extends MaxInlineButton
{
    @JsonProperty("text")
    private String text;

    /**
     * The flag is a primitive boolean, so it reads false until setQuick is called.
     */
    @JsonProperty("quick")
    private boolean quick;

    public String getText()
    {
        return text;
    }

    public boolean isQuick()
    {
        return quick;
    }

    public MaxInlineButtonRequestGeoLocation setText(String text)
    {
        this.text = text;
        return this;
    }

    public MaxInlineButtonRequestGeoLocation setQuick(boolean quick)
    {
        this.quick = quick;
        return this;
    }
}
