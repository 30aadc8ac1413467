/*
 * Represents one translated text entry (original, translation, language, number, dates and deleted
 * flag) as received from the server or rebuilt from stored fields. There are three constructors:
 * the JSON one for server data, the field one that also carries the local numeric id and a stored
 * invalid flag, and an empty one to be filled through setters. The JSON path marks the object
 * invalid instead of throwing when a field is missing or malformed.
 */
package de.norrebex.slmapi.models;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

public class Translation {

    private static final String TAG = "modelsTranslation";
    private static final long serialVersionUID = 1L;

    /**
     * Server-side id, read from the JSON key "_id". get_id/set_id and getObjectId/setObjectId all
     * read or write this same field.
     */
    private String objectId;
    private String translation;
    private String original;
    private String language;
    private long translation_number;
    private Date date_created;
    private Date date_changed;
    private boolean deleted;
    private boolean invalid;
    /**
     * Local numeric key. The JSON constructor never sets it, so it stays null until the field
     * constructor or setId supplies it.
     */
    private Long id;

    public Translation(JSONObject translationJSON){
        // Reset first so the catch below is the only way the JSON path yields an invalid entry.
        invalid = false;

        try {
            // org.json getters throw on a missing key or a wrong type, so all eight keys are
            // required. Fields read before the failing one keep their values while invalid becomes
            // true.
            objectId =  translationJSON.getString("_id");
            translation = translationJSON.getString("translation");
            original = translationJSON.getString("original");
            date_created = ModelUtils.parseISODate(translationJSON.getString("date_created"));
            date_changed = ModelUtils.parseISODate(translationJSON.getString("date_changed"));
            deleted = translationJSON.getBoolean("deleted");
            translation_number = translationJSON.getLong("translation_number");
            language = translationJSON.getString("language");
        } catch (Exception e) {
            Log.e(TAG,"Couldn't set up object! " + e.getMessage());
            invalid = true;
        }
    }

    /**
     * Rebuilds an entry from already-known values; nothing is parsed or checked.
     */
    public Translation(Long id, String _id, String translation, String original, String language, Date date_created, Date date_changed, long translation_number, boolean deleted, boolean invalid) {
        this.id = id;
        this.objectId = _id;
        this.translation = translation;
        this.original = original;
        this.language = language;
        this.date_created = date_created;
        this.date_changed = date_changed;
        this.translation_number = translation_number;
        this.deleted = deleted;
        this.invalid = invalid;
    }

    public Translation() {
    }

    public String get_id() {
        return objectId;
    }

    public Date getDate_created() {
        return date_created;
    }

    public Date getDate_changed() {
        return date_changed;
    }

    public boolean isInvalid() {
        return invalid;
    }

    @Override
    public String toString(){
        // Example: _id "a1", original "Hello", translation "Hallo" gives "[a1, Hello = Hallo]".
        return "[" + get_id() + ", " + getOriginal() +" = " + getTranslation() + "]";
    }

    public String getTranslation() {
        return this.translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public String getOriginal() {
        return this.original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public long getTranslation_number() {
        return this.translation_number;
    }

    public void setTranslation_number(long translation_number) {
        this.translation_number = translation_number;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void set_id(String _id) {
        this.objectId = _id;
    }

    public void setDate_created(Date date_created) {
        this.date_created = date_created;
    }

    public void setDate_changed(Date date_changed) {
        this.date_changed = date_changed;
    }

    /**
     * Returns the same value as isDeleted(); both accessor styles read one field.
     */
    public boolean getDeleted() {
        return this.deleted;
    }

    public boolean getInvalid() {
        return this.invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
