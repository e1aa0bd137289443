/*
 * Holds one employee (contact person) of a customer and converts it to and from an org.json object
 * under the fixed keys uuid, name, position, phone, email and comment. fromJSON reads each key
 * into a new instance, toJSON writes all six back, and each setter returns this for chaining.
 */
package ru.seltevo.bgbilling.kernel.customer.common.bean;

import org.json.JSONObject;

/**
 * Сотрудник (контактное лицо) плательщика; хранится в массиве customer.employee данных плательщика.
 */
public class CustomerEmployee
{
    private String uuid;
    private String name;
    private String position;
    private String phone;
    private String email;
    private String comment;

    public CustomerEmployee()
    {
    }

    public static CustomerEmployee fromJSON( JSONObject json )
    {
        CustomerEmployee result = new CustomerEmployee();
        // optString with a null default leaves a field null when its key is absent or holds JSON
        // null. Any other non-string value comes back as its string form.
        result.uuid = json.optString( "uuid", null );
        result.name = json.optString( "name", null );
        result.position = json.optString( "position", null );
        result.phone = json.optString( "phone", null );
        result.email = json.optString( "email", null );
        result.comment = json.optString( "comment", null );
        return result;
    }

    public JSONObject toJSON()
    {
        // org.json's put removes the key when the value is null, so unset fields are left out of
        // the output rather than written as JSON null. fromJSON still reads them back as null, so
        // a round trip keeps them unchanged.
        return new JSONObject().put( "uuid", uuid ).put( "name", name ).put( "position", position )
            .put( "phone", phone ).put( "email", email ).put( "comment", comment );
    }

    public String getUuid()
    {
        return uuid;
    }

    public CustomerEmployee setUuid( String uuid )
    {
        this.uuid = uuid;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public CustomerEmployee setName( String name )
    {
        this.name = name;
        return this;
    }

    public String getPosition()
    {
        return position;
    }

    public CustomerEmployee setPosition( String position )
    {
        this.position = position;
        return this;
    }

    public String getPhone()
    {
        return phone;
    }

    public CustomerEmployee setPhone( String phone )
    {
        this.phone = phone;
        return this;
    }

    public String getEmail()
    {
        return email;
    }

    public CustomerEmployee setEmail( String email )
    {
        this.email = email;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public CustomerEmployee setComment( String comment )
    {
        this.comment = comment;
        return this;
    }
}
