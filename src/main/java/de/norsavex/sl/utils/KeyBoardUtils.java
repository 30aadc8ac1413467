/*
 * Detects the soft keyboard opening and closing by watching layout passes of a root view, and
 * offers static calls to show or hide it. The constructor registers the layout listener at once.
 * The keyboardOpen flag makes each open or close reach the listener once per transition rather
 * than on every layout pass.
 */
package de.norsavex.sl.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardUtils {
    private View rootView;
    private boolean keyboardOpen;
    private KeyboardListener keyboardListener;

    public KeyBoardUtils(View rootView, KeyboardListener keyboardListener) {
        this.rootView = rootView;
        this.keyboardOpen = false;
        this.keyboardListener = keyboardListener;

        this.registerViewTreeObserver();
    }


    private void registerViewTreeObserver(){
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Height of the window's root view minus the watched view's height; a difference
                // above 100 px counts as open, for example 1920 minus 1100 gives 820.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff > 100) {
                    if(!keyboardOpen) {
                        keyboardListener.onKeyboardOpened();
                        keyboardOpen = true;
                    }
                } else if (keyboardOpen) {
                    keyboardListener.onKeyboardClosed();
                    keyboardOpen = false;
                }
            }
        });
    }


    public interface KeyboardListener {
        void onKeyboardOpened();
        void onKeyboardClosed();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
