/*
 * Describes one questionnaire question. Its nested DataType enum turns the server's numeric type
 * code into an enum value and then pushes it onto an answer as a set of flags. parseModel reads
 * every field from JSON. toJson writes back Id, Text, IsText, IsVisible, IsDeleted and Key, but
 * neither Parent nor DataType. The KEY_ constants are values callers can compare against key.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response.Anketa;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSModels.Response.ResponseModelBase;

public class AnketaQuestionModel extends ResponseModelBase {
    public long id;
    public long parentId;
    public DataType dataType;
    public String text;
    public boolean hasComment;
    public boolean isVisible;
    public boolean isDeleted;
    public String key;
    public static final String KEY_PREGNANCY = "PREGNANCY";
    public static final String KEY_MENSTRUATION_DATE = "MENSTRUATION_DATE";
    public static final String KEY_FETUS_COUNT = "FETUS_COUNT";
    public static final String KEY_BAD_MOVEMENT = "BAD_MOVEMENT";

    public AnketaQuestionModel(String model) {
        super(model);
    }

    public AnketaQuestionModel() {
    }

    @Override
    public void parseModel(String model) {
        try {
            JSONObject data = new JSONObject(model);
            id = getLong(data, "Id");
            parentId = getLong(data, "Parent");
            // The numeric code is turned into a DataType at once, so the raw number is not kept on
            // the model.
            dataType = DataType.getType(getInt(data, "DataType"));
            text = getString(data, "Text");
            // The JSON key IsText fills hasComment, not a text-type flag. The answer's text type
            // comes from DataType instead.
            hasComment = getBoolean(data, "IsText");
            isVisible = getBoolean(data, "IsVisible");
            isDeleted = getBoolean(data, "IsDeleted");
            key = getString(data, "Key");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object createModel(String model) {
        return new AnketaQuestionModel(model);
    }

    @Override
    public String toJson() {
        JSONObject data = new JSONObject();
        putIfNotNull(data, "Id", id);
        putIfNotNull(data,"Text", text);
        putIfNotNull(data,"IsText", hasComment);
        putIfNotNull(data,"IsVisible", isVisible);
        putIfNotNull(data,"IsDeleted", isDeleted);
        putIfNotNull(data, "Key", key);
        return data.toString();
    }

    public enum DataType {
        BOOLEAN,
        TEXT,
        NUMBER,
        DATE,
        UNKNOWN;

        /**
         * Maps the numeric code to a type. For example, 3 gives NUMBER, while 0 or 7 fall to the
         * default and give UNKNOWN.
         */
        public static DataType getType(int dataType) {
            switch (dataType) {
                case 1:
                    return BOOLEAN;
                case 2:
                    return TEXT;
                case 3:
                    return NUMBER;
                case 4:
                    return DATE;

                default:
                    return UNKNOWN;
            }
        }

        /**
         * All four flags are cleared first, so after the call at most one of them is true and
         * UNKNOWN leaves all four false. Calling it again with another type replaces the earlier
         * flag instead of adding a second one.
         */
        public void setType(AnketaAnswerModel model) {
            model.isText = false;
            model.isBoolean = false;
            model.isNumber = false;
            model.isDate = false;
            switch (this) {
                case BOOLEAN:
                    model.isBoolean = true;
                    break;
                case TEXT:
                    model.isText = true;
                    break;
                case NUMBER:
                    model.isNumber = true;
                    break;
                case DATE:
                    model.isDate = true;
                    break;

                default:
                    break;
            }
        }
    }
}
