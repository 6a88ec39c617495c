/*
 * Describes one supporting document (type, numbers, validity dates, issuer, city and file list)
 * and serialises it two ways. getParams builds a string map through the inherited putIfNotNull;
 * toJson builds a JSON string, which DoctorSpecializationModel parses back and nests in its
 * Documents array. The two paths are written separately, so a field added to one must also be
 * added to the other.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request.UserProfile;

import androidx.annotation.StringDef;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Request.RequestModelBase;

public class DocumentsRequestModel extends RequestModelBase {

    /**
     * Primitive long, so it is always written, as zero if never set.
     */
    public long DocumentTypeId;
    public String DocumentNumber;
    public String RegistrationNumber;
    public String StartDate;
    public String EndDate;
    public String IssuedBy;
    public String City;
    public ArrayList<String> Files;

    /**
     * Leaves Files null, so toJson cannot be called until Files is set.
     */
    public DocumentsRequestModel() {
        super();
    }

    public DocumentsRequestModel(long documentTypeId, String documentNumber, String registrationNumber, String startDate, String endDate, String issuedBy, String city, ArrayList<String> files) {
        super();
        DocumentTypeId = documentTypeId;
        DocumentNumber = documentNumber;
        RegistrationNumber = registrationNumber;
        StartDate = startDate;
        EndDate = endDate;
        IssuedBy = issuedBy;
        City = city;
        Files = files;
    }

    @Override
    public HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        putIfNotNull(params, Keys.documentTypeId, DocumentTypeId);
        putIfNotNull(params, Keys.documentNumber, DocumentNumber);
        putIfNotNull(params, Keys.registrationNumber, RegistrationNumber);
        putIfNotNull(params, Keys.startDate, StartDate);
        putIfNotNull(params, Keys.endDate, EndDate);
        putIfNotNull(params, Keys.issuedBy, IssuedBy);
        putIfNotNull(params, Keys.city, City);
        putIfNotNull(params, Keys.files, Files);
        return params;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // With Android's JSONObject, putting a null value removes the key, so null string
            // fields are left out of the JSON rather than written as null.
            jsonObject.put(Keys.documentTypeId, DocumentTypeId);
            jsonObject.put(Keys.documentNumber, DocumentNumber);
            jsonObject.put(Keys.registrationNumber, RegistrationNumber);
            jsonObject.put(Keys.startDate, StartDate);
            jsonObject.put(Keys.endDate, EndDate);
            jsonObject.put(Keys.issuedBy, IssuedBy);
            jsonObject.put(Keys.city, City);
            JSONArray filesArray = new JSONArray();
            // Files must be non-null here; a null list throws NullPointerException, which the
            // JSONException catch does not handle.
            for (String file : Files) {
                // File entries are added to the array one by one; an empty list still yields a
                // Files key with an empty array.
                filesArray.put(file);
            }
            jsonObject.put(Keys.files, filesArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The result is a JSON object string.
        return jsonObject.toString();
    }

    @StringDef({Keys.documentTypeId, Keys.documentNumber, Keys.registrationNumber, Keys.startDate, Keys.endDate, Keys.issuedBy, Keys.city, Keys.files})
    private @interface Keys {
        String documentTypeId = "DocumentTypeId";
        String documentNumber = "DocumentNumber";
        String registrationNumber = "RegistrationNumber";
        String startDate = "StartDate";
        String endDate = "EndDate";
        String issuedBy = "IssuedBy";
        String city = "City";
        String files = "Files";
    }
}
