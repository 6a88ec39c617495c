/*
 * Holds the metadata of one stored file and converts it to and from JSON. parseModel fills the
 * fields from a JSON body, turning the nested Properties object into a string map through
 * parseProperties. toJson writes the same keys back, and createModel builds a new instance from a
 * body. Parse errors are printed rather than thrown, so a caller can get a partly filled object
 * instead of an exception.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.File;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class FileInfo extends ResponseModelBase {
    public String Name;
    public String OriginName;
    public String Extension;
    public String CreateDate;
    public long TotalSize;
    public String MimeType;
    public String DeleteDate;
    public Boolean IsDeleted;
    public HashMap<String, String> Properties;
    public ArrayList<Integer> Tags;

    public FileInfo(String jsonBody){
        super(jsonBody);
    }
    public FileInfo(){
    }

    @Override
    public void parseModel(String jsonBody) {
        // If a JSONException is thrown, fields assigned before the failing step keep their new
        // values and later ones keep whatever they held before.
        try {

            JSONObject jsonObject = new JSONObject(jsonBody);

            this.Name = getString(jsonObject, "Name");
            this.OriginName = getString(jsonObject, "OriginName");
            this.Extension = getString(jsonObject, "Extension");
            this.CreateDate = getString(jsonObject, "CreateDate");
            this.TotalSize = getLong(jsonObject, "TotalSize");
            this.MimeType = getString(jsonObject, "MimeType");
            this.DeleteDate = getString(jsonObject, "DeleteDate");
            this.IsDeleted = getBoolean(jsonObject, "IsDeleted");

            // parseProperties never returns null, so once this step runs, Properties is an empty
            // map when the key is absent or null, rather than null.
            this.Properties = parseProperties(jsonObject);

            this.Tags = this.getIntegerArrayList(jsonObject, "Tags");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each key of the nested object into a new map; if reading fails partway, the entries
     * read so far are returned.
     */
    private HashMap<String, String> parseProperties(JSONObject jsonObject) {

        HashMap<String, String> properties = new HashMap<>();

        try {

            JSONObject propertiesJsonObject = null;

            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves the map empty.
            if (!jsonObject.isNull("Properties")) {
                propertiesJsonObject = (JSONObject) jsonObject.get("Properties");
            }

            if (propertiesJsonObject != null) {
                Iterator<String> keysIterator = propertiesJsonObject.keys();

                while (keysIterator.hasNext()) {
                    String key = keysIterator.next();
                    String value = (String) propertiesJsonObject.get(key);
                    properties.put(key, value);
                }
            }
        }  catch (JSONException e) {
            e.printStackTrace();
        }

        return properties;
    }

    @Override
    public Object createModel(String jsonBody) {
        return new FileInfo(jsonBody);
    }

    @Override
    public String toJson() {
        JSONObject jsonObject = new JSONObject();

        putIfNotNull(jsonObject, "Name", this.Name);
        putIfNotNull(jsonObject, "OriginName", this.OriginName);
        putIfNotNull(jsonObject, "Extension", this.Extension);
        putIfNotNull(jsonObject, "CreateDate", this.CreateDate);
        // TotalSize is a primitive long, so unlike the other fields passed here it can never be
        // null.
        putIfNotNull(jsonObject, "TotalSize", this.TotalSize);
        putIfNotNull(jsonObject, "MimeType", this.MimeType);
        putIfNotNull(jsonObject, "DeleteDate", this.DeleteDate);
        putIfNotNull(jsonObject, "IsDeleted", this.IsDeleted);

        // A null map leaves the key out entirely, which is the case for an instance built with the
        // no-argument constructor and never parsed.
        if (this.Properties != null) {
            try {
                jsonObject.put("Properties", new JSONObject(this.Properties));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        putIfNotNull(jsonObject, "Tags", this.Tags);

        return  jsonObject.toString();
    }
}
