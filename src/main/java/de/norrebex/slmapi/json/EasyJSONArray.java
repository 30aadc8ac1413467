/*
 * Wraps an org.json JSONArray so callers never see JSON exceptions. Writes swallow failures and
 * return the wrapper for chaining. Typed reads fall back to null, a caller-given default, or a
 * fresh empty container. Every constructor and factory leaves the wrapped array non-null, using an
 * empty array for null or unparseable input, so size, toString and the getters need no checks. The
 * array is shared, not copied, with the JSONArray it was built from or handed out by toJSONArray.
 * Java serialization stores it as JSON text and parses it again on read.
 */
package de.norrebex.slmapi.json;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a wrapper for the default JSONArray which makes it more easyer to work with it
 */
public class EasyJSONArray implements Serializable {

    // Our real JSONArray; serialized as its JSON text (writeObject), as JSONArray is not Serializable
    private transient JSONArray mJSONArray;

    public EasyJSONArray() {
        mJSONArray = new JSONArray();
    }

    public static EasyJSONArray create() {
        return new EasyJSONArray();
    }

    /**
     * Parse errors, including a null string, are caught and give an empty array, so e.g. "[1,"
     * yields size 0 instead of an exception.
     */
    public EasyJSONArray(String jsonString) {
        try {
            mJSONArray = new JSONArray(jsonString);

        } catch (Exception e) {
            mJSONArray = new JSONArray();
        }
    }

    public static EasyJSONArray create(String jsonString) {
        return new EasyJSONArray(jsonString);
    }

    /**
     * Keeps the given reference, so later changes through either the wrapper or the original array
     * are seen by both.
     */
    public EasyJSONArray(JSONArray jsonArray) {
        if (jsonArray != null) {
            mJSONArray = jsonArray;
        } else {
            mJSONArray = new JSONArray();
        }
    }

    public static EasyJSONArray create(JSONArray jsonArray) {
        return new EasyJSONArray(jsonArray);
    }


    public EasyJSONArray put(boolean object) {
        try {
            mJSONArray.put(object);

        } catch (Exception e) {
            //Ignored...
        }

        return this;
    }

    public EasyJSONArray put(int object) {
        try {
            mJSONArray.put(object);

        } catch (Exception e) {
            //Ignored...
        }

        return this;
    }

    public EasyJSONArray put(long object) {
        try {
            mJSONArray.put(object);

        } catch (Exception e) {
            //Ignored...
        }

        return this;
    }

    /**
     * org.json rejects NaN and infinite values with a JSONException; that is swallowed, so the
     * array is left unchanged and chaining continues.
     */
    public EasyJSONArray put(double object) {
        try {
            mJSONArray.put(object);

        } catch (Exception e) {
            //Ignored...
        }

        return this;
    }

    public EasyJSONArray put(Object object) {
        try {
            mJSONArray.put(object);

        } catch (Exception e) {
            //Ignored...
        }

        return this;
    }

    public EasyJSONArray remove(int index) {
        try {
            mJSONArray.remove(index);

        } catch (Exception e) {
            //Ignored...
        }

        return this;
    }


    public int size() {
        return mJSONArray.length();
    }

    /**
     * Unlike the numeric getters there is no default: a missing index or a value getString rejects
     * yields null, so callers must check for it.
     */
    public String getString(int index) {
        String str = null;

        try {
            str = mJSONArray.getString(index);

        } catch (Exception e) {
            //Ignored...
        }

        return str;
    }

    /**
     * optInt gives defValue when the index is out of range or the value can't be read as a number;
     * e.g. index 5 on a two-element array returns defValue.
     */
    public int getInt(int index, int defValue) {
        return mJSONArray.optInt(index, defValue);
    }

    public long getLong(int index, long defValue) {
        return mJSONArray.optLong(index, defValue);
    }

    public double getDouble(int index, double defValue) {
        return mJSONArray.optDouble(index, defValue);
    }

    public boolean getBoolean(int index, boolean defValue) {
        return mJSONArray.optBoolean(index, defValue);
    }

    /**
     * A missing or non-object element yields a new empty JSONObject that is not stored in the
     * array, so writes to it are not reflected here.
     */
    public JSONObject getJSONObject(int index) {
        JSONObject json;

        try {
            json = mJSONArray.getJSONObject(index);

        } catch (Exception e) {
            json = new JSONObject();
        }

        return json;
    }

    public EasyJSONObject getEasyJSONObject(int index) {
        return new EasyJSONObject(getJSONObject(index));
    }

    public JSONArray getJSONArray(int index) {
        JSONArray json;

        try {
            json = mJSONArray.getJSONArray(index);

        } catch (Exception e) {
            json = new JSONArray();
        }

        return json;
    }

    public EasyJSONArray getEasyJSONArray(int index) {
        return new EasyJSONArray(getJSONArray(index));
    }

    /**
     * Returns the wrapped instance itself, so changes to it change this wrapper.
     */
    public JSONArray toJSONArray() {
        return mJSONArray;
    }


    /**
     * We are overriding the toString method now.
     *
     * @return A String representation of the JSONArray
     */
    public String toString() {
        return mJSONArray.toString();
    }

    /**
     * Default fields are written first and the JSON text second; readObject reads them back in the
     * same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(mJSONArray.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Goes through the string constructor, so unreadable text gives an empty array instead of
        // a failed deserialization.
        mJSONArray = new EasyJSONArray((String) in.readObject()).mJSONArray;
    }
}
