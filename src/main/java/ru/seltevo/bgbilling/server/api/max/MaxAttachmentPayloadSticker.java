/*
 * Sticker payload holding a url and a code string under the keys "url" and "code";
 * MaxAttachmentSticker wraps it and adds the dimensions.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxAttachmentPayloadSticker
{
    @JsonProperty("url")
    private String url;

    @JsonProperty("code")
    private String code;

    public String getUrl()
    {
        return url;
    }

    public String getCode()
    {
        return code;
    }

    public MaxAttachmentPayloadSticker setUrl(String url)
    {
        this.url = url;
        return this;
    }

    public MaxAttachmentPayloadSticker setCode(String code)
    {
        this.code = code;
        return this;
    }
}
