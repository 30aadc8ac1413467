/*
 * Replaces the paste and paste-as-plain-text menu actions with one that puts a single clipboard
 * item over the selection, or over the whole text when the field is unfocused. When the clip
 * carries the app's own MIME type and has at least two items, the second item is pasted instead of
 * the first. Styled pasting keeps spans; plain pasting strips them.
 */
package de.norsavex.sl.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Selection;
import android.text.Spanned;
import android.util.AttributeSet;

import de.norsavex.sl.utils.AppConstants;

public class CustomEditText extends AppCompatEditText {

    private final Context mcontext;

    public CustomEditText(final Context context) {
        super(context);
        this.mcontext = context;
    }

    public CustomEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.mcontext = context;
    }

    public CustomEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.mcontext = context;
    }

    @Override
    public boolean onTextContextMenuItem(final int id) {
        boolean consumed;
        int min = 0;
        // Without focus the range covers the whole text, so a paste replaces everything.
        int max = getText().toString().length();

        if (isFocused()) {
            final int selStart = getSelectionStart();
            final int selEnd = getSelectionEnd();
            // getSelectionStart and getSelectionEnd return -1 when there is no selection, and
            // either may be the larger: 5 and 2 give min 2, max 5.
            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        }

        switch (id) {
            case android.R.id.paste: {
                consumed = true;
                paste(min, max, true);
                break;
            }
            case android.R.id.pasteAsPlainText: {
                consumed = true;
                paste(min, max, false);
                break;
            }
            default: {
                // Every other menu action keeps the default behaviour.
                consumed = super.onTextContextMenuItem(id);
                break;
            }
        }
        return consumed;
    }

    private void paste(final int min, final int max, boolean styled) {
        final ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() != 0) {
            CharSequence paste;
                /*SL Clipboard stuff*/
            boolean didFirst = false;
            int itemIndex = 0;
            // Item index 1 is chosen only for clips with both the app's MIME type and two or more
            // items.
            if (clip.getDescription().hasMimeType(AppConstants.SL_CLIP_BOARD_DATA) && clip.getItemCount() >= 2)
                itemIndex = 1;
            if (styled) {
                paste = clip.getItemAt(itemIndex).coerceToStyledText(getContext());
            } else {
                paste = clip.getItemAt(itemIndex).coerceToText(getContext());
                // coerceToText can return a Spanned; converting it to a String drops its styling.
                if (paste instanceof Spanned)
                    paste = ((Spanned) paste).toString();
            }
            if (paste != null) {
                if (!didFirst) {
                    Selection.setSelection(getText(), max);
                    // The range min..max is replaced by the pasted text; an empty clip or null
                    // text leaves the field unchanged.
                    getText().replace(min, max, paste);
                } else {
                        /*add new paragraph*/
                    getText().insert(getSelectionEnd(), "\n");
                    getText().insert(getSelectionEnd(), paste);
                }
            }
        }
    }

}
