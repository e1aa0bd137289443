/*
 * Jackson-mapped message recipient, read from the chat_id, user_id and chat_type keys. Both ids
 * are primitive longs, so an id absent from the JSON reads back as 0 rather than null, and absent
 * cannot be told from zero. Setters return this so they can be chained.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxRecipient{

    /**
     * Идентификатор чата, в который отправляется сообщение
     */
    @JsonProperty("chat_id")
    private long chatId;

    /**
     * Идентификатор пользователя, кому предназначается сообщение. Только для диалогов
     */
    @JsonProperty("user_id")
    private long userId;

    /**
     * Тип чата
     */
    @JsonProperty("chat_type")
    private String chatType;

    /*
     * Getters
     */

    public long getChatId(){
        return chatId;
    }
    public String getChatType(){
        return chatType;
    }
    public long getUserId(){
        return userId;
    }

    /*
     * Setters
     */

    public MaxRecipient setChatId( long chatId ){
        this.chatId = chatId;
        return this;
    }
    public MaxRecipient setChatType( String chatType ){
        this.chatType = chatType;
        return this;
    }
    public MaxRecipient setUserId( long userId ){
        this.userId = userId;
        return this;
    }

}
