package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Update of type message_callback as mapped by Jackson. updateType is kept as the raw string, so
 * callers compare it themselves. callback and message stay null when absent from the payload.
 */
public class MaxUpdateMessageCallback{

    /**
     * Тип обновления в виде строки
     */
    @JsonProperty("update_type")
    private String updateType;

    /**
     * updateType : message_callback
     * Время события в формате Unix-time в миллисекундах
     */
    @JsonProperty("timestamp")
    private long timestamp;

    /**
     * updateType : message_callback
     * Локаль данных. Для локализации диалоговых окон.
     */
    @JsonProperty("user_locale")
    private String userLocale;

    /**
     * updateType : message_callback
     * Контекст события. Содержит информацию о взаимодействии пользователя с ботом.
     */
    @JsonProperty("callback")
    private MaxCallback callback;

    /**
     * updateType : message_callback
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

    /**
     * Milliseconds, not seconds: 2500 means 2.5 seconds.
     */
    public long getTimestamp(){
        return timestamp;
    }

    /**
     * Locale string is passed through as received, without parsing.
     */
    public String getUserLocale(){
        return userLocale;
    }

    public MaxCallback getCallback(){
        return callback;
    }

    public MaxMessage getMessage(){
        return message;
    }

    /*
     * Setters
     */

    public MaxUpdateMessageCallback setUpdateType( String updateType ){
        this.updateType = updateType;
        return this;
    }
    public MaxUpdateMessageCallback setTimestamp( long timestamp ){
        this.timestamp = timestamp;
        return this;
    }
    public MaxUpdateMessageCallback setUserLocale( String userLocale ){
        this.userLocale = userLocale;
        return this;
    }
    public MaxUpdateMessageCallback setCallback( MaxCallback callback ){
        this.callback = callback;
        return this;
    }
    public MaxUpdateMessageCallback setMessage( MaxMessage message ){
        this.message = message;
        return this;
    }

}
