/*
 * Binds a PhoneNumberSuggestionDialog's text view and its accept and skip buttons from the layout,
 * and routes clicks on the two buttons to the dialog's handler methods. The two-argument
 * constructor does all the lookups at once. After that, unbind clears the dialog's fields and
 * detaches both click listeners, and it may run only once.
 */
package de.norsavex.sl.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;

public class PhoneNumberSuggestionDialog_ViewBinding implements Unbinder {
  private PhoneNumberSuggestionDialog target;

  /**
   * Holds the accept button so that unbind can detach its click listener after the target's fields
   * are cleared.
   */
  private View view2131296371;

  private View view2131296372;

  @UiThread
  public PhoneNumberSuggestionDialog_ViewBinding(PhoneNumberSuggestionDialog target) {
    // Searches under the dialog's window decor view, so the dialog's content view must already be
    // set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PhoneNumberSuggestionDialog_ViewBinding(final PhoneNumberSuggestionDialog target,
      View source) {
    this.target = target;

    View view;
    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", TextView.class);
    // Throws if the layout lacks the view; the description string names the field and method in
    // that error message.
    view = Utils.findRequiredView(source, R.id.button_accept, "field 'buttonAccept' and method 'onButtonAcceptClick'");
    target.buttonAccept = view;
    view2131296371 = view;
    // The debouncing listener drops a click that arrives while a previous one is still being
    // handled, so a quick double tap does not accept twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonAcceptClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_skip, "field 'buttonSkip' and method 'onButtonSkipClick'");
    target.buttonSkip = view;
    view2131296372 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonSkipClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PhoneNumberSuggestionDialog target = this.target;
    // A second unbind fails here, before any field is nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
    target.buttonAccept = null;
    target.buttonSkip = null;

    view2131296371.setOnClickListener(null);
    view2131296371 = null;
    view2131296372.setOnClickListener(null);
    view2131296372 = null;
  }
}
