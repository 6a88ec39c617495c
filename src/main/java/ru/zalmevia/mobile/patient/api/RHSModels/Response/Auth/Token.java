/*
 * Holds a token response whose fields mirror its JSON keys. The keys "as:client_id", ".issued" and
 * ".expires" are not valid Java names, so they map to as_client_id, issued and expires. Unlike the
 * other models, parseModel uses JSONObject's own getters, so a missing or mistyped key throws and
 * the remaining fields are not read. toJson writes the same keys back.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Auth;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class Token extends ResponseModelBase {

    public String access_token;
    public String token_type;
    public int expires_in;
    public String refresh_token;
    public String as_client_id;
    public String userName;
    public boolean isSavedProfile;
    public String issued;
    public String expires;

    /**
     * Builds a token with only access_token set. The given string is stored as is rather than
     * parsed as JSON, and every other field keeps its default.
     */
    public static Token newInstanse(String jsonString) {
        Token token = new Token();
        token.setToken(jsonString);
        return token;
    }
    public Token(){}
    public Token(String model) {
        super(model);
    }

    @Override
    public void parseModel(String model) {
        try {
            JSONObject data = new JSONObject(model);
            // Fields are filled in this order. If userName is missing, for example, access_token
            // through as_client_id are set, while userName, isSavedProfile, issued and expires
            // keep their defaults.
            access_token = data.getString("access_token");
            token_type = data.getString("token_type");
            expires_in = data.getInt("expires_in");
            refresh_token = data.getString("refresh_token");
            as_client_id = data.getString("as:client_id");
            userName = data.getString("userName");
            isSavedProfile = data.getBoolean("isSavedProfile");
            issued = data.getString(".issued");
            expires = data.getString(".expires");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public Object createModel(String model) {
        return new Token(model);
    }

    @Override
    public String toJson() {
        try {
            JSONObject data = new JSONObject();
            putIfNotNull( data, "access_token", access_token);
            putIfNotNull(data,  "token_type", token_type);
            putIfNotNull(data,  "expires_in", expires_in);
            putIfNotNull(data,  "refresh_token", refresh_token);
            putIfNotNull( data, "as:client_id", as_client_id);
            putIfNotNull( data, "userName", userName);
            putIfNotNull( data, "isSavedProfile", isSavedProfile);
            putIfNotNull( data, ".issued", issued);
            putIfNotNull( data, ".expires", expires);
            return data.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public void setToken(String accessToken) {
        this.access_token = accessToken;
    }
}
