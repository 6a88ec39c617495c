/*
 * Maps one file attached to a specialization document: its own id, the document id and a string
 * file id. All three are read from and written to JSON under the same keys. DoctorDocumentsModel
 * parses its "Files" array into these.
 */
package ru.zalmevia.mobile.webrtc.models.UserProfile;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

public class SpecializationFileModel extends ResponseModelBase implements Serializable {

    public long Id;
    public long DocumentId;
    /**
     * FileId is kept as a String, unlike the two numeric ids.
     */
    public String FileId;

    public SpecializationFileModel() {

    }

    public SpecializationFileModel(final String jsonString) {
        super(jsonString);
    }

    @Override
    public void parseModel(final String jsonString) {
        try {
            final JSONObject jsonObject = new JSONObject(jsonString);
            Id = this.getLong(jsonObject, "Id");
            DocumentId = this.getLong(jsonObject, "DocumentId");
            FileId = this.getString(jsonObject, "FileId");
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String jsonString) {
        return new SpecializationFileModel(jsonString);
    }

    @Override
    public String toJson() {
        // The two ids are primitive longs and are never null when written; FileId may be null.
        final JSONObject jsonObject = new JSONObject();
        this.putIfNotNull(jsonObject, "Id", Id);
        this.putIfNotNull(jsonObject, "DocumentId", DocumentId);
        this.putIfNotNull(jsonObject, "FileId", FileId);
        return jsonObject.toString();
    }


}
