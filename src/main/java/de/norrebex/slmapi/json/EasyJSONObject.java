/*
 * Wraps an org.json JSONObject with the same no-throw contract as the array wrapper. Puts and
 * remove swallow errors and return this. Getters return null, the caller's default, or a fresh
 * empty object or array. The wrapped object is never null after construction, since null or
 * unparseable input falls back to an empty object. Nested values can be read raw or re-wrapped,
 * and EasyJSONArray.getEasyJSONObject builds instances of this class the same way. Serialization
 * stores the JSON text and parses it again on read.
 */
package de.norrebex.slmapi.json;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a wrapper for the default JSONObject which makes it more easyer to work with it
 */
public class EasyJSONObject implements Serializable {

    // Our real JSONObject; serialized as its JSON text (writeObject), as JSONObject is not Serializable
    private transient JSONObject mJsonObject;

    public EasyJSONObject() {
        mJsonObject = new JSONObject();
    }

    public static EasyJSONObject createObject() {
        return new EasyJSONObject();
    }

    /**
     * Any parse error, including null input, leaves an empty object; e.g. "{bad" gives an object
     * with no keys.
     */
    public EasyJSONObject(String jsonString) {
        try {
            mJsonObject = new JSONObject(jsonString);

        } catch (Exception e) {
            mJsonObject = new JSONObject();
        }
    }

    public static EasyJSONObject createObject(String jsonString) {
        return new EasyJSONObject(jsonString);
    }

    /**
     * Shares the passed object rather than copying it, so changes through either side are visible
     * to both.
     */
    public EasyJSONObject(JSONObject json) {
        if (json != null) {
            mJsonObject = json;
        } else {
            mJsonObject = new JSONObject();
        }
    }

    public static EasyJSONObject createObject(JSONObject json) {
        return new EasyJSONObject(json);
    }

    public EasyJSONObject put(String key, boolean object) {
        try {
            mJsonObject.put(key, object);
        } catch (Exception e) {
            //Ignore it...
        }

        return this;
    }

    /**
     * A NaN or infinite value is rejected by org.json and silently dropped, leaving any previous
     * value for key in place.
     */
    public EasyJSONObject put(String key, double object) {
        try {
            mJsonObject.put(key, object);
        } catch (Exception e) {
            //Ignore it...
        }

        return this;
    }

    public EasyJSONObject put(String key, int object) {
        try {
            mJsonObject.put(key, object);
        } catch (Exception e) {
            //Ignore it...
        }

        return this;
    }

    public EasyJSONObject put(String key, long object) {
        try {
            mJsonObject.put(key, object);
        } catch (Exception e) {
            //Ignore it...
        }

        return this;
    }

    /**
     * In org.json a null value removes key instead of storing JSON null; other failures are
     * ignored and chaining continues.
     */
    public EasyJSONObject put(String key, Object object) {
        try {
            mJsonObject.put(key, object);
        } catch (Exception e) {
            //Ignore it...
        }

        return this;
    }

    public boolean has(String key) {
        return mJsonObject.has(key);
    }

    public EasyJSONObject remove(String key) {
        try {
            mJsonObject.remove(key);

        } catch (Exception e) {
            //Ignored...
        }

        return this;
    }

    /**
     * Returns null when the key is absent or getString fails, so callers must check for it.
     */
    public String getString(String key) {
        String str = null;

        try {
            str = mJsonObject.getString(key);

        } catch (Exception e) {
            //Ignored...
        }

        return str;
    }

    /**
     * Uses getInt inside try rather than optInt: the parameter is overwritten only on success, so
     * a missing key or a non-numeric value returns defValue unchanged.
     */
    public int getInt(String key, int defValue) {
        try {
            defValue = mJsonObject.getInt(key);

        } catch (Exception e) {
            //Ignored...
        }

        return defValue;
    }

    public long getLong(String key, long defValue) {
        try {
            defValue = mJsonObject.getLong(key);

        } catch (Exception e) {
            //Ignored...
        }

        return defValue;
    }

    public double getDouble(String key, double defValue) {
        try {
            defValue = mJsonObject.getDouble(key);

        } catch (Exception e) {
            //Ignored...
        }

        return defValue;
    }

    public boolean getBoolean(String key, boolean defValue) {
        try {
            defValue = mJsonObject.getBoolean(key);

        } catch (Exception e) {
            //Ignored...
        }

        return defValue;
    }

    /**
     * A missing key or a value that is not an object yields a fresh empty JSONObject not attached
     * to this one, so changes to it are lost.
     */
    public JSONObject getJSONObject(String key) {
        JSONObject json;

        try {
            json = mJsonObject.getJSONObject(key);

        } catch (Exception e) {
            json = new JSONObject();
        }

        return json;
    }

    public EasyJSONObject getEasyJSONObject(String key) {
        return new EasyJSONObject(getJSONObject(key));
    }

    /**
     * Same fallback as getJSONObject: a detached empty JSONArray when the key is missing or not an
     * array.
     */
    public JSONArray getJSONArray(String key) {
        JSONArray json;

        try {
            json = mJsonObject.getJSONArray(key);

        } catch (Exception e) {
            json = new JSONArray();
        }

        return json;
    }

    public EasyJSONArray getEasyJSONArray(String key) {
        return new EasyJSONArray(getJSONArray(key));
    }

    /**
     * Returns the live wrapped object, not a copy.
     */
    public JSONObject toJSONObject() {
        return mJsonObject;
    }

    /**
     * We are overriding the toString method now.
     *
     * @return A String representation of the JSONObject
     */
    public String toString() {
        return mJsonObject.toString();
    }

    /**
     * The JSON text is written after the default fields, matching the read order in readObject.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(mJsonObject.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Parsing through the string constructor turns unreadable text into an empty object rather
        // than a failed deserialization.
        mJsonObject = new EasyJSONObject((String) in.readObject()).mJsonObject;
    }
}
