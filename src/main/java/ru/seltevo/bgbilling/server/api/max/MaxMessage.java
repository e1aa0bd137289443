package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Message as mapped by Jackson. Primitive timestamp reads as 0 when the key is absent; object
 * fields stay null.
 */
public class MaxMessage{

    /**
     * Время создания сообщения. Формат: Unix-time в миллисекундах
     */
    @JsonProperty("timestamp")
    private long timestamp;

    /**
     * Получатель сообщения. Может быть чатом или пользователем
     */
    @JsonProperty("recipient")
    private MaxRecipient recipient;

    /**
     * Отправитель сообщения. Может быть null, если сообщение опубликовано от имени чата
     */
    @JsonProperty("sender")
    private MaxSender sender;

    /**
     * Информация о пересланном или ответном сообщении
     */
    @JsonProperty("link")
    private MaxLink link;

    /**
     * Тело сообщения
     */
    @JsonProperty("body")
    private MaxBody body;

    /**
     * Статистика сообщения
     */
    @JsonProperty("stat")
    private MaxStat stat;

    /**
     * Публичная ссылка на сообщение
     */
    @JsonProperty("url")
    private String url;

    /*
     * Getters
     */

    public MaxBody getBody(){
        return body;
    }
    public MaxLink getLink(){
        return link;
    }
    public MaxRecipient getRecipient(){
        return recipient;
    }
    public MaxSender getSender(){
        return sender;
    }
    /**
     * Unix time in milliseconds, not seconds: 5000 here means 5 seconds, so divide by 1000 for
     * APIs that count seconds.
     */
    public long getTimestamp(){
        return timestamp;
    }

    /*
     * Setters
     */

    public MaxMessage setBody( MaxBody body ){
        this.body = body;
        return this;
    }
    public MaxMessage setLink( MaxLink link ){
        this.link = link;
        return this;
    }
    public MaxMessage setRecipient( MaxRecipient recipient ){
        this.recipient = recipient;
        return this;
    }
    public MaxMessage setSender( MaxSender sender ){
        this.sender = sender;
        return this;
    }
    public MaxMessage setTimestamp( long timestamp ){
        this.timestamp = timestamp;
        return this;
    }

}
