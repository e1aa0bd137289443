/*
 * Jackson binds the messenger's snake_case keys to these fields through the field annotations. The
 * setters return this, so a user can be built in one chained expression. The numeric and boolean
 * fields are primitives, so a missing key leaves 0 or false rather than null.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Пользователь мессенджера (контакт, автор обратного вызова).
 */
public class MaxUser{

    /**
     * Числовой идентификатор
     */
    @JsonProperty("user_id")
    private long userId;

    /**
     * Отображаемое имя
     */
    @JsonProperty("first_name")
    private String firstName;

    /**
     * Фамилия
     */
    @JsonProperty("last_name")
    private String lastName;

    /**
     * Идентификатор
     */
    @JsonProperty("username")
    private String userName;

    /**
     * Это бот или нет
     */
    @JsonProperty("is_bot")
    private boolean isBot;

    /**
     * Дата последнего появления в сети. Формат: Unix-time в миллисекундах
     */
    @JsonProperty("last_activity_time")
    private long lastActivityTime;

    /*
     * Getters
     */

    public String getFirstName(){
        return firstName;
    }
    public long getLastActivityTime(){
        return lastActivityTime;
    }
    public String getLastName(){
        return lastName;
    }
    /**
     * A long, so ids beyond the int range fit.
     */
    public long getUserId(){
        return userId;
    }
    public String getUserName(){
        return userName;
    }
    /**
     * Returns the is_bot flag; it is also false when the key was absent.
     */
    public boolean isBot(){
        return isBot;
    }

    /*
     * Setters
     */

    public MaxUser setBot( boolean isBot ){
        // The setter drops the is prefix, to match the getter isBot.
        this.isBot = isBot;
        return this;
    }
    public MaxUser setFirstName( String firstName ){
        this.firstName = firstName;
        return this;
    }
    public MaxUser setLastActivityTime( long lastActivityTime ){
        this.lastActivityTime = lastActivityTime;
        return this;
    }
    public MaxUser setLastName( String lastName ){
        this.lastName = lastName;
        return this;
    }
    public MaxUser setUserId( long userId ){
        this.userId = userId;
        return this;
    }
    public MaxUser setUserName( String userName ){
        this.userName = userName;
        return this;
    }

}
