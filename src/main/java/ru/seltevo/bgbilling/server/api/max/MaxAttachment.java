/*
 * Base JSON bean for attachments, mapped to the "type" key; subclasses set their type in their
 * constructors, and setType returns this for chaining.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxAttachment
{
    @JsonProperty("type")
    private String type;

    public String getType()
    {
        return type;
    }

    public MaxAttachment setType(String type)
    {
        this.type = type;
        return this;
    }
}
