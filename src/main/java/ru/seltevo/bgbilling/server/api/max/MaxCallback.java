/*
 * Callback bean mapping "timestamp", "callback_id", a string "payload" and the nested "user" to
 * JSON; every setter returns this, so a callback can be built in one chain.
 */
package ru.seltevo.bgbilling.server.api.max;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MaxCallback
{
    /**
     * The timestamp is a primitive long and reads 0 until it is set; this class does not fix its
     * unit.
     */
    @JsonProperty("timestamp")
    private long timestamp;

    @JsonProperty("callback_id")
    private String callbackId;

    @JsonProperty("payload")
    private String payload;

    @JsonProperty("user")
    private MaxUser user;

    public long getTimestamp()
    {
        return timestamp;
    }

    public String getCallbackId()
    {
        return callbackId;
    }

    public String getPayload()
    {
        return payload;
    }

    public MaxUser getUser()
    {
        return user;
    }

    public MaxCallback setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
        return this;
    }

    public MaxCallback setCallbackId(String callbackId)
    {
        this.callbackId = callbackId;
        return this;
    }

    public MaxCallback setPayload(String payload)
    {
        this.payload = payload;
        return this;
    }

    public MaxCallback setUser(MaxUser user)
    {
        this.user = user;
        return this;
    }
}
