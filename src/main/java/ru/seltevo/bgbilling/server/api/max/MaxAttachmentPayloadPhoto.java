/*
 * Photo payload mapped to the JSON keys "photo_id", "token" and "url"; each setter returns this,
 * so a payload can be built in a single expression.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxAttachmentPayloadPhoto
{
    /**
     * The id is a primitive long, so it reads 0 until setPhotoId is called.
     */
    @JsonProperty("photo_id")
    private long photoId;

    @JsonProperty("token")
    private String token;

    @JsonProperty("url")
    private String url;

    public long getPhotoId()
    {
        return photoId;
    }

    public String getToken()
    {
        return token;
    }

    public String getUrl()
    {
        return url;
    }

    public MaxAttachmentPayloadPhoto setPhotoId(long photoId)
    {
        this.photoId = photoId;
        return this;
    }

    public MaxAttachmentPayloadPhoto setToken(String token)
    {
        this.token = token;
        return this;
    }

    public MaxAttachmentPayloadPhoto setUrl(String url)
    {
        this.url = url;
        return this;
    }
}
