// Stand-in for com.facebook.CallbackManager (Facebook SDK sign-in, not served by any registry). The app
// creates one with Factory.create(), registers it with LoginManager and forwards onActivityResult to it.
// The stand-in's login starts no activity (LoginManager hands the result to the registered callback
// directly), so no activity result belongs to it and onActivityResult reports every one as not handled.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * @return whether the result belonged to a sign-in; always false here (see the top of this file)
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
