/*
 * Holds a request id and five folder strings for one consultation, read from and written to JSON
 * under keys equal to the field names. With the no-arg constructor, an instance can be built by
 * hand and serialized with toJson. The text constructor passes JSON to the base class.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Consultation;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class ConsultationFolders extends ResponseModelBase {
    /**
     * RequestId is a primitive long, so unlike the String fields it can never hold null; unset, it
     * reads as 0.
     */
    public long RequestId;
    public String FolderMain;
    public String FolderAudioRequest;
    public String FolderAudioProtocol;
    public String FolderVideoChat;
    public String FolderOther;

    public ConsultationFolders() {
    }

    public ConsultationFolders(String json) {
        super(json);
    }

    @Override
    public void parseModel(String json) {
        // A JSONException stops assignment at the failing step, and later fields keep their
        // previous values.
        try {
            JSONObject obj = new JSONObject(json);
            RequestId = getLong(obj, "RequestId");
            FolderMain = getString(obj, "FolderMain");
            FolderAudioRequest = getString(obj, "FolderAudioRequest");
            FolderAudioProtocol = getString(obj, "FolderAudioProtocol");
            FolderVideoChat = getString(obj, "FolderVideoChat");
            FolderOther = getString(obj, "FolderOther");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String json) {
        return new ConsultationFolders(json);
    }

    @Override
    public String toJson() {
        JSONObject obj = new JSONObject();
        putIfNotNull(obj, "RequestId", RequestId);
        putIfNotNull(obj, "FolderMain", FolderMain);
        putIfNotNull(obj, "FolderAudioRequest", FolderAudioRequest);
        putIfNotNull(obj, "FolderAudioProtocol", FolderAudioProtocol);
        putIfNotNull(obj, "FolderVideoChat", FolderVideoChat);
        putIfNotNull(obj, "FolderOther", FolderOther);
        return obj.toString();
    }
}
