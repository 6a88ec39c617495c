/*
 * Links a specialization document to a stored file through its own id, the document id and a file
 * id held as text. Each field maps one to one onto a JSON key of the same name.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.UserProfile;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class SpecializationFileModel extends ResponseModelBase implements Serializable {

    public long Id;
    public long DocumentId;
    /**
     * Unlike the two ids, the file id is kept as a string.
     */
    public String FileId;

    public SpecializationFileModel() {
    }

    public SpecializationFileModel(String response) {
        super(response);
    }

    @Override
    public void parseModel(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Id = getLong(jsonObject, "Id");
            DocumentId = getLong(jsonObject, "DocumentId");
            FileId = getString(jsonObject, "FileId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String response) {
        return new SpecializationFileModel(response);
    }

    @Override
    public String toJson() {
        // A fresh object; both long ids are boxed, so they are passed on even when they are 0.
        JSONObject jsonObject = new JSONObject();
        putIfNotNull(jsonObject, "Id", Id);
        putIfNotNull(jsonObject, "DocumentId", DocumentId);
        putIfNotNull(jsonObject, "FileId", FileId);

        return jsonObject.toString();
    }
}
