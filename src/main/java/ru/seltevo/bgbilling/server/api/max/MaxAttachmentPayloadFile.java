/*
 * Jackson maps the url and token JSON keys onto these fields. The setters return the object so
 * calls can be chained when building a payload.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * File payload: download url and token; both stay null when absent.
 */
public class MaxAttachmentPayloadFile
{
    @JsonProperty("url")
    private String url;

    @JsonProperty("token")
    private String token;

    public String getUrl()
    {
        return url;
    }

    public String getToken()
    {
        return token;
    }

    public MaxAttachmentPayloadFile setUrl(String url)
    {
        this.url = url;
        return this;
    }

    public MaxAttachmentPayloadFile setToken(String token)
    {
        this.token = token;
        return this;
    }
}
