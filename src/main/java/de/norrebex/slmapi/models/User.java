/*
 * Models a chat user parsed from server JSON, persisted through the UserDao of SLMDB and shared
 * through a static in-memory cache keyed by server object id. With from_api true, the JSON
 * constructor carries the local id and secured_chat over from any known user, writes itself with
 * insertOrReplace and then replaces the cache entry; with from_api false it only parses. getUser
 * reads the cache first and falls back to a database query, and deleteUser removes the user from
 * both. toJSON produces the shape the constructor reads back. Parse failures are logged and only
 * set invalid, so callers check isInvalid().
 */
package de.norrebex.slmapi.models;

import android.util.Log;

import de.norrebex.slmapi.API;
import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.api_utils.JSONUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    private static final long serialVersionUID = 1L;
    //Database varaibles
    private String objectId;
    private String display_name;
    private String email_address;
    private String provider;
    private String phone_number;
    private String api_version;
    private String preferred_language;
    private Date last_online;
    private boolean verified;
    private boolean invalid;
    /**
     * True for any provider other than "email"; derived in the JSON constructor, not read from
     * JSON.
     */
    private boolean social;
    private boolean account_deleted;
    /**
     * Local-only flag: never read from JSON nor written by toJSON. The API path of the JSON
     * constructor copies it from the existing user.
     */
    private boolean secured_chat;
    private Date updated_at;
    private Date created_at;
    /**
     * Local database key, distinct from the server objectId.
     */
    private Long id;

    private static final String TAG = "modelsUser";
    private OnlineState onlineState;
    /**
     * Shared by all instances and threads; every access synchronizes on the map itself.
     */
    private static Map<String, User> cachedUsers = new HashMap<>();

    public User(JSONObject userJSO){
        // Defaults from_api to true, so this constructor also writes to the database and the
        // cache.
        this(userJSO,true);
    }

    public User(JSONObject userJSO, boolean from_api){
        invalid = false;
        try {
            //db data
            objectId = JSONUtils.getStringSave(userJSO,"_id");
            display_name =  JSONUtils.getStringSave(userJSO,"display_name");

            provider = JSONUtils.getStringSave(userJSO,"provider");
            // If provider comes back null, equals throws and the catch marks the user invalid.
            if(provider.equals("email")){
                social = false;
            } else {
                social = true;
            }

            email_address = JSONUtils.getStringSave(userJSO,"email_address");

            // Unlike the other fields these use getString, which throws when the key is missing,
            // so both timestamps are required for a valid user.
            updated_at = ModelUtils.parseISODate(userJSO.getString("updated_at"));
            created_at = ModelUtils.parseISODate(userJSO.getString("created_at"));

            api_version = JSONUtils.getStringSave(userJSO,"api_version");
            preferred_language = JSONUtils.getStringSave(userJSO,"preferred_language");
            account_deleted = JSONUtils.getBooleanSave(userJSO, "deleted");

            if (userJSO.has("online_state")) {
                // online_state is a JSON string parsed again into an OnlineState, matching toJSON.
                // A user without the key gets a default OnlineState, and an invalid one makes the
                // user invalid.
                onlineState = new OnlineState(new JSONObject(JSONUtils.getStringSave(userJSO,"online_state")));
                if (onlineState.isInvalid()) invalid = true;
            } else {
                onlineState = new OnlineState();
            }

            verified = JSONUtils.getBooleanSave(userJSO, "verified");

            //optional data
            if(userJSO.has("phone_number")) {
                phone_number = JSONUtils.getStringSave(userJSO, "phone_number");
            } else {
                phone_number = null;
            }

            if (from_api) {
                // Looks up the existing user (cache, then database) so the local id and
                // secured_chat survive a refresh from the server. Once found, the user is cached,
                // so the repeated calls hit the map.
                if (User.getUser(objectId) != null) {
                    id = User.getUser(objectId).getId();
                    secured_chat = User.getUser(objectId).isSecured_chat();
                } else {
                    secured_chat = false;
                }

                // insertOrReplace returns the row id, which becomes this object's id. The cache
                // entry is then replaced by this new instance, so older references to the previous
                // object no longer match the cache.
                id = SLMDB.getInstance().daoSession().getUserDao().insertOrReplace(this);
                replaceCachedUser(this);
            }
        } catch (Exception e) {
            Log.e(TAG,"Couldn't set up object! " + e.getMessage());
            invalid = true;
        }
    }

    /**
     * Field constructor that sets every persisted field; onlineState is left null.
     */
    public User(Long id, String _id, String display_name, String email_address, String provider, String phone_number, String api_version, String preferred_language, boolean verified, boolean invalid, boolean social, boolean account_deleted, boolean secured_chat,Date updated_at,Date created_at, Date last_online) {
        this.id = id;
        this.objectId = _id;
        this.display_name = display_name;
        this.email_address = email_address;
        this.provider = provider;
        this.phone_number = phone_number;
        this.api_version = api_version;
        this.preferred_language = preferred_language;
        this.verified = verified;
        this.invalid = invalid;
        this.social = social;
        this.account_deleted = account_deleted;
        this.secured_chat = secured_chat;
        this.updated_at = updated_at;
        this.created_at = created_at;
        this.last_online = last_online;
    }

    public User() {
    }

    /**
     * Returns the cached user, or queries the database by objectId and caches the result. A miss
     * is not cached, so repeated lookups of an unknown id query again each time and return null.
     */
    public static User getUser(String userId){
        synchronized (cachedUsers){
            User cachedUser = cachedUsers.get(userId);
            if(cachedUser == null) {
                UserDao targetDao = SLMDB.getInstance().daoSession().getUserDao();

                User storedUser = targetDao.queryBuilder()
                        .where(UserDao.Properties.ObjectId.eq(userId)).unique();
                if (storedUser != null) {
                    cachedUsers.put(storedUser.get_id(), storedUser);
                }
                cachedUser = storedUser;
            }
            return cachedUser;
        }
    }

    public static List<User> getAllUsers(){
        // Reads straight from the DAO, ordered by display name ascending, without consulting or
        // filling the cache.
        return SLMDB.getInstance().daoSession().getUserDao().queryBuilder().orderAsc(UserDao.Properties.Display_name).build().list();
    }

    public static void deleteUser(User user){
        // Deletes the row first, then evicts the cache entry under the lock.
        SLMDB.getInstance().daoSession().getUserDao().delete(user);
        synchronized (cachedUsers) {
            cachedUsers.remove(user.get_id());
        }
    }

    private static void replaceCachedUser(User user){
        if(user != null) {
            synchronized (cachedUsers) {
                cachedUsers.put(user.get_id(), user);
            }
        }
    }

    public void update(){
        // Writes this object's fields to its existing row; the cache is not touched.
        SLMDB.getInstance().daoSession().getUserDao().update(this);
    }

    public static long countAll(){
        return SLMDB.getInstance().daoSession().getUserDao().count();
    }

    public String get_id() {
        return objectId;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public String getEmail_address() {
        return email_address;
    }

    public String getProvider() {
        return provider;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public OnlineState getOnlineState() {
        return onlineState;
    }

    public boolean isSocial() {
        return social;
    }

    public String getApiVersion(){
        return api_version;
    }

    public String getPreferredLanguage(){
        return preferred_language;
    }

    public void setIsInvalid(boolean inValid) {
        invalid = inValid;
    }

    /**
     * Writes the fields the JSON constructor reads, except deleted; secured_chat, last_online and
     * the local id are omitted. getOnlineState() must be non-null, which users from the field or
     * empty constructor do not satisfy.
     */
    public JSONObject toJSON(){
        JSONObject JSONUser = new JSONObject();
        try {
            JSONUser.put("_id",get_id());
            JSONUser.put("display_name",getDisplay_name());
            JSONUser.put("provider",getProvider());
            JSONUser.put("email_address",getEmail_address());
            JSONUser.put("updated_at",ModelUtils.ISODateToString(getUpdated_at()));
            JSONUser.put("created_at",ModelUtils.ISODateToString(getCreated_at()));
            JSONUser.put("api_version",getApiVersion());
            JSONUser.put("preferred_language",getPreferredLanguage());
            // Nested as a string, matching the constructor, which parses this field again.
            JSONUser.put("online_state",getOnlineState().toJSON().toString());
            JSONUser.put("verified",isVerified());
            // org.json drops a key put with null, so a missing phone number stays absent and reads
            // back as null.
            JSONUser.put("phone_number",getPhone_number());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSONUser;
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

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public void setEmail_address(String email_address) {
        this.email_address = email_address;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getApi_version() {
        return this.api_version;
    }

    public void setApi_version(String api_version) {
        this.api_version = api_version;
    }

    public String getPreferred_language() {
        return this.preferred_language;
    }

    public void setPreferred_language(String preferred_language) {
        this.preferred_language = preferred_language;
    }

    public boolean getVerified() {
        return this.verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean getInvalid() {
        return this.invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean getSocial() {
        return this.social;
    }

    public void setSocial(boolean social) {
        this.social = social;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public String getImageURL(){
       // Appends the object id directly to the base returned by API.getProfileImagesUrl().
       return API.getProfileImagesUrl() + get_id();
    }

    public boolean getAccount_deleted() {
        return this.account_deleted;
    }

    public void setAccount_deleted(boolean account_deleted) {
        this.account_deleted = account_deleted;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * isSecured_chat and getSecured_chat return the same field.
     */
    public boolean isSecured_chat() {
        return secured_chat;
    }

    public void setSecured_chat(boolean secured_chat) {
        this.secured_chat = secured_chat;
    }

    public boolean getSecured_chat() {
        return this.secured_chat;
    }

    public Date getLast_online() {
        return last_online;
    }

    public void setLast_online(Date last_online) {
        this.last_online = last_online;
    }
}
