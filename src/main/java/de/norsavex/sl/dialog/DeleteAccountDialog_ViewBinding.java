/*
 * Binds the password field and both buttons of DeleteAccountDialog to the views under a root view.
 * Clicks on the buttons are routed to onYesClick and onNoClick through ButterKnife's
 * DebouncingOnClickListener, which filters out rapid repeated clicks. The one-argument constructor
 * takes the dialog window's decor view as the root, so the content view must already be set.
 * unbind clears the dialog's fields and the click listeners, and works only once.
 */
package de.norsavex.sl.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;

public class DeleteAccountDialog_ViewBinding implements Unbinder {
  private DeleteAccountDialog target;

  /**
   * Holds the confirm button view so unbind can remove its click listener.
   */
  private View view2131296466;

  /**
   * Holds the cancel button view for the same purpose.
   */
  private View view2131296464;

  @UiThread
  public DeleteAccountDialog_ViewBinding(DeleteAccountDialog target) {
    // The whole window's decor view is searched, so any id in the dialog's layout can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DeleteAccountDialog_ViewBinding(final DeleteAccountDialog target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing or the view is not an EditText. The message names the field.
    target.pwEt = Utils.findRequiredViewAsType(source, R.id.delete_account_et, "field 'pwEt'", EditText.class);
    // One lookup serves both the field and the click method, and the view is kept for unbind.
    view = Utils.findRequiredView(source, R.id.delete_account_ok, "field 'buttonYes' and method 'onYesClick'");
    target.buttonYes = Utils.castView(view, R.id.delete_account_ok, "field 'buttonYes'", Button.class);
    view2131296466 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onYesClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_account_cancel, "field 'buttonNo' and method 'onNoClick'");
    target.buttonNo = Utils.castView(view, R.id.delete_account_cancel, "field 'buttonNo'", Button.class);
    view2131296464 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNoClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DeleteAccountDialog target = this.target;
    // Calling unbind a second time throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pwEt = null;
    target.buttonYes = null;
    target.buttonNo = null;

    // Removing the listener stops the button from keeping a reference to the dialog through the
    // anonymous class.
    view2131296466.setOnClickListener(null);
    view2131296466 = null;
    view2131296464.setOnClickListener(null);
    view2131296464 = null;
  }
}
