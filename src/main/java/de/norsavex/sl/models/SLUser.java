/*
 * Holds a user's id, name and phone number, and can write them to the default shared preferences.
 * createSLUser builds a second instance and stores it in mUser, so getCurrentUser returns it only
 * on the instance that created it.
 */
package de.norsavex.sl.models;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.utils.AppConstants;

public class SLUser {

	/**
	 * Set only by createSLUser and null until then.
	 */
	private SLUser mUser;
	private String mUserName;
	private String mUserID;
	private String mPhoneNumber;
	
	
	public SLUser() {
		
	}
	
	/**
	 * This returns a new SLUser with the given id, name and phone number. The same instance is
	 * kept for getCurrentUser().
	 */
	public SLUser createSLUser(String id, String name, String phoneNumber) {
        mUser = new SLUser();
        mUser.setUserID(id);
        mUser.setUserName(name);
        mUser.setPhoneNumber(phoneNumber);
        return mUser;
    }
	
	public SLUser getCurrentUser() {
        return mUser;
    }
	
	public void setUserID(String id) {
        mUserID = id;
    }

    public void setUserName(String name) {
        mUserName = name;
    }

    public void setPhoneNumber(String phone) {
        mPhoneNumber = phone;
    }

    public String getUserID() {
        return mUserID;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * Writes this instance's own fields, not those of mUser. commit() saves synchronously before
     * returning.
     */
    public void saveUserLocally() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SLApplication.getAppContext()).edit();
        editor.putString(AppConstants.PREFS_KEY_EMAIL, mUserID).putString(AppConstants.PREFS_KEY_NAME, mUserName).putString(AppConstants.PREFS_KEY_PHONE, mPhoneNumber).commit();
    }

}
