/*
 * Base JSON bean for inline keyboard buttons, mapped to the "type" key; subclasses such as
 * MaxInlineButtonMessage set their type in their constructors.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxInlineButton
{
    @JsonProperty("type")
    private String type;

    public String getType()
    {
        return type;
    }

    public MaxInlineButton setType(String type)
    {
        this.type = type;
        return this;
    }
}
