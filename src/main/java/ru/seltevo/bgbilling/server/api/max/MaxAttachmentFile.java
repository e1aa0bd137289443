/*
 * File attachment bean: the constructor sets the type to "file", and besides the file payload it
 * keeps the file name and size as top-level JSON fields, with setters that return this for
 * chaining.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxAttachmentFile
    extends MaxAttachment
{
    @JsonProperty("payload")
    private MaxAttachmentPayloadFile payload;

    @JsonProperty("filename")
    private String filename;

    /**
     * Size is a primitive long, so it is 0 until setSize is called.
     */
    @JsonProperty("size")
    private long size;

    public MaxAttachmentFile()
    {
        setType("file");
    }

    public MaxAttachmentPayloadFile getPayload()
    {
        return payload;
    }

    public String getFilename()
    {
        return filename;
    }

    public long getSize()
    {
        return size;
    }

    public MaxAttachmentFile setPayload(MaxAttachmentPayloadFile payload)
    {
        this.payload = payload;
        return this;
    }

    public MaxAttachmentFile setFilename(String filename)
    {
        this.filename = filename;
        return this;
    }

    public MaxAttachmentFile setSize(long size)
    {
        this.size = size;
        return this;
    }
}
