/*
 * Gives JSON models a shared toolkit for reading and writing fields. A subclass built from a
 * String runs parseModel at once, and parseModel reads fields through the get helpers. Each helper
 * prints and swallows a JSONException and falls back to a default: an empty string, 0, null or an
 * empty list. Nested models and lists of them are rebuilt by reflection through the target class's
 * String constructor, which is fed the value's JSON text. putIfNotNull writes nested models as
 * their toJson text, which those readers take back.
 */
package ru.zalmevia.mobile.webrtc.models;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for models that read themselves in parseModel and write themselves in toJson. Nested
 * models are built through their String constructor.
 */
public abstract class ResponseModelBase implements Serializable {

    public ResponseModelBase() {

    }

    /**
     * parseModel runs here, before the subclass's own field initializers, so any field with an
     * initializer is reset after parsing.
     */
    public ResponseModelBase(final String responseString) {
        parseModel(responseString);
    }

    public abstract void parseModel(final String responseString);

    public abstract Object createModel(final String responseString);

    public abstract String toJson();

    /**
     * A missing or null field gives an empty list.
     */
    public <T extends ResponseModelBase> ArrayList<T> getArrayList(final JSONObject json, final String field_name, final Class<T> clazz) {
        // isNull is true both for an absent key and for a JSON null.
        if (json.isNull(field_name)) {
            return new ArrayList<T>();
        }

        try {
            // A field that is present but is not an array throws here and ends as the same empty
            // list.
            return getArrayList(json.getJSONArray(field_name), clazz);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new ArrayList<T>();
    }

    public <T extends ResponseModelBase> ArrayList<T> getArrayList(final JSONArray array, final Class<T> clazz) {
        ArrayList<T> result = new ArrayList<T>();

        try {
            // A failure stops the loop, so the list keeps the models built before it; a failure at
            // index 2 of 5 returns two models.
            for (int i = 0; i < array.length(); ++i) {
                result.add(clazz.getDeclaredConstructor(String.class).newInstance(array.get(i).toString()));
            }
        } catch (JSONException | InstantiationException | IllegalAccessException
                | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A missing or null field gives null.
     */
    public <T extends ResponseModelBase> T getObject(final JSONObject json, final String field_name, final Class<T> clazz) {
        T result = null;
        if (!json.isNull(field_name)) {
            try {
                // The field is read as a string, matching the toJson text that putIfNotNull stores
                // for a nested model.
                result = clazz.getDeclaredConstructor(String.class).newInstance(json.getString(field_name));
            } catch (JSONException | InstantiationException | IllegalAccessException
                    | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * A missing or null field gives an empty string.
     */
    public String getString(final JSONObject json, final String field_name) {
        String result = "";
        if (!json.isNull(field_name)) {
            try {
                result = json.getString(field_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int getInt(final JSONObject json, final String field_name) {
        // Absence and a failed read both give 0, so 0 cannot be told apart from a missing field.
        int result = 0;
        if (!json.isNull(field_name)) {
            try {
                result = json.getInt(field_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public long getLong(final JSONObject json, final String field_name) {
        // Shares the read with getLongNullable; absence or a failure becomes 0.
        Long result = getLongNullable(json, field_name);
        return result != null ? result : 0;
    }

    public Long getLongNullable(final JSONObject json, final String field_name) {
        Long result = null;
        if (!json.isNull(field_name)) {
            try {
                result = json.getLong(field_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * A missing or null field gives null.
     */
    public Boolean getBoolean(final JSONObject json, final String field_name) {
        // Unlike getInt, absence stays visible: the result is null, not false.
        Boolean result = null;
        if (!json.isNull(field_name)) {
            try {
                result = json.getBoolean(field_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * A missing or null field gives an empty list.
     */
    public ArrayList<Long> getLongArrayList(final JSONObject json, final String field_name) {
        ArrayList<Long> result = new ArrayList<Long>();
        if (!json.isNull(field_name)) {
            try {
                JSONArray array = json.getJSONArray(field_name);
                for (int i = 0; i < array.length(); ++i) {
                    // A bad element ends the reading, so the list holds the longs read before it.
                    result.add(array.getLong(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Strings, numbers and booleans are written as they are. A null value leaves the field out.
     */
    public void putIfNotNull(final JSONObject json, final String name, final Object value) {
        if (value != null) {
            try {
                // json.put rejects NaN and infinite numbers with a JSONException, which is
                // printed, and the field is left out.
                json.put(name, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The model is written as its toJson text, which getObject reads back.
     */
    public void putIfNotNull(final JSONObject json, final String name, final ResponseModelBase value) {
        if (value != null) {
            // toJson returns a String, which only the Object overload accepts, so the model is
            // stored as a string value, not a nested object.
            putIfNotNull(json, name, value.toJson());
        }
    }

    /**
     * Each element is written as its toJson text, which getArrayList reads back.
     */
    public void putIfNotNull(final JSONObject json, final String name, final List<? extends ResponseModelBase> value) {
        if (value != null) {
            JSONArray array = new JSONArray();
            for (ResponseModelBase element : value) {
                // The list must hold no nulls, since toJson is called on each element; the array
                // holds the texts, not objects.
                array.put(element.toJson());
            }
            // A JSONArray is neither a ResponseModelBase nor a List, so this call resolves to the
            // Object overload and stores the array itself.
            putIfNotNull(json, name, array);
        }
    }
}
