/*
 * Base class for JSON-backed response models, plus a kit of lenient readers and writers over
 * org.json objects. A subclass implements parseModel to fill its fields from a JSON string,
 * createModel to build a new instance from one, and toJson to write itself back. The String
 * constructor runs parseModel at once. The nested-model readers build child models reflectively
 * through each type's String constructor, so one JSON tree is parsed top-down by chained
 * constructors. The readers turn missing, JSON-null or mistyped fields into defaults (an empty
 * string, 0, null, -1 or an empty or partial list) and catch JSON and reflection errors rather
 * than throwing them.
 */
package ru.zalmevia.mobile.patient.api.RHSModels.Response;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseModelBase implements Serializable {

    public ResponseModelBase() {

    }

    /**
     * This calls the subclass's parseModel before the subclass's own field initializers and
     * constructor body run. So parseModel must not rely on them, and a subclass field given an
     * initializer would overwrite the parsed value afterwards.
     */
    public ResponseModelBase(final String responseString) {
        parseModel(responseString);
    }

    /**
     * Fills this instance's fields from responseString; it is called from the String constructor,
     * so it runs on a partly built object.
     */
    public abstract void parseModel(final String responseString);

    /**
     * Factory hook that returns a new model parsed from responseString; BooleanResponse and
     * LongResponse each return a fresh instance of their own type.
     */
    public abstract Object createModel(final String responseString);

    /**
     * Serializes the model back to JSON text; the list form of putIfNotNull stores this text for
     * each element.
     */
    public abstract String toJson();

    /**
     * Reads an array field as models of clazz, building each one by passing the element's toString
     * text to clazz's String constructor, which in turn runs parseModel. A missing or JSON-null
     * field gives an empty list, and a field that is not an array prints its error and also yields
     * an empty list.
     */
    public <T extends ResponseModelBase> ArrayList<T> getArrayList(final JSONObject json, final String field_name, final Class<T> clazz) {

        // isNull is true both for an absent key and for an explicit JSON null.
        if ( json.isNull(field_name) != false ) {
            return new ArrayList<T>();
        }

        ArrayList<T> result = new ArrayList<T>();
        JSONArray array = null;
        try {
            array = json.getJSONArray(field_name);
            // a failed instantiation stops reading the remaining elements
            try {
                for (int i = 0; i < array.length(); ++i) {
                    // getDeclaredConstructor finds a constructor of any visibility, but
                    // newInstance still fails with IllegalAccessException if that constructor is
                    // not accessible. An exception thrown inside the element's constructor arrives
                    // wrapped in InvocationTargetException.
                    result.add( clazz.getDeclaredConstructor(String.class).newInstance(array.get(i).toString()) );
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Does the same element-by-element construction for an array already taken out of its object.
     * The array must not be null, and after a failure the list keeps the elements built before it.
     */
    public <T extends ResponseModelBase> ArrayList<T> getArrayList(final JSONArray array, final Class<T> clazz) {

        ArrayList<T> result = new ArrayList<T>();

        try {
            // a failed instantiation stops reading the remaining elements
            try {
                for (int i = 0; i < array.length(); ++i) {
                    result.add(clazz.getDeclaredConstructor(String.class).newInstance(array.get(i).toString()));
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Builds one nested model from field_name. It returns null when the field is missing or
     * JSON-null, or when reading or construction fails.
     */
    public <T extends ResponseModelBase> T getObject(final JSONObject json, final String field_name, final Class<T> clazz) {
        T result = null;
        if ( json.isNull(field_name) != true ) {
            try {
                // The field's text from getString is handed to the String constructor, so clazz
                // must declare one, as BooleanResponse and LongResponse do.
                result = clazz.getDeclaredConstructor(String.class).newInstance(json.getString(field_name));
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns the field's string, or an empty string when it is missing, JSON-null or unreadable,
     * so callers cannot tell an absent field from an empty one.
     */
    public String getString(final JSONObject json, final String field_name) {
        String result ="";

        if ( !json.isNull(field_name) ) {
            try {
                result = json.getString(field_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return  result;
    }

    /**
     * Reads a string array; a missing or non-array field gives an empty list.
     */
    public ArrayList<String> getStringArrayList(final JSONObject json, final String field_name) {
        ArrayList<String> result = new ArrayList<String>();
        try {
            JSONArray array = json.getJSONArray(field_name);
            if( array != null ) {
                for( int i = 0; i < array.length(); ++i) {
                    // The cast needs each element to already be a String. The first non-string
                    // element throws ClassCastException, which is caught below, and the list keeps
                    // only the elements before it; for example ["a", 5, "b"] yields ["a"].
                    result.add( (String)array.get(i) );
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads an int array. Reading stops at the first element getInt rejects, keeping what came
     * before it, and a missing field gives an empty list.
     */
    public ArrayList<Integer> getIntegerArrayList(final JSONObject json, final String field_name) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        try {
            JSONArray array = json.getJSONArray(field_name);
            if( array != null ) {
                for( int i = 0; i < array.length(); ++i) {
                    result.add( array.getInt(i) );
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads a long array with the same rules: it stops at the first element getLong rejects and
     * returns an empty list for a missing field.
     */
    public ArrayList<Long> getLongArrayList(final JSONObject json, final String field_name) {
        ArrayList<Long> result = new ArrayList<Long>();
        try {
            JSONArray array = json.getJSONArray(field_name);
            if( array != null ) {
                for( int i = 0; i < array.length(); ++i) {
                	result.add( array.getLong(i) );
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public ArrayList<Float> getFloatArrayList(final JSONObject json, final String field_name) {
        ArrayList<Float> result = new ArrayList<Float>();
        try {
            JSONArray array = json.getJSONArray(field_name);
            if( array != null ) {
                for( int i = 0; i < array.length(); ++i) {
                    // Each number is read as a double and narrowed to float, so digits beyond
                    // float precision are lost; for example 16777217 is stored as 16777216.
                    result.add( (float)array.getDouble(i) );
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Non-null form of getInteger: a missing, JSON-null or unreadable field becomes 0.
     */
    public int getInt(final JSONObject json, final String field_name) {
        Integer result = getInteger(json, field_name);
        return result != null ? result : 0;
    }

    /**
     * Returns null rather than 0 when the field is missing, JSON-null or not readable as an int,
     * so callers can tell absence from zero.
     */
    public Integer getInteger(final JSONObject json, final String field_name) {
        Integer result = null;
        if ( !json.isNull(field_name) ) {
            try {
                result = json.getInt(field_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Reads the number as a double and narrows it to float, returning 0 for a missing, JSON-null
     * or unreadable field.
     */
    public float getFloat(final JSONObject json, final String field_name) {
        float result = 0;
        if ( !json.isNull(field_name) ) {
            try {
                result = (float)json.getDouble(field_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns 0 for a missing, JSON-null or unreadable field; getLongNullable keeps that case
     * apart by returning null.
     */
    public long getLong(final JSONObject json, final String field_name) {

        long result = 0;
        if ( !json.isNull(field_name) ) {
            try {
                result = json.getLong(field_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same as getLong but returns null in place of 0, so a real 0 stays distinguishable from a
     * missing value.
     */
    public Long getLongNullable(final JSONObject json, final String field_name) {

    	Long result = null;
        if ( !json.isNull(field_name) ) {
            try {
                result = json.getLong(field_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
    
    /**
     * Returns null for a missing, JSON-null or unreadable field, so BooleanResponse.result stays
     * null in those cases.
     */
    public Boolean getBoolean(final JSONObject json, final String field_name) {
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
     * Encodes the field as a tri-state int: 1 for true, 0 for false, and -1 when the field is
     * missing or JSON-null or a read throws.
     */
    public int getBooleanNullable(final JSONObject json, final String field_name) {

        int result = -1;

        if ( !json.isNull(field_name) ) {

            try {
                json.getString(field_name);

                if( !json.getBoolean(field_name) ) {
                    result = 0;
                } else {
                    result = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Reads an array as strings by calling getString on each element. A missing or JSON-null field
     * gives an empty list, and a JSONException ends reading silently, keeping the elements read so
     * far and printing no trace.
     */
    public ArrayList<String> getStringList(final JSONObject json, final String field_name) {

        ArrayList<String> retList = new ArrayList<String>();

        if (!json.isNull(field_name)) {

            try {
                final JSONArray arr = json.getJSONArray(field_name);

                for (int i = 0; i < arr.length(); ++i) {
                    retList.add(arr.getString(i));
                }
            } catch (final JSONException e) {

            }
        }

        return retList;
    }
    
    /**
     * The four typed overloads check only name, never value, and store String.valueOf(value). So
     * numbers and booleans go out as JSON strings, and a null value becomes the text "null"; for
     * example an Integer 5 is written as "5", not 5.
     */
    public static void putIfNotNull(final JSONObject json, final String name, final String value) {
		if (name != null) {
			try {
				json.put(name, String.valueOf(value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void putIfNotNull(final JSONObject json, final String name, final Integer value) {
		if (name != null) {
			try {
				json.put(name, String.valueOf(value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This overload is also chosen for a primitive long, as in LongResponse.toJson, because boxing
	 * gives Long, which is more specific than Object.
	 */
	public static void putIfNotNull(final JSONObject json, final String name, final Long value) {
		if (name != null) {
			try {
				json.put(name, String.valueOf(value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static void putIfNotNull(final JSONObject json, final String name, final Boolean value) {
		if (name != null) {
			try {
				json.put(name, String.valueOf(value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Catches any other value type. putOpt stores nothing when value is null and keeps the value's
	 * own JSON type, unlike the typed overloads above.
	 */
	public static void putIfNotNull(final JSONObject json, final String name, final Object value) {
		if (name != null) {
			try {
				json.putOpt(name, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes a list of models as a JSON array whose entries are each element's toJson text, so
	 * nested models appear as strings, not objects. An empty list adds no field at all. The value
	 * must not be null, and name must be non-null because this instance method does not check it.
	 */
	public <T extends ResponseModelBase> void putIfNotNull(final JSONObject json, final String name, final ArrayList<T> value) {
		final JSONArray arr = new JSONArray();
		for (T element : value) {
			arr.put(element.toJson());
		}
		if (arr.length() > 0) {
			try {
				json.put(name, arr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
}
