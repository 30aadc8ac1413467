package de.norsavex.sl.application;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class PushCallback {
    /**
     * Static and process-wide: a listener stays referenced until it is unregistered. Set semantics
     * mean a double register adds it once, and one unregister removes it.
     */
    private static Set<PushListener> registeredListeners = new HashSet<>();

    public static void registerListener(@NonNull PushListener listener) {
        registeredListeners.add(listener);
    }

    public static void unregisterListener(@NonNull PushListener listener) {
        registeredListeners.remove(listener);
    }

    /**
     * Notify registered push listeners about  a new message object.
     * @param userID The sender's user id
     * @return true IF at least one push listener returned 'true'. This is used to determine if a notification should be shown.
     */
    public static boolean notifyPushListeners(String userID) {
        boolean notify = false;
        // With no listeners, no notification is requested.
        if(registeredListeners.size() == 0) {
            return false;
        }else {
            // Every listener is called even after one has returned true. A listener that throws
            // counts as false and does not stop the rest.
            for(PushListener listener : registeredListeners) {
                try {
                    if(listener.newMessage(userID)) {
                        notify = true;
                    }
                } catch(Exception ex) {
                    Log.e("PushCallback", String.valueOf(ex.getMessage()));
                }
            }
            return notify;
        }
    }

    public interface PushListener {
        /**
         * @return TRUE if the new push message notification should be shown
         */
        boolean newMessage(String userID);
    }
}
