/*
 * Connects SettingsAccountActivity's annotated fields to its layout and routes clicks to
 * onLogoutClick, onDeleteClick and onBackClick. Each clickable view is kept in its own field, so
 * unbind() can later remove its listener and clear the activity's references, once only.
 */
package de.norsavex.sl.activities.settings.account;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;

public class SettingsAccountActivity_ViewBinding implements Unbinder {
  private SettingsAccountActivity target;

  private View logoutLayoutView;
  private View deleteLayoutView;
  private View actionbarBackView;

  @UiThread
  public SettingsAccountActivity_ViewBinding(SettingsAccountActivity target) {
    // Searches the window's decor view, so the content view must be set before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsAccountActivity_ViewBinding(final SettingsAccountActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws when its view is absent, naming the field and method that depend
    // on it.
    view = Utils.findRequiredView(source, R.id.acc_logout_layout, "field 'logoutButton' and method 'onLogoutClick'");
    target.logoutButton = Utils.castView(view, R.id.acc_logout_layout, "field 'logoutButton'", RelativeLayout.class);
    logoutLayoutView = view;
    // The debouncing listener ignores rapid repeat taps, so a quick double tap opens only one
    // confirmation dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLogoutClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.acc_delete_layout, "field 'deleteButton' and method 'onDeleteClick'");
    target.deleteButton = Utils.castView(view, R.id.acc_delete_layout, "field 'deleteButton'", RelativeLayout.class);
    deleteLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteClick();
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
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsAccountActivity target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logoutButton = null;
    target.deleteButton = null;
    target.actionbarBack = null;
    target.actionbarText = null;

    // Removes each of the three click listeners before dropping the stored view, so no view still
    // points at the activity.
    logoutLayoutView.setOnClickListener(null);
    logoutLayoutView = null;
    deleteLayoutView.setOnClickListener(null);
    deleteLayoutView = null;
    actionbarBackView.setOnClickListener(null);
    actionbarBackView = null;
  }
}
