/*
 * Jackson-mapped video preview holding one url string, null when the key is absent; setUrl returns
 * this for chaining.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxThumbnailVideo{

    /**
     * Ссылка на предпросмотр видео
     */
    @JsonProperty("url")
    private String url;

    /*
     * Getters
     */

    public String getUrl(){
        return url;
    }

    /*
     * Setters
     */

    public MaxThumbnailVideo setUrl( String url ){
        this.url = url;
        return this;
    }

}
