/*
 * Message body bean: it maps the "mid" id string, the "seq" number and the "text" to JSON, and
 * also the lists of attachments and markup; the scalar setters return this.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MaxBody
{
    @JsonProperty("mid")
    private String mid;

    @JsonProperty("seq")
    private long seq;

    @JsonProperty("text")
    private String text;

    /**
     * These two lists are bound through their annotated private fields; the class has no getters
     * or setters for them.
     */
    @JsonProperty("attachments")
    private List<MaxAttachment> attachments;

    @JsonProperty("markup")
    private List<MaxMarkup> markup;

    public String getMid()
    {
        return mid;
    }

    public long getSeq()
    {
        return seq;
    }

    public String getText()
    {
        return text;
    }

    public MaxBody setMid(String mid)
    {
        this.mid = mid;
        return this;
    }

    public MaxBody setSeq(long seq)
    {
        this.seq = seq;
        return this;
    }

    public MaxBody setText(String text)
    {
        this.text = text;
        return this;
    }
}
