/*
 * Binds WrongPasswordDialog's title and message text views and its three buttons from the layout,
 * and routes each button's clicks to the matching handler on the dialog. The constructor does
 * every lookup at once, so a missing or wrongly typed view throws immediately. Afterwards, unbind
 * clears the five dialog fields and detaches the three click listeners, and it may run only once.
 */
package de.norsavex.sl.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;

public class WrongPasswordDialog_ViewBinding implements Unbinder {
  private WrongPasswordDialog target;

  /**
   * The three view fields keep the try-again, forgot-password and cancel buttons so that unbind
   * can detach their listeners after the target's fields are nulled.
   */
  private View view2131296480;

  private View view2131296474;

  private View view2131296473;

  @UiThread
  public WrongPasswordDialog_ViewBinding(WrongPasswordDialog target) {
    // The decor view is the search root, so the dialog must call setContentView before binding, as
    // the WrongPasswordDialog constructor does.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WrongPasswordDialog_ViewBinding(final WrongPasswordDialog target, View source) {
    this.target = target;

    View view;
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.dialog_password_title, "field 'txtTitle'", TextView.class);
    target.txtMessage = Utils.findRequiredViewAsType(source, R.id.dialog_password_message, "field 'txtMessage'", TextView.class);
    // Throws if the layout lacks the view; the description string names the field and handler in
    // that error.
    view = Utils.findRequiredView(source, R.id.dialog_password_button_try_again, "field 'buttonTryAgain' and method 'onTryAgainButtonClick'");
    target.buttonTryAgain = Utils.castView(view, R.id.dialog_password_button_try_again, "field 'buttonTryAgain'", Button.class);
    view2131296480 = view;
    // Debounced, so a click that arrives while a previous one is still being handled is dropped
    // and the listener is not notified twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTryAgainButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_password_button_forgot_password, "field 'buttonForgotPassword' and method 'onForgotPasswordButtonClick'");
    target.buttonForgotPassword = Utils.castView(view, R.id.dialog_password_button_forgot_password, "field 'buttonForgotPassword'", Button.class);
    view2131296474 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onForgotPasswordButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.dialog_password_button_cancel, "field 'buttonCancel' and method 'onCancelButtonClick'");
    target.buttonCancel = Utils.castView(view, R.id.dialog_password_button_cancel, "field 'buttonCancel'", Button.class);
    view2131296473 = view;
    // Calls the cancel handler, which cancels the dialog instead of notifying the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WrongPasswordDialog target = this.target;
    // A second unbind throws here, before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtTitle = null;
    target.txtMessage = null;
    target.buttonTryAgain = null;
    target.buttonForgotPassword = null;
    target.buttonCancel = null;

    // Removing the listeners stops a later click from calling into a dialog whose view fields are
    // already null.
    view2131296480.setOnClickListener(null);
    view2131296480 = null;
    view2131296474.setOnClickListener(null);
    view2131296474 = null;
    view2131296473.setOnClickListener(null);
    view2131296473 = null;
  }
}
