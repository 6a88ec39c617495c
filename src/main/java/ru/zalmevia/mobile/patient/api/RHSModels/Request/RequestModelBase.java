/*
 * Base for request models. Each subclass exposes its fields as a key/value map through getParams,
 * using the static putIfNotNull overloads, which Java picks by the static type of the value. Null
 * handling depends on the overload: the String form maps null to an empty string, the
 * boxed-number, Boolean and List forms skip it, and the JSONObject forms skip it via putOpt.
 * Subclasses either fill the shared params field or build their own local map.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmevia.mobile.patient.api.RHSHttp.HttpClient;

public abstract class RequestModelBase<T> implements Serializable {

    /**
     * The constructor creates this empty. Subclasses that write into it keep adding to the same
     * map across getParams calls.
     */
    protected HashMap<String, T> params;

    public abstract HashMap<String, T> getParams();

    public RequestModelBase() {
        this.params = new HashMap<>();
    }

    /**
     * Nests another model by storing its getParams map as one JSON text under the given name.
     */
    public static <O extends RequestModelBase> void putObjectIfNotNull(HashMap<String, String> params, String name, O objc) {
        if (objc != null) {
            params.put(name, new JSONObject(objc.getParams()).toString());
        }
    }

    public static void putIfNotNull(HashMap<String, String> params, String name, String value) {
        if (value != null) {
            params.put(name, value);
        } else {
            params.put(name, "");
        }
    }

    public static void putIfNotNull(HashMap<String, String> params, String name, Integer value) {
        if (value != null) {
            params.put(name, String.valueOf(value));
        }
    }

    /**
     * A JSONException from putOpt is printed and not rethrown, which leaves the key absent.
     */
    public static void putIfNotNull(JSONObject params, String name, Object value) {
        try {
            if (name != null)
                params.putOpt(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void putIfNotNull(HashMap<String, String> params, String name, Long value) {
        if (value != null) {
            params.put(name, String.valueOf(value));
        }
    }

    public static void putIfNotNull(HashMap<String, Object> params, String name, Object value) {
        if (value != null) {
            params.put(name, value);
        }
    }


    public static void putIfNotNull(HashMap<String, String> params, String name, Boolean value) {
        if (value != null) {
            params.put(name, String.valueOf(value));
        }
    }

    public static void putIfNotNull(HashMap<String, String> params, String name, Float value) {
        if (value != null) {
            params.put(name, String.valueOf(value));
        }
    }

    public static <T> void putIfNotNull(HashMap<String, String> params, String name, List<T> value) {
        if (value != null) {
            String values = "";
            for (T v : value) {
                if (v != null) {
                    // Each non-null element is followed by the separator, so ["a", null, "b"]
                    // gives a, sep, b, sep. An empty or all-null list gives the separator alone,
                    // so the key is never an empty string.
                    values += v + HttpClient.ArraySeparator;
                }
            }

            values = values.equals("") ? HttpClient.ArraySeparator : values;

            params.put(name, values);
        }
    }

    /**
     * Each element's getParams map becomes one JSON object in list order, and the array is stored
     * as JSON text.
     */
    public static <T extends RequestModelBase> void putObjectsIfNotNull(HashMap<String, String> params, String name, List<T> value) {
        JSONArray array = new JSONArray();
        for (T v : value) {
            array.put(new JSONObject(v.getParams()));
        }
        params.put(name, array.toString());
    }

    public static <T> void putIfNotNull(JSONObject params, String name, List<T> value) {
        if (value != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < value.size(); i++) {
                array.put(value.get(i));
            }

            if (name != null){
                try {
                    params.putOpt(name, array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
