/*
 * Holds two strings read from a JSON object under the keys SessionId and Token, and writes them
 * back under the same keys, so text from toJson has the shape parseModel reads.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Call;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class CallInfo extends ResponseModelBase {
    public String SessionId;
    public String Token;

    public CallInfo() {
    }

    public CallInfo(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        // A malformed string makes the JSONObject constructor throw JSONException, which is
        // printed here; neither field is then assigned, so both keep their prior values.
        try {
            JSONObject obj = new JSONObject(json);
            SessionId = getString(obj, "SessionId");
            Token = getString(obj, "Token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a separate instance from other JSON text and leaves this one unchanged; the return
     * type is Object, so callers must cast.
     */
    @Override
    public Object createModel(String json) {
        return new CallInfo(json);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        putIfNotNull(obj, "SessionId", SessionId);
        putIfNotNull(obj, "Token", Token);
        return obj.toString();
    }
}
