/*
 * Connects the activity's annotated fields to the views in its layout and routes clicks on five of
 * them to the activity's handler methods. The constructor looks each view up by id, fails with a
 * message naming the field if it is absent or of the wrong type, stores it in the target's field,
 * and keeps the clickable ones so unbind can detach their listeners. unbind nulls all fields and
 * listeners and works once; a second call throws.
 */
package de.norsavex.sl.activities.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;

public class SettingsChatPasswortActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; that null is how a repeated unbind is detected.
   */
  private SettingsChatPasswortActivity target;

  /**
   * These five views are kept only so unbind can remove their click listeners.
   */
  private View pwButtonView;
  private View encryptionPwButtonView;
  private View encryptionPwRecoveryButtonView;
  private View blockButtonView;
  private View actionbarBackView;

  @UiThread
  public SettingsChatPasswortActivity_ViewBinding(SettingsChatPasswortActivity target) {
    // Searches from the window's decor view, so any id in the activity's content is found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsChatPasswortActivity_ViewBinding(final SettingsChatPasswortActivity target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.acc_pw_layout, "field 'pwButton' and method 'onPwClick'");
    target.pwButton = Utils.castView(view, R.id.acc_pw_layout, "field 'pwButton'", RelativeLayout.class);
    pwButtonView = view;
    // DebouncingOnClickListener ignores a click that arrives too soon after another, so a double
    // tap does not open two dialogs or start two activities.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPwClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.acc_encryption_pw_layout, "field 'encryptionPwButton' and method 'onEncryptionPWChangeClick'");
    target.encryptionPwButton = Utils.castView(view, R.id.acc_encryption_pw_layout, "field 'encryptionPwButton'", RelativeLayout.class);
    encryptionPwButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEncryptionPWChangeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.acc_encryption_pw_recovery_layout, "field 'encryptionPwRecoveryButton' and method 'onEncryptionPWRecoveryClick'");
    target.encryptionPwRecoveryButton = Utils.castView(view, R.id.acc_encryption_pw_recovery_layout, "field 'encryptionPwRecoveryButton'", RelativeLayout.class);
    encryptionPwRecoveryButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEncryptionPWRecoveryClick();
      }
    });
    // Views without a click handler are found and cast in one step and are not kept for unbind.
    target.encryptionPwText = Utils.findRequiredViewAsType(source, R.id.acc_encryption_pw_text, "field 'encryptionPwText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.acc_block_layout, "field 'blockButton' and method 'onBlockClick'");
    target.blockButton = Utils.castView(view, R.id.acc_block_layout, "field 'blockButton'", RelativeLayout.class);
    blockButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBlockClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.actionbar_back, "field 'actionbarBack' and method 'onBackClick'");
    target.actionbarBack = Utils.castView(view, R.id.actionbar_back, "field 'actionbarBack'", ImageView.class);
    actionbarBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
    target.actionbarText = Utils.findRequiredViewAsType(source, R.id.actionbar_text_right, "field 'actionbarText'", TextView.class);
    target.settingTop = Utils.findRequiredView(source, R.id.settings_top, "field 'settingTop'");
    target.recoveryView = Utils.findRequiredViewAsType(source, R.id.recoveryAll, "field 'recoveryView'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsChatPasswortActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pwButton = null;
    target.encryptionPwButton = null;
    target.encryptionPwRecoveryButton = null;
    target.encryptionPwText = null;
    target.blockButton = null;
    target.actionbarBack = null;
    target.actionbarText = null;
    target.settingTop = null;
    target.recoveryView = null;

    // Removing the listeners drops their references to the activity, so the views no longer keep
    // it reachable.
    pwButtonView.setOnClickListener(null);
    pwButtonView = null;
    encryptionPwButtonView.setOnClickListener(null);
    encryptionPwButtonView = null;
    encryptionPwRecoveryButtonView.setOnClickListener(null);
    encryptionPwRecoveryButtonView = null;
    blockButtonView.setOnClickListener(null);
    blockButtonView = null;
    actionbarBackView.setOnClickListener(null);
    actionbarBackView = null;
  }
}
