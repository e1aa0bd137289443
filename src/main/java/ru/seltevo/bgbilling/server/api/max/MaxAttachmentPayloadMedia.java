package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Audio or video payload: media url and token; both stay null when absent.
 */
public class MaxAttachmentPayloadMedia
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

    public MaxAttachmentPayloadMedia setUrl(String url)
    {
        // Returns this so setter calls can chain.
        this.url = url;
        return this;
    }

    public MaxAttachmentPayloadMedia setToken(String token)
    {
        this.token = token;
        return this;
    }
}
