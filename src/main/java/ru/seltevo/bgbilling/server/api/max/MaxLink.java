/*
 * Jackson-mapped link from one message to another: the type string, the chat id of the original
 * message, its sender and its message. Each setter returns this so calls can be chained, and
 * chatId reads 0 when the JSON has no chat_id key.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxLink{

    /**
     * Тип пересылаемого сообщения. Возможные значения: forward и reply
     */
    @JsonProperty("type")
    private String type;

    /**
     * Идентификатор чата, в котором находится исходное сообщение
     */
    @JsonProperty("chat_id")
    private long chatId;

    /**
     * Отправитель исходного сообщения
     */
    @JsonProperty("sender")
    private MaxSender sender;

    /**
     * Тело сообщения
     */
    @JsonProperty("message")
    private MaxMessage message;

    /*
     * Getters
     */

    public String getType(){
        return type;
    }
    public long getChatId(){
        return chatId;
    }
    public MaxSender getSender(){
        return sender;
    }
    public MaxMessage getMessage(){
        return message;
    }

    /*
     * Setters
     */

    public MaxLink setType( String type ){
        this.type = type;
        return this;
    }
    public MaxLink setChatId( long chatId ){
        this.chatId = chatId;
        return this;
    }
    public MaxLink setSender( MaxSender sender ){
        this.sender = sender;
        return this;
    }
    /**
     * The linked message is itself a MaxMessage, so it can carry its own link field and nest a
     * further link.
     */
    public MaxLink setMessage( MaxMessage message ){
        this.message = message;
        return this;
    }

}
