/*
 * Video attachment bean whose constructor sets the type to "video". It uses the same media payload
 * type as the audio attachment, adds a thumbnail bean, and stores the width, height and duration
 * as top-level integer fields. Every setter returns this, so a complete attachment can be built as
 * one chain.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxAttachmentVideo
        extends MaxAttachment
{
    @JsonProperty("payload")
    private MaxAttachmentPayloadMedia payload;

    @JsonProperty("thumbnail")
    private MaxThumbnailVideo thumbnail;

    /**
     * Width, height and duration are primitive ints, so each reads 0 until its setter is called.
     */
    @JsonProperty("width")
    private int width;

    @JsonProperty("height")
    private int height;

    @JsonProperty("duration")
    private int duration;

    public MaxAttachmentVideo()
    {
        setType("video");
    }

    public MaxAttachmentPayloadMedia getPayload()
    {
        return payload;
    }

    public MaxThumbnailVideo getThumbnail()
    {
        return thumbnail;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getDuration()
    {
        return duration;
    }

    /**
     * Example: new MaxAttachmentVideo().setWidth(640).setHeight(360) returns that same instance
     * with both values set.
     */
    public MaxAttachmentVideo setPayload(MaxAttachmentPayloadMedia payload)
    {
        this.payload = payload;
        return this;
    }

    public MaxAttachmentVideo setThumbnail(MaxThumbnailVideo thumbnail)
    {
        this.thumbnail = thumbnail;
        return this;
    }

    public MaxAttachmentVideo setWidth(int width)
    {
        this.width = width;
        return this;
    }

    public MaxAttachmentVideo setHeight(int height)
    {
        this.height = height;
        return this;
    }

    public MaxAttachmentVideo setDuration(int duration)
    {
        this.duration = duration;
        return this;
    }
}
