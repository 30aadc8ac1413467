package de.norsavex.sl.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listeners sit in a static set until removed, so each registration keeps its listener alive. The
 * set may change from any thread and from within a callback: each pass walks a snapshot.
 */
public class MessageChangedObserver {
    private static Set<MessagesChangedListener> listeners = new CopyOnWriteArraySet<>();

    public static void registerListener(MessagesChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(MessagesChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * May be called from any thread. Callbacks run later on the main thread.
     */
    public static void messagesDidChange() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Set<MessagesChangedListener> listenersToRemove = new HashSet<>();
                for (MessagesChangedListener l : listeners) {
                    // A listener that throws is skipped so the rest still run.
                    try {
                        if (l != null) {
                            l.onMessagesChanged();
                        } else {
                            listenersToRemove.add(l);
                        }
                    } catch (Exception e) {}
                }

                // Drop null entries collected above.
                for (MessagesChangedListener l : listenersToRemove) {
                    listeners.remove(l);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    public interface MessagesChangedListener {

        void onMessagesChanged();

    }
}
