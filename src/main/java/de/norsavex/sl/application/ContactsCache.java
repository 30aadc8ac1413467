/*
 * Builds and refreshes the contact list from two sources: app users stored locally and phone
 * contacts read from the device. A refresh sends the device's phone numbers to the server's match
 * call and deletes stored users the server no longer matched, unless messages with them are
 * stored. It then starts a background re-check of every stored user and hands each waiting
 * callback a newly built list on the main thread. Callers queue through the single instance's
 * callback set; the first queued request starts the sync, and the set is cleared once results are
 * delivered.
 */
package de.norsavex.sl.application;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import de.norrebex.slmapi.ApiConstants;
import de.norrebex.slmapi.cache.UserCache;
import de.norrebex.slmapi.models.User;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.UserListener;
import de.norrebex.slmapi.request.listeners.UsersListener;
import de.norsavex.sl.R;
import de.norsavex.sl.databases.MessagesDB;
import de.norsavex.sl.databases.PhoneContactsHelper;
import de.norsavex.sl.models.ContactHeadline;
import de.norsavex.sl.models.ContactListItem;
import de.norsavex.sl.models.PhoneContact;
import de.norsavex.sl.utils.PermissionCompat;
import de.norsavex.sl.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactsCache {

    private static ContactsCache msInstance;
    private ContactsCache() {}

    public interface LoadContactsCallback {
        void onLoadFinished(List<ContactListItem> contactList);
    }

    /**
     * Created on the first call and shared afterwards; this instance owns the queue of pending
     * callbacks.
     */
    public static ContactsCache getInstance() {
        if(msInstance == null) {
            msInstance = new ContactsCache();
        }
        return msInstance;
    }

    /**
     * Throws unless contacts permission is granted. Only a request arriving while the queue is
     * empty starts a sync; later ones just join the queue, and the Set ensures a callback added
     * twice is called once.
     */
    public void getContacts(@Nullable LoadContactsCallback callback) throws Exception {
        if(!PermissionCompat.hasPermission(Manifest.permission.READ_CONTACTS)) {
            throw new Exception("No permission for READ_CONTACTS");
        }
        if(mCallbacks.size() == 0) {
            // The sync gets no direct callback, so the result reaches this caller only through the
            // queue.
            syncPhoneNumbers(null);
        }
        mCallbacks.add(callback);
    }

    /**
     * Builds the list in display order: an app-user headline and the stored users, then a
     * phone-contacts headline and the remaining phone contacts. Users with a deleted account and
     * the current user are left out. For example, three stored users, one current and one deleted,
     * yield the headline plus one user row. Each headline is added only if its section has
     * entries, so with no data the list is empty.
     */
    public static List<ContactListItem> getContacts() {
        List<ContactListItem> listContacts = new ArrayList<>();

        List<User> slUsers = User.getAllUsers();
        Log.e("Log","all Users  = " + slUsers.size());
        if(slUsers.size() > 0) {
            // The first loop only decides whether any user will be listed, so the headline can be
            // added before the users.
            boolean hasListedUsers = false;
            for(User user: slUsers) {
                try {
                    if(!user.getAccount_deleted() && !user.get_id().equals(UserCache.getCurrentUser(SLApplication.getAppContext()).get_id())) {
                        if(!hasListedUsers) {
                            hasListedUsers = true;
                        }
                    }
                } catch (Exception e) {}
            }
            if(hasListedUsers) {
                listContacts.add(new ContactHeadline(SLApplication.getAppString(R.string.contacts_sl_user_string)));
            }
            for(User user: slUsers) {
                if(!user.getAccount_deleted() && !user.get_id().equals(UserCache.getCurrentUser(SLApplication.getAppContext()).get_id())) {
                    listContacts.add(new ContactListItem(user));
                }
            }
        }
        // Phone contacts belonging to stored users are excluded here, so no person appears in both
        // sections.
        List<PhoneContact> phoneContacts = PhoneContactsHelper.phoneContactsWithoutSLUser(SLApplication.getAppContext(), slUsers);
        removeInvalidNumbers(phoneContacts);
        if(phoneContacts.size() > 0) {
            listContacts.add(new ContactHeadline(SLApplication.getAppString(R.string.action_contacts)));
            listContacts.addAll(phoneContacts);
        }
        return listContacts;
    }

    /**
     * Removes entries in place through the iterator, which avoids the
     * ConcurrentModificationException that calling remove on the list inside the loop would raise.
     */
    private static void removeInvalidNumbers(List<PhoneContact> phoneContacts) {
        Iterator<PhoneContact> iterator = phoneContacts.iterator();
        while(iterator.hasNext()){
            PhoneContact pc = iterator.next();
            if(!Utils.isPhoneNumberValid(pc.getPhoneNumberFormatted()))
                iterator.remove();
        }
    }

    /**
     * Reading contacts and the server match run off the calling thread. Without permission, the
     * callback, if any, is called at once on the caller's thread with null instead of a list.
     */
    public static void syncPhoneNumbers(@Nullable final LoadContactsCallback callback) {
        if(PermissionCompat.hasPermission(Manifest.permission.READ_CONTACTS)) {
            new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        List<PhoneContact> contacts = PhoneContactsHelper.getAllPhoneContacts(SLApplication.getAppContext());
                        Log.e("SLM-160", contacts.size() + " phone contacts found");
                        getInstance().syncPhoneNumbersAndRefreshCache(contacts, callback);
                    }
                }).start();
        } else {
            if(callback != null) {
                callback.onLoadFinished(null);
            }
        }
    }

    private Set<LoadContactsCallback> mCallbacks = new HashSet<>();

    /**
     * Matches by user id; a null user or list gives false, and null entries in the list are
     * skipped.
     */
    private static boolean userInList(User user, List<User> users) {
        boolean isInList = false;
        if(users == null || user == null) {
            return isInList;
        }
        for(User compareUser: users) {
            if(compareUser != null && user.get_id().equals(compareUser.get_id())) {
                isInList = true;
            }
        }
        return isInList;
    }

    /**
     * Compares the user's phone number with each string in the array; entries that fail to read
     * are skipped.
     */
    private boolean phoneInList(User user, JSONArray users) {
        boolean isInList = false;
        if(users == null || user == null) {
            return isInList;
        }
        for(int i = 0; i< users.length(); i++) {
            try {
                if(users.get(i) != null && user.getPhone_number().equals(users.getString(i))) {
                    isInList = true;
                }
            } catch (JSONException e) {}
        }
        return isInList;
    }

    private void syncPhoneNumbersAndRefreshCache(@NonNull List<PhoneContact> phoneContacts, @Nullable final LoadContactsCallback callback) {
        JSONArray numbers = new JSONArray();

        for(PhoneContact contact: phoneContacts) {
            String currentPhoneNumber = contact.getPhoneNumberFormatted();
            // Strips dashes and spaces so the server receives bare numbers, e.g. "+49 170-123 45"
            // becomes "+4917012345".
            currentPhoneNumber = currentPhoneNumber.replace("-", "");
            currentPhoneNumber = currentPhoneNumber.replace(" ", "");
            numbers.put(currentPhoneNumber);
        }



        UsersAPI.matchContacts(SLApplication.getAppContext(), numbers, new UsersListener() {
            @Override
            public void onSuccess(List<User> list) {
                Log.e("SLM-160", list.size() + " contacts use sl");
                List<User> slUsers = User.getAllUsers();

                // A stored user missing from the server's matches is deleted only when no messages
                // with them are stored, so existing chats keep their user record.
                for(User user: slUsers) {
                    if(!userInList(user, list)) {
                        //If in DB (meaning chat with him exists, we don't delete)
                        if(MessagesDB.getInstance().getMessagesFromChatCount(user.get_id()) == 0) {
                            User.deleteUser(user);
                        }
                    }
                }
                // Starts the per-user re-check in the background; the callbacks below do not wait
                // for it.
                ContactsCache.getInstance().syncSLUsersCache();
                fireCallbacks();
                if(callback != null) {
                    // This callback runs on the listener's thread, not the main thread. On
                    // failure it gets the local list.
                    callback.onLoadFinished(ContactsCache.getContacts());
                }
            }

            private void fireCallbacks() {
                // Posting to the main looper runs the queued callbacks on the UI thread, whatever
                // thread the listener uses.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for(LoadContactsCallback queuedCallback: mCallbacks) {
                            try {
                                // Each callback gets its own freshly built list, and an exception
                                // from one is logged so the rest still run.
                                queuedCallback.onLoadFinished(getContacts());
                            } catch (Exception e) {
                                Log.e("SLM-160", "fire callback: " + e.getLocalizedMessage());
                            }
                        }
                        // Clearing after delivery lets the next getContacts(callback) start a new
                        // sync.
                        mCallbacks.clear();
                        Log.e("SLM-160", "syncPhoneNumbersAndRefreshCache: callbacks cleared");
                    }
                });
            }

            @Override
            public void onFailure(final int statusCode, String errorMessage) {
                Log.e("SLM-160", "UsersApi.matchContacts() status code: " + statusCode + ", error message: " + errorMessage);
                // A timeout or a missing connection gets the general network toast; any other code
                // gets the sync-failed toast. Queued callbacks still fire with the local list.
                switch (statusCode) {
                    case ApiConstants.ERROR_CODE_TIMEOUT:
                    case ApiConstants.ERROR_CODE_NO_CONNECTION:
                        Toast.makeText(SLApplication.getAppContext(), R.string.toast_network, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(SLApplication.getAppContext(), R.string.toast_network_contacts_sync_failed, Toast.LENGTH_LONG).show();
                        break;
            }
                // After a failed match the stored users are left unchanged, so callbacks get the
                // list built from local data.
                fireCallbacks();
                if(callback != null) {
                    callback.onLoadFinished(ContactsCache.getContacts());
                }
            }
        });


    }
    /**
     * On a new thread, asks the server for each stored user. Success changes nothing, while any
     * failure status marks the stored user as deleted and saves it, which drops them from later
     * lists.
     */
    private void syncSLUsersCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<User> slUsers = User.getAllUsers();
                    for(final User user: slUsers) {
                        try {
                            UsersAPI.getUser(SLApplication.getAppContext(), user.get_id(), new UserListener() {
                                @Override
                                public void onSuccess(User user) {
                                }

                                @Override
                                public void onFailure(final int statusCode, String errorMessage) {
                                    Log.e("SLM-160", "UsersApi.getUser() status code: " + statusCode + ", error message: " + errorMessage);
                                    try {
                                        // Uses the loop's user, since the listener's own user
                                        // parameter exists only in onSuccess.
                                        user.setAccount_deleted(true);
                                        user.update();
                                    } catch (Exception e) {}
                                }
                            });
                        } catch (Exception e) {
                            Log.e("SLM-160", "error setting up UsersApi.getUser(): " + e.getLocalizedMessage());
                        }
                    }
                } catch (Exception e) {
                    Log.e("SLM-160", "error getting User.getAllUsers(): " + e.getLocalizedMessage());
                }
            }
        }).start();
    }
}
