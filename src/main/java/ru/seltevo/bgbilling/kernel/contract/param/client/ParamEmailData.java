/*
 * One e-mail entry with its own uuid, used as the row type of the e-mail table and stored as JSON
 * under the keys uuid, value and name. A new instance gets a fresh Utils.randomUUIDv7 value unless
 * the constructor or setUuid replaces it. Note that the address goes under "value", not "email".
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.util.Optional;

import org.json.JSONObject;

import ru.seltevo.common.Utils;

public class ParamEmailData {

    private String email = "";
    private String name = "";
    private String uuid = Utils.randomUUIDv7().toString();

    public ParamEmailData() {
    }

    public ParamEmailData(String uuid, String email, String name) {
        this.uuid = uuid;
        this.email = email;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public ParamEmailData setEmail(String email) {
        this.email = email;
        return this;
    }

    public ParamEmailData setName(String name) {
        this.name = name;
        return this;
    }

    public ParamEmailData setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public JSONObject toJson(){
        return new JSONObject()
                .put("uuid", uuid)
                .put("value", email)
                .put("name", name);
    }

    /**
     * Handles a null object: email and name fall back to empty text, and a missing or blank uuid
     * is replaced by a fresh one.
     */
    public static ParamEmailData from(JSONObject jsonObject){
        return new ParamEmailData()
                .setUuid(Optional.ofNullable(jsonObject).map(a -> a.optString("uuid", null)).filter(a -> !a.isBlank()).orElse(Utils.randomUUIDv7().toString()))
                .setEmail(Optional.ofNullable(jsonObject).map(a -> a.optString("value")).orElse(""))
                .setName(Optional.ofNullable(jsonObject).map(a -> a.optString("name")).orElse(""));
    }
}
