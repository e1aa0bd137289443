/*
 * Jackson-mapped description of one highlighted span of message text: its type string, the start
 * position from and the span length. For example, from 4 with length 3 covers three characters
 * starting at position 4. Setters return this for chaining.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxMarkup{

    /**
     * Тип выделения. Возможные значения: strong — <strong>, emphasized — <em>, monospaced — <code>
     */
    @JsonProperty("type")
    private String type;

    /**
     * Начало выделения
     */
    @JsonProperty("from")
    private int from;

    /**
     * Длина выделения
     */
    @JsonProperty("length")
    private int length;

    /*
     * Getters
     */

    public String getType(){
        return type;
    }
    public int getFrom(){
        return from;
    }
    public int getLength(){
        return length;
    }

    /*
     * Setters
     */

    public MaxMarkup setType( String type ){
        this.type = type;
        return this;
    }
    public MaxMarkup setFrom( int from ){
        this.from = from;
        return this;
    }
    public MaxMarkup setLength( int length ){
        this.length = length;
        return this;
    }

}
