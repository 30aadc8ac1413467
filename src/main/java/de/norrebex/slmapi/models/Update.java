/*
 * Parses the server's update status document into three optional sections (maintenance, required
 * version and critical version), each with a title and description picked for the caller's
 * language. The constructor walks the sections in order. It uses getTextForLanguage for localized
 * text and getVersion for version numbers. An absent section leaves its fields at null or 0, and
 * maintenance stays inactive. A section value that is not an object makes the constructor log and
 * set invalid, while malformed text or version entries inside a section are only printed and
 * replaced by defaults.
 */
package de.norrebex.slmapi.models;

import android.support.annotation.NonNull;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {
    private static final String TAG = "modelsOnlineState";
    private static final String DESCRIPTION = "descriptions";
    private static final String TITLE = "titles";
    private String maintenanceDes, requiredDes, criticalDes;
    private String maintenanceTitle, requiredTitle, criticalTitle;
    private boolean maintenanceActive = false;
    private int requiredVersion, criticalVersion;
    private boolean invalid = false;

    public Update(JSONObject updateJSON, @NonNull String language){
        try {
            if(updateJSON.has("maintenance")) {
                JSONObject maintenance = updateJSON.getJSONObject("maintenance");
                maintenanceDes = getTextForLanguage(maintenance, DESCRIPTION, language);
                maintenanceTitle = getTextForLanguage(maintenance, TITLE , language);
                // Active only when the key exists and is true; a non-boolean value throws and
                // marks the whole object invalid.
                maintenanceActive = maintenance.has("active") && maintenance.getBoolean("active");
            } else {
                maintenanceActive = false;
            }
            // Without this section requiredVersion stays 0 and its title and description stay
            // null; the critical section below behaves the same.
            if(updateJSON.has("required_version")) {
                JSONObject reqVersion = updateJSON.getJSONObject("required_version");
                requiredVersion = getVersion(reqVersion);
                requiredDes = getTextForLanguage(reqVersion, DESCRIPTION , language);
                requiredTitle = getTextForLanguage(reqVersion, TITLE , language);
            }
            if(updateJSON.has("critical_version")) {
                JSONObject critVersion = updateJSON.getJSONObject("critical_version");
                criticalVersion = getVersion(critVersion);
                criticalDes = getTextForLanguage(critVersion, DESCRIPTION , language);
                criticalTitle = getTextForLanguage(critVersion, TITLE , language);
            }

        } catch (Exception e) {
            Log.e(TAG,"Couldn't set up object! " + e.getMessage());
            invalid = true;
        }
    }

    /**
     * Reads "version" from a section. Returns 23 when the key is missing or cannot be read as an
     * int, so a present section never yields 0.
     */
    private int getVersion(@NonNull JSONObject section){
        int version = 23;
        if(section.has("version")){
            try {
                version = section.getInt("version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Looks up module[descriptionTitle][language], falls back to the "en" entry, then to "".
     * Example: language "de" with {"en":"Update"} returns "Update"; with neither key it returns
     * "". A value that is not an object is caught here and also yields "", without marking the
     * object invalid.
     */
    private String getTextForLanguage(JSONObject module, String descriptionTitle, String language) {
        String value = "";
        if(module.has(descriptionTitle)) {
            try {
                JSONObject des = module.getJSONObject(descriptionTitle);
                if (des.has(language)) {
                    value = des.getString(language);
                } else if (des.has("en")) {
                    value = des.getString("en");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public String getMaintenanceDescription() {
        return maintenanceDes;
    }

    public String getRequiredDescription() {
        return requiredDes;
    }

    public String getCriticalDescription() {
        return criticalDes;
    }

    public boolean isMaintenanceActive() {
        return maintenanceActive;
    }

    public int getRequiredVersion() {
        return requiredVersion;
    }

    public int getCriticalVersion() {
        return criticalVersion;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public static String getTAG() {
        return TAG;
    }

    public String getMaintenanceTitle() {
        return maintenanceTitle;
    }

    public String getRequiredTitle() {
        return requiredTitle;
    }

    public String getCriticalTitle() {
        return criticalTitle;
    }
}
