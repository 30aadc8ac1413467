/*
 * Binds PasswordRecoveryDialog's title and message views and its five buttons to views under a
 * root view. Each of the four timespan buttons and the cancel button gets a click listener that
 * filters out rapid repeated clicks. Each listener calls the matching click method on the dialog.
 * The one-argument constructor uses the dialog window's decor view, so the dialog's content must
 * already be set. unbind clears all seven fields and all five listeners, and throws if called a
 * second time.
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

public class PasswordRecoveryDialog_ViewBinding implements Unbinder {
  private PasswordRecoveryDialog target;

  /**
   * Kept for unbind: the view wired to onTimespanInstantButtonClick.
   */
  private View view2131296479;

  /**
   * Kept for unbind: the view wired to onTimespan5minButtonClick.
   */
  private View view2131296478;

  /**
   * Kept for unbind: the view wired to onTimespan15minButtonClick.
   */
  private View view2131296476;

  /**
   * Kept for unbind: the view wired to onTimespan1hButtonClick.
   */
  private View view2131296477;

  /**
   * Kept for unbind: the view wired to onCancelButtonClick.
   */
  private View view2131296473;

  @UiThread
  public PasswordRecoveryDialog_ViewBinding(PasswordRecoveryDialog target) {
    // The decor view covers the full layout set on the dialog, so every id below can be found
    // there.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PasswordRecoveryDialog_ViewBinding(final PasswordRecoveryDialog target, View source) {
    this.target = target;

    View view;
    // Required lookups throw with the field name when the id is missing or the view has another
    // type.
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.dialog_password_title, "field 'txtTitle'", TextView.class);
    target.txtMessage = Utils.findRequiredViewAsType(source, R.id.dialog_password_message, "field 'txtMessage'", TextView.class);
    // One lookup yields the view for both the field and its click handler, and the view is stored
    // for unbind.
    view = Utils.findRequiredView(source, R.id.dialog_password_button_timespan_instant, "field 'buttonTimespanInstant' and method 'onTimespanInstantButtonClick'");
    target.buttonTimespanInstant = Utils.castView(view, R.id.dialog_password_button_timespan_instant, "field 'buttonTimespanInstant'", Button.class);
    view2131296479 = view;
    // The Instant button's clicks reach the dialog, which notifies its listener if set and then
    // dismisses.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTimespanInstantButtonClick();
      }
    });
    // The 5min button follows the same pattern: find it, cast it, store it, then attach a
    // debounced handler.
    view = Utils.findRequiredView(source, R.id.dialog_password_button_timespan_5min, "field 'buttonTimespan5min' and method 'onTimespan5minButtonClick'");
    target.buttonTimespan5min = Utils.castView(view, R.id.dialog_password_button_timespan_5min, "field 'buttonTimespan5min'", Button.class);
    view2131296478 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTimespan5minButtonClick();
      }
    });
    // The 15min button is bound the same way, and its view is stored in view2131296476.
    view = Utils.findRequiredView(source, R.id.dialog_password_button_timespan_15min, "field 'buttonTimespan15min' and method 'onTimespan15minButtonClick'");
    target.buttonTimespan15min = Utils.castView(view, R.id.dialog_password_button_timespan_15min, "field 'buttonTimespan15min'", Button.class);
    view2131296476 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTimespan15minButtonClick();
      }
    });
    // The 1h button is bound the same way, and its view is stored in view2131296477.
    view = Utils.findRequiredView(source, R.id.dialog_password_button_timespan_1h, "field 'buttonTimespan1h' and method 'onTimespan1hButtonClick'");
    target.buttonTimespan1h = Utils.castView(view, R.id.dialog_password_button_timespan_1h, "field 'buttonTimespan1h'", Button.class);
    view2131296477 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTimespan1hButtonClick();
      }
    });
    // The cancel button's handler calls onCancelButtonClick, which cancels the dialog instead of
    // notifying a listener.
    view = Utils.findRequiredView(source, R.id.dialog_password_button_cancel, "field 'buttonCancel' and method 'onCancelButtonClick'");
    target.buttonCancel = Utils.castView(view, R.id.dialog_password_button_cancel, "field 'buttonCancel'", Button.class);
    view2131296473 = view;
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
    PasswordRecoveryDialog target = this.target;
    // Prevents a second unbind, because target is set to null just below on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All seven bound fields on the dialog are nulled so the views are no longer referenced from
    // it.
    target.txtTitle = null;
    target.txtMessage = null;
    target.buttonTimespanInstant = null;
    target.buttonTimespan5min = null;
    target.buttonTimespan15min = null;
    target.buttonTimespan1h = null;
    target.buttonCancel = null;

    // Each stored view has its listener removed before the reference is dropped, so no handler
    // keeps the dialog alive.
    view2131296479.setOnClickListener(null);
    view2131296479 = null;
    view2131296478.setOnClickListener(null);
    view2131296478 = null;
    view2131296476.setOnClickListener(null);
    view2131296476 = null;
    view2131296477.setOnClickListener(null);
    view2131296477 = null;
    view2131296473.setOnClickListener(null);
    view2131296473 = null;
  }
}
