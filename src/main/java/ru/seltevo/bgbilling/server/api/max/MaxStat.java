/*
 * Jackson-mapped message statistics holding only the views count; a missing key leaves 0, and
 * setViews returns this.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxStat{

    /**
     * Количество просмотров
     */
    @JsonProperty("views")
    private long views;

    /*
     * Getters
     */

    public long getViews(){
        return views;
    }

    /*
     * Setters
     */

    public MaxStat setViews( long views ){
        this.views = views;
        return this;
    }

}
