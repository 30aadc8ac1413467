/*
 * String constants shared across the app: a group of preference keys and one other value under
 * OTHERS. The class has no state or behavior, and callers only read these fields.
 */
package de.norsavex.sl.utils;

public class AppConstants {

    // MARK: Preference Keys
    public static final String PREFS_KEY_FIRST_START = "prefsFirstStart";
    public static final String PREFS_KEY_GCM_REGISTERED = "prefsRegisteredGCM";
    public static final String PREFS_KEY_REGISTRATION_COMPLETE = "prefsRegistrationComplete";
    public static final String PREFS_KEY_DEVICE_ID = "prefsRegisteredGCMSLDeviceID";
    public static final String PREFS_KEY_SUCCESSFULLY_LOGGED_IN = "prefsSuccessfullyLoggedIn";
    public static final String PREFS_KEY_LAST_UPDATED = "prefsLastUpdated";
    public static final String PREFS_KEY_STATUS = "prefsStatus";
    public static final String PREFS_KEY_SOCIAL = "prefsSocial";
    public static final String PREFS_KEY_SOCIAL_ID = "prefsSocialId";
    public static final String PREFS_KEY_NAME = "prefsName";
    public static final String PREFS_KEY_EMAIL = "prefsEmail";
    public static final String PREFS_KEY_PHONE = "prefsPhone";
    public static final String PREFS_KEY_PW = "prefsPassword";
    public static final String PREFS_KEY_LAST_ONLINE_IN_CHAT = "prefsLastOnlineInChatWithUserID_";

    // MARK: OTHERS
    public static final String SL_CLIP_BOARD_DATA = "slclip/text";

}
