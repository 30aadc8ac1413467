/*
 * Binds the phone screen's views by resource id into the activity's fields and routes clicks on
 * the register and back views to onOkClick and onBackClick through debouncing listeners. unbind
 * reverses this by clearing the fields and listeners, and a second call fails.
 */
package de.norsavex.sl.activities.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;

public class EnterPhoneActivity_ViewBinding implements Unbinder {
  private EnterPhoneActivity target;

  private View registrierenView;
  private View backButtonView;

  @UiThread
  public EnterPhoneActivity_ViewBinding(EnterPhoneActivity target) {
    // Uses the window's decor view as the root in which every id is looked up.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EnterPhoneActivity_ViewBinding(final EnterPhoneActivity target, View source) {
    this.target = target;

    View view;
    target.phoneEt = Utils.findRequiredViewAsType(source, R.id.phone_edt, "field 'phoneEt'", EditText.class);
    // One lookup serves both the field and the click binding; the view is kept so unbind can
    // detach its listener.
    view = Utils.findRequiredView(source, R.id.enter_phone_registrieren, "field 'registrieren' and method 'onOkClick'");
    target.registrieren = Utils.castView(view, R.id.enter_phone_registrieren, "field 'registrieren'", Button.class);
    registrierenView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap does
    // not submit the number twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.actionbar_back, "field 'backButton' and method 'onBackClick'");
    target.backButton = Utils.castView(view, R.id.actionbar_back, "field 'backButton'", ImageView.class);
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.login_root, "field 'rootLayout'", RelativeLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    EnterPhoneActivity target = this.target;
    // Clearing target first means a repeated unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.phoneEt = null;
    target.registrieren = null;
    target.backButton = null;
    target.rootLayout = null;

    // Detaching the listeners stops the views from calling back into the activity after unbinding.
    registrierenView.setOnClickListener(null);
    registrierenView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
