/*
 * Holds one phone entry as a mutable bean with a phone number, a comment and a uuid string, and
 * converts it to and from JSON. In JSON the number is stored under "value" and the comment under
 * "name". Setters return this, so from() can build an instance in a single chain.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.util.Optional;

import org.json.JSONObject;

import ru.seltevo.common.Utils;

public class ParamPhoneData
{
    private String comment;
    private String phone;
    private String uuid;

    /**
     * A new entry gets a fresh UUID v7 string and empty texts, so the getters return non-null
     * values until a setter changes them.
     */
    public ParamPhoneData()
    {
        this.comment = "";
        this.phone = "";
        this.uuid = Utils.randomUUIDv7().toString();
    }

    /**
     * Stores the arguments exactly as given, with no defaults and no generated uuid.
     */
    public ParamPhoneData( String uuid, String phone, String comment )
    {
        this.uuid = uuid;
        this.phone = phone;
        this.comment = comment;
    }

    public String getComment()
    {
        return comment;
    }

    public String getPhone()
    {
        return phone;
    }

    public String getUuid()
    {
        return uuid;
    }

    public ParamPhoneData setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public ParamPhoneData setPhone( String phone )
    {
        this.phone = phone;
        return this;
    }

    public ParamPhoneData setUuid( String uuid )
    {
        this.uuid = uuid;
        return this;
    }

    public JSONObject toJson()
    {
        return new JSONObject()
            .put( "uuid", this.uuid )
            .put( "value", this.phone )
            .put( "name", this.comment );
    }

    /**
     * A null object yields a fresh uuid with an empty phone and comment. A missing or blank "uuid"
     * is also replaced by a new UUID v7. optString without a default gives "" for a missing key,
     * so phone and comment are never null here.
     */
    public static ParamPhoneData from( JSONObject jsonObject )
    {
        return new ParamPhoneData()
            .setUuid( Optional.ofNullable( jsonObject )
                .map( json -> json.optString( "uuid", null ) )
                .filter( value -> !value.isBlank() )
                .orElse( Utils.randomUUIDv7().toString() ) )
            .setPhone( Optional.ofNullable( jsonObject )
                .map( json -> json.optString( "value" ) )
                .orElse( "" ) )
            .setComment( Optional.ofNullable( jsonObject )
                .map( json -> json.optString( "name" ) )
                .orElse( "" ) );
    }
}
