/*
 * Connects ChatsActivity's annotated fields to views in its layout and attaches debounced click
 * handlers to the settings and contacts actionbar items. The one-argument constructor searches the
 * window's decor view. Each findRequired call throws if the view is missing or has the wrong type.
 * unbind clears the fields and both listeners and may run only once.
 */
package de.norsavex.sl.activities.chats;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;

public class ChatsActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value means the bindings are already cleared.
   */
  private ChatsActivity target;

  /**
   * These two views are kept only so that unbind can remove the click listeners set on them.
   */
  private View settingsClickView;
  private View contactsClickView;

  @UiThread
  public ChatsActivity_ViewBinding(ChatsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChatsActivity_ViewBinding(final ChatsActivity target, View source) {
    this.target = target;

    View view;
    target.chatsLoadingIndicator = Utils.findRequiredViewAsType(source, R.id.activity_chats_progress, "field 'chatsLoadingIndicator'", ProgressBar.class);
    target.chatsRecyclerView = Utils.findRequiredViewAsType(source, R.id.activity_chats_chat_recyclerview, "field 'chatsRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.actionbar_settings, "field 'actionbarSettings' and method 'onSettingsClick'");
    target.actionbarSettings = view;
    settingsClickView = view;
    // DebouncingOnClickListener drops clicks that arrive before the previous click has finished
    // dispatching, so a quick double tap starts settings once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.actionbar_contacts, "field 'actionbarContacts' and method 'onContactsClick'");
    target.actionbarContacts = view;
    contactsClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContactsClick();
      }
    });
    target.actionbarText = Utils.findRequiredViewAsType(source, R.id.actionbar_text_left, "field 'actionbarText'", TextView.class);
    target.no_last_chats_hint = Utils.findRequiredViewAsType(source, R.id.activity_chats_no_last_chats_hint, "field 'no_last_chats_hint'", TextView.class);
    target.actionbarBackground = Utils.findRequiredViewAsType(source, R.id.actionbar_background, "field 'actionbarBackground'", RelativeLayout.class);
    target.actionbarImage = Utils.findRequiredViewAsType(source, R.id.actionbar_image, "field 'actionbarImage'", ImageView.class);
    target.actionbarOfflineProgressbar = Utils.findRequiredViewAsType(source, R.id.actionbar_offline_progressbar, "field 'actionbarOfflineProgressbar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatsActivity target = this.target;
    // A second unbind throws IllegalStateException instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.chatsLoadingIndicator = null;
    target.chatsRecyclerView = null;
    target.actionbarSettings = null;
    target.actionbarContacts = null;
    target.actionbarText = null;
    target.no_last_chats_hint = null;
    target.actionbarBackground = null;
    target.actionbarImage = null;
    target.actionbarOfflineProgressbar = null;

    settingsClickView.setOnClickListener(null);
    settingsClickView = null;
    contactsClickView.setOnClickListener(null);
    contactsClickView = null;
  }
}
