/*
 * Maps one document record of a doctor's specialization to and from JSON: its ids, its numbers,
 * its dates as strings, the issuer and the city. The attached files are parsed as a list of
 * SpecializationFileModel. parseModel and toJson use the same key names, so a parsed object that
 * is written back keeps those keys. DoctorSpecializationsModel holds a list of these under its
 * "DoctorSpecializationDocuments" key.
 */
package ru.zalmevia.mobile.webrtc.models.UserProfile;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.webrtc.models.ResponseModelBase;

public class DoctorDocumentsModel extends ResponseModelBase implements Serializable {

    public long Id;
    public long DoctorSpecializationId;
    public long DocumentTypeId;
    public String DocumentNumber;
    public String RegistrationNumber;
    /**
     * The dates are kept as the raw strings taken from the JSON; no date parsing is done in this
     * class.
     */
    public String StartDate;
    public String EndDate;
    public String IssuedBy;
    public String City;
    public ArrayList<SpecializationFileModel> Files;

    public DoctorDocumentsModel() {

    }

    public DoctorDocumentsModel(final String jsonString) {
        super(jsonString);
    }

    @Override
    public void parseModel(final String jsonString) {
        try {
            final JSONObject reader = new JSONObject(jsonString);
            Id = getLong(reader, "Id");
            DoctorSpecializationId = getLong(reader, "DoctorSpecializationId");
            DocumentTypeId = getLong(reader, "DocumentTypeId");
            DocumentNumber = getString(reader, "DocumentNumber");
            RegistrationNumber = getString(reader, "RegistrationNumber");
            StartDate = getString(reader, "StartDate");
            EndDate = getString(reader, "EndDate");
            IssuedBy = getString(reader, "IssuedBy");
            City = getString(reader, "City");
            // Each element of the "Files" array becomes a SpecializationFileModel, built by the
            // base helper from the class it is given.
            Files = getArrayList(reader, "Files", SpecializationFileModel.class);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(final String jsonString) {
        return new DoctorDocumentsModel(jsonString);
    }

    @Override
    public String toJson() {
        final JSONObject jsonObject = new JSONObject();
        // The three ids are primitive longs and so are never null, unlike the String and list
        // fields written below.
        putIfNotNull(jsonObject, "Id", Id);
        putIfNotNull(jsonObject, "DoctorSpecializationId", DoctorSpecializationId);
        putIfNotNull(jsonObject, "DocumentTypeId", DocumentTypeId);
        putIfNotNull(jsonObject, "DocumentNumber", DocumentNumber);
        putIfNotNull(jsonObject, "RegistrationNumber", RegistrationNumber);
        putIfNotNull(jsonObject, "StartDate", StartDate);
        putIfNotNull(jsonObject, "EndDate", EndDate);
        putIfNotNull(jsonObject, "IssuedBy", IssuedBy);
        putIfNotNull(jsonObject, "City", City);
        putIfNotNull(jsonObject, "Files", Files);
        return jsonObject.toString();
    }
}
