/*
 * Sticker attachment bean: the constructor sets the type to "sticker", and it holds the sticker
 * payload with the width and height as top-level integer fields. Every setter returns this for
 * chaining.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxAttachmentSticker
    extends MaxAttachment
{
    @JsonProperty("payload")
    private MaxAttachmentPayloadSticker payload;

    /**
     * Width and height are primitive ints, so each reads 0 until it is set.
     */
    @JsonProperty("width")
    private int width;

    @JsonProperty("height")
    private int height;

    public MaxAttachmentSticker()
    {
        setType("sticker");
    }

    public MaxAttachmentPayloadSticker getPayload()
    {
        return payload;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public MaxAttachmentSticker setPayload(MaxAttachmentPayloadSticker payload)
    {
        this.payload = payload;
        return this;
    }

    public MaxAttachmentSticker setWidth(int width)
    {
        this.width = width;
        return this;
    }

    public MaxAttachmentSticker setHeight(int height)
    {
        this.height = height;
        return this;
    }
}
