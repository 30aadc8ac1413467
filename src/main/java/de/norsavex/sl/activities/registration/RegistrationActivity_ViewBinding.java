/*
 * Connects RegistrationActivity's annotated fields and click handlers to views found under a root
 * view. The constructor looks up each id, casts the view to the field's type and assigns it. On
 * the OK and back views it also attaches a debouncing listener that calls onOkClick or
 * onBackClick. Those two views are kept so that unbind can remove their listeners after clearing
 * every field on the activity.
 */
package de.norsavex.sl.activities.registration;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;
import de.norsavex.sl.views.ProgressButton;

public class RegistrationActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the binding as already cleared.
   */
  private RegistrationActivity target;

  private View okButtonView;
  private View backButtonView;

  @UiThread
  public RegistrationActivity_ViewBinding(RegistrationActivity target) {
    // Uses the window's decor view as the root, so the layout must already be set; onCreate calls
    // setContentView before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RegistrationActivity_ViewBinding(final RegistrationActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with this description when the id is not in the layout, so a renamed
    // id fails at bind time.
    view = Utils.findRequiredView(source, R.id.register_ok, "field 'okButton' and method 'onOkClick'");
    target.okButton = Utils.castView(view, R.id.register_ok, "field 'okButton'", ProgressButton.class);
    okButtonView = view;
    // The debouncing listener ignores further clicks until the main thread's next pass, so a fast
    // double tap sends one registration request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onOkClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.actionbar_back, "field 'backButton' and method 'onBackClick'");
    target.backButton = Utils.castView(view, R.id.actionbar_back, "field 'backButton'", ImageView.class);
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onBackClick();
      }
    });
    target.emailEt = Utils.findRequiredViewAsType(source, R.id.register_email, "field 'emailEt'", EditText.class);
    target.phoneEt = Utils.findRequiredViewAsType(source, R.id.register_telefon, "field 'phoneEt'", EditText.class);
    target.usernameEt = Utils.findRequiredViewAsType(source, R.id.register_username, "field 'usernameEt'", EditText.class);
    target.emailLayout = Utils.findRequiredViewAsType(source, R.id.register_email_layout, "field 'emailLayout'", LinearLayout.class);
    target.phoneLayout = Utils.findRequiredViewAsType(source, R.id.register_telefon_layout, "field 'phoneLayout'", LinearLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    RegistrationActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.okButton = null;
    target.backButton = null;
    target.emailEt = null;
    target.phoneEt = null;
    target.usernameEt = null;
    target.emailLayout = null;
    target.phoneLayout = null;

    // The anonymous listeners reference target; removing them lets the views stop holding the
    // activity.
    okButtonView.setOnClickListener(null);
    okButtonView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
