/*
 * Describes one specialization with its qualification, experience and supporting documents, and
 * can serialise itself two ways. getParams builds a string map through the inherited helpers,
 * using putObjectsIfNotNull for the document list. toJson builds a JSON string separately, nesting
 * each document's own toJson output, so a new field must be added to both paths.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile;

import androidx.annotation.StringDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class DoctorSpecializationModel extends RequestModelBase {
    public long SpecializationId;
    public long QualificationId;
    public String Experience;
    public List<DocumentsRequestModel> Documents;

    /**
     * Leaves Documents null, so toJson cannot be called until Documents is set.
     */
    public DoctorSpecializationModel() {
        super();
    }

    public DoctorSpecializationModel(long specializationId, long qualificationId, String experience, ArrayList<DocumentsRequestModel> documents) {
        super();
        SpecializationId = specializationId;
        QualificationId = qualificationId;
        Experience = experience;
        Documents = documents;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.specId, SpecializationId);
        putIfNotNull(params, Keys.qualId, QualificationId);
        putIfNotNull(params, Keys.experience, Experience);
        // The document list goes through putObjectsIfNotNull rather than putIfNotNull, as it holds
        // request models rather than plain values.
        putObjectsIfNotNull(params, Keys.documents, Documents);
        return params;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Keys.specId, SpecializationId);
            jsonObject.put(Keys.qualId, QualificationId);
            // With Android's JSONObject a null Experience removes the key, so it is left out of
            // the output.
            jsonObject.put(Keys.experience, Experience);
            JSONArray documentsArray = new JSONArray();
            // Documents must be non-null here; a null list throws NullPointerException, which the
            // JSONException catch does not handle.
            for (DocumentsRequestModel doc : Documents) {
                // Parsing the document's JSON string back into a JSONObject nests it as an object;
                // putting the string itself would store an escaped string.
                JSONObject docObject = new JSONObject(doc.toJson());
                documentsArray.put(docObject);
            }
            jsonObject.put(Keys.documents, documentsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @StringDef({Keys.specId, Keys.qualId, Keys.experience, Keys.documents})
    private @interface Keys {
        String specId = "SpecializationId";
        String qualId = "QualificationId";
        String experience = "Experience";
        String documents = "Documents";
    }
}
