/*
 * Jackson-mapped update event for a newly created message: the update_type string, the
 * user_locale, the event timestamp and the MaxMessage itself. Unlike the callback update it
 * carries no callback object, so all content arrives through message, whose body, sender,
 * recipient and link are read with MaxMessage getters. Setters return this for chaining.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxUpdateMessageCreated{

    /**
     * Тип обновления
     */
    @JsonProperty("update_type")
    private String updateType;

    /**
     * Локаль данных. Для локализации диалоговых окон.
     */
    @JsonProperty("user_locale")
    private String userLocale;

    /**
     * Время события в формате Unix-time в миллисекундах
     */
    @JsonProperty("timestamp")
    private long timestamp;

    /**
     * Сообщение, связанное с событием
     */
    @JsonProperty("message")
    private MaxMessage message;

    /*
     * Getters
     */

    public String getUpdateType(){
        return updateType;
    }

    public String getUserLocale() {
        return userLocale;
    }

    /**
     * This is the event time in Unix milliseconds, kept apart from the creation timestamp inside
     * the message.
     */
    public long getTimestamp(){
        return timestamp;
    }

    public MaxMessage getMessage(){
        return message;
    }

    /*
     * Setters
     */

    public MaxUpdateMessageCreated setUpdateType( String updateType ){
        this.updateType = updateType;
        return this;
    }
    public MaxUpdateMessageCreated setUserLocale( String userLocale ){
        this.userLocale = userLocale;
        return this;
    }
    public MaxUpdateMessageCreated setTimestamp( long timestamp ){
        this.timestamp = timestamp;
        return this;
    }
    public MaxUpdateMessageCreated setMessage( MaxMessage message ){
        this.message = message;
        return this;
    }

}
