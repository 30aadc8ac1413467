/*
 * Connects EnterPasswordDialog's title, message, the two password inputs with the repeat layout,
 * and the submit button to views found under a root view. Only the submit button gets a click
 * listener, and it calls onButtonOkClick with repeated rapid clicks filtered out. The one-argument
 * constructor searches the dialog window's decor view, so setContentView must run first. unbind
 * nulls every bound field, removes the button's listener, and throws if it is called again.
 */
package de.norsavex.sl.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;

public class EnterPasswordDialog_ViewBinding implements Unbinder {
  private EnterPasswordDialog target;

  /**
   * The submit button view is kept here so unbind can detach its click listener.
   */
  private View view2131296475;

  @UiThread
  public EnterPasswordDialog_ViewBinding(EnterPasswordDialog target) {
    // Uses the decor view as the search root, which covers the whole layout set on the dialog.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EnterPasswordDialog_ViewBinding(final EnterPasswordDialog target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws with the field's name if the id is absent or the view has a
    // different type.
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.dialog_password_title, "field 'txtTitle'", TextView.class);
    target.txtMessage = Utils.findRequiredViewAsType(source, R.id.dialog_password_message, "field 'txtMessage'", TextView.class);
    target.inputPassword = Utils.findRequiredViewAsType(source, R.id.dialog_password_et, "field 'inputPassword'", EditText.class);
    // The repeat layout is bound even when hidden, because visibility does not affect the lookup.
    target.inputPasswordRepeatLayout = Utils.findRequiredViewAsType(source, R.id.dialog_password_et_repeat_layout, "field 'inputPasswordRepeatLayout'", TextInputLayout.class);
    target.inputPasswordRepeat = Utils.findRequiredViewAsType(source, R.id.dialog_password_et_repeat, "field 'inputPasswordRepeat'", EditText.class);
    // A single lookup provides both the buttonOk field and the view that receives the click
    // handler.
    view = Utils.findRequiredView(source, R.id.dialog_password_button_ok, "field 'buttonOk' and method 'onButtonOkClick'");
    target.buttonOk = Utils.castView(view, R.id.dialog_password_button_ok, "field 'buttonOk'", Button.class);
    view2131296475 = view;
    // Routes clicks to onButtonOkClick, which validates the input before notifying the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonOkClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EnterPasswordDialog target = this.target;
    // Guards against a double unbind, since the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields means later use of these views on the dialog fails rather than touching
    // detached views.
    target.txtTitle = null;
    target.txtMessage = null;
    target.inputPassword = null;
    target.inputPasswordRepeatLayout = null;
    target.inputPasswordRepeat = null;
    target.buttonOk = null;

    // Detaching the listener drops the reference from the button back to the dialog.
    view2131296475.setOnClickListener(null);
    view2131296475 = null;
  }
}
