/*
 * Binds SendMessageDialog's message text and its yes and no buttons from the layout, and forwards
 * button clicks to onYesClick and onNoClick. All binding happens in the constructor. Afterwards,
 * unbind clears the dialog's fields and detaches both click listeners, and it may run only once.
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

public class SendMessageDialog_ViewBinding implements Unbinder {
  private SendMessageDialog target;

  /**
   * Keeps the yes button view so that unbind can remove its click listener later.
   */
  private View view2131296685;

  private View view2131296683;

  @UiThread
  public SendMessageDialog_ViewBinding(SendMessageDialog target) {
    // Looks the views up under the window decor view, which holds them only after setContentView
    // has run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SendMessageDialog_ViewBinding(final SendMessageDialog target, View source) {
    this.target = target;

    View view;
    target.text = Utils.findRequiredViewAsType(source, R.id.send_message_dialog_text, "field 'text'", TextView.class);
    view = Utils.findRequiredView(source, R.id.send_message_dialog_yes, "field 'buttonYes' and method 'onYesClick'");
    // castView checks that the found view is a Button and throws an error naming the field if it
    // is not.
    target.buttonYes = Utils.castView(view, R.id.send_message_dialog_yes, "field 'buttonYes'", Button.class);
    view2131296685 = view;
    // Debounced, so a click that arrives while a previous one is still being handled is dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onYesClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.send_message_dialog_no, "field 'buttonNo' and method 'onNoClick'");
    target.buttonNo = Utils.castView(view, R.id.send_message_dialog_no, "field 'buttonNo'", Button.class);
    view2131296683 = view;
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
    SendMessageDialog target = this.target;
    // Guards against a second unbind; target is nulled first, so the next call trips this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.text = null;
    target.buttonYes = null;
    target.buttonNo = null;

    view2131296685.setOnClickListener(null);
    view2131296685 = null;
    view2131296683.setOnClickListener(null);
    view2131296683 = null;
  }
}
