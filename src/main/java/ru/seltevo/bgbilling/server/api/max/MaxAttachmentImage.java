/*
 * Image attachment bean; the constructor sets the type to "image", and the payload is a photo
 * payload holding a photo id, a token and a url.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxAttachmentImage
    extends MaxAttachment
{
    @JsonProperty("payload")
    private MaxAttachmentPayloadPhoto payload;

    public MaxAttachmentImage()
    {
        setType("image");
    }

    public MaxAttachmentPayloadPhoto getPayload()
    {
        return payload;
    }

    public MaxAttachmentImage setPayload(MaxAttachmentPayloadPhoto payload)
    {
        this.payload = payload;
        return this;
    }
}
