/*
 * Reads and replaces the user held in the current SessionCache session. Any exception is
 * swallowed, so getCurrentUser then returns null and setCurrentUser does nothing.
 */
package de.norrebex.slmapi.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.slmapi.models.SLMSession;
import de.norrebex.slmapi.models.User;

public class UserCache {

    @Nullable
    public static User getCurrentUser(@NonNull Context context) {
        try {
            SLMSession slmSession = SessionCache.getCurrentSession(context);
            return slmSession.getUser();
        } catch (Exception e) {}

        return null;
    }

    public static void setCurrentUser(@NonNull Context context, @NonNull User user) {
        try {
            SLMSession slmSession = SessionCache.getCurrentSession(context);
            slmSession.setUser(user);
            // Saving goes through setCurrentSession, which clears the session instead if it
            // reports itself invalid.
            SessionCache.setCurrentSession(context, slmSession);
        } catch (Exception e) {}
    }
}
