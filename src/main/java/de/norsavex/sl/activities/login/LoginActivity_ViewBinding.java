/*
 * Links LoginActivity's annotated fields to views in a given root and wires the OK and Facebook
 * buttons to the activity's click methods. The single-argument constructor uses the window's decor
 * view as the root. unbind reverses the setup by clearing fields and listeners, and it may run
 * only once.
 */
package de.norsavex.sl.activities.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rilixtech.CountryCodePicker;

import de.norsavex.sl.R;
import de.norsavex.sl.views.ProgressButton;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * Keeps the two clickable views so that unbind can detach their listeners after the activity's
   * fields have been nulled.
   */
  private View view2131296567;

  private View view2131296562;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // Lookup fails if the view is absent or of the wrong type; the description string names the
    // field and method in that error.
    view = Utils.findRequiredView(source, R.id.login_ok_button, "field 'okButton' and method 'onOkClick'");
    target.okButton = Utils.castView(view, R.id.login_ok_button, "field 'okButton'", ProgressButton.class);
    view2131296567 = view;
    // A debouncing listener ignores rapid repeated taps, so one tap triggers a single onOkClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOkClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_facebook_button, "field 'facebookButton' and method 'onFacebookClick'");
    target.facebookButton = Utils.castView(view, R.id.login_facebook_button, "field 'facebookButton'", ProgressButton.class);
    view2131296562 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFacebookClick();
      }
    });
    target.telefonEtCCP = Utils.findRequiredViewAsType(source, R.id.login_telefonnummer_ccp, "field 'telefonEtCCP'", CountryCodePicker.class);
    target.telefonEt = Utils.findRequiredViewAsType(source, R.id.login_telefonnummer, "field 'telefonEt'", AppCompatEditText.class);
    target.environmentSwitchLayout = Utils.findRequiredView(source, R.id.environment_switch_layout, "field 'environmentSwitchLayout'");
    target.environmentSwitch = Utils.findRequiredViewAsType(source, R.id.environment_switch, "field 'environmentSwitch'", Switch.class);
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.login_root, "field 'rootLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind throws, because target was set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.okButton = null;
    target.facebookButton = null;
    target.telefonEtCCP = null;
    target.telefonEt = null;
    target.environmentSwitchLayout = null;
    target.environmentSwitch = null;
    target.rootLayout = null;

    // Detaching the listeners drops their reference to the activity, so the views no longer keep
    // it alive.
    view2131296567.setOnClickListener(null);
    view2131296567 = null;
    view2131296562.setOnClickListener(null);
    view2131296562 = null;
  }
}
