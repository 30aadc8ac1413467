/*
 * Binds the chat screen's views into a ChatMessagesActivity. It also connects three click handlers
 * and a text watcher that report back to that activity. Binding happens in full inside the
 * two-argument constructor; the one-argument constructor only supplies the window's decor view as
 * the root. A text watcher on the message input calls onMessageInputTextChanged after each edit.
 * unbind must be called at most once. It clears every field it set on the activity, removes the
 * listeners and the watcher, and drops its own references.
 */
package de.norsavex.sl.activities.chats;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;

public class ChatMessagesActivity_ViewBinding implements Unbinder {
  private ChatMessagesActivity target;

  private View view7f0800d3;

  /**
   * Keeps the send button's view so its listener can be removed in unbind, after
   * target.message_send_button has been cleared.
   */
  private View view7f0800d6;

  private View view7f0800d5;

  /**
   * Kept because removeTextChangedListener needs the same watcher instance that was added. A new
   * TextWatcher would remove nothing.
   */
  private TextWatcher view7f0800d5TextWatcher;

  private View view7f0800d7;

  @UiThread
  public ChatMessagesActivity_ViewBinding(ChatMessagesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChatMessagesActivity_ViewBinding(final ChatMessagesActivity target, View source) {
    this.target = target;

    View view;
    target.actionbar = Utils.findRequiredView(source, R.id.activity_chatmessages_actionbar, "field 'actionbar'");
    view = Utils.findRequiredView(source, R.id.actionbar_back, "field 'actionbar_back_button' and method 'onActionbarBackClick'");
    target.actionbar_back_button = view;
    view7f0800d3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onActionbarBackClick();
      }
    });
    target.actionbar_text = Utils.findRequiredViewAsType(source, R.id.actionbar_text_right, "field 'actionbar_text'", TextView.class);
    // Bound as a plain View with no type check, unlike the fields that go through
    // findRequiredViewAsType.
    target.actionbar_loading = Utils.findRequiredView(source, R.id.actionbar_text_right_progressbar, "field 'actionbar_loading'");
    target.message_list = Utils.findRequiredViewAsType(source, R.id.activity_chatmessages_messages_list, "field 'message_list'", RecyclerView.class);
    target.message_input_view = Utils.findRequiredView(source, R.id.activity_chatmessages_message_input, "field 'message_input_view'");
    view = Utils.findRequiredView(source, R.id.activity_chatmessages_message_input_send_button, "field 'message_send_button' and method 'onSendMessageClick'");
    target.message_send_button = Utils.castView(view, R.id.activity_chatmessages_message_input_send_button, "field 'message_send_button'", TextView.class);
    view7f0800d6 = view;
    // Debounced, so a fast double tap on send calls onSendMessageClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendMessageClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_chatmessages_message_input_et, "field 'message_input_et' and method 'onMessageInputTextChanged'");
    target.message_input_et = Utils.castView(view, R.id.activity_chatmessages_message_input_et, "field 'message_input_et'", EditText.class);
    view7f0800d5 = view;
    // Of the three callbacks, only afterTextChanged forwards anything. The other two stay empty,
    // so the activity sees each edit once, after it has been applied.
    view7f0800d5TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
        // castParam passes the Editable on as a CharSequence. The activity therefore gets the
        // whole current text, not the changed range.
        target.onMessageInputTextChanged(Utils.castParam(p0, "afterTextChanged", 0, "onMessageInputTextChanged", 0, CharSequence.class));
      }
    };
    ((TextView) view).addTextChangedListener(view7f0800d5TextWatcher);
    target.hintView = Utils.findRequiredViewAsType(source, R.id.activity_chatmessages_no_messages_hint, "field 'hintView'", TextView.class);
    target.actionbar_profile_picture = Utils.findRequiredViewAsType(source, R.id.actionbar_image, "field 'actionbar_profile_picture'", ImageView.class);
    target.actionbar_profile_picture_circle = Utils.findRequiredViewAsType(source, R.id.actionbar_image_circle, "field 'actionbar_profile_picture_circle'", ImageView.class);
    target.actionbar_offline_progressbar = Utils.findRequiredViewAsType(source, R.id.actionbar_offline_progressbar, "field 'actionbar_offline_progressbar'", ProgressBar.class);
    target.waitForAuthProgressBar = Utils.findRequiredViewAsType(source, R.id.activity_chatmessages_progressbar, "field 'waitForAuthProgressBar'", ProgressBar.class);
    // Same pattern as the send button: one lookup gives the typed field, and the view is stored
    // for unbinding before the click handler is attached.
    view = Utils.findRequiredView(source, R.id.activity_chatmessages_message_input_icon, "field 'message_input_icon' and method 'onLautsprecherClick'");
    target.message_input_icon = Utils.castView(view, R.id.activity_chatmessages_message_input_icon, "field 'message_input_icon'", ImageView.class);
    view7f0800d7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLautsprecherClick();
      }
    });
    target.message_input_icon_progressbar = Utils.findRequiredView(source, R.id.activity_chatmessages_message_input_icon_progressbar, "field 'message_input_icon_progressbar'");
    target.typingTextView = Utils.findRequiredViewAsType(source, R.id.actionbar_text_right_bottom, "field 'typingTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatMessagesActivity target = this.target;
    // Clearing target first means a second call fails here. Otherwise it would reach the view
    // fields that the first call already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionbar = null;
    target.actionbar_back_button = null;
    target.actionbar_text = null;
    target.actionbar_loading = null;
    target.message_list = null;
    target.message_input_view = null;
    target.message_send_button = null;
    target.message_input_et = null;
    target.hintView = null;
    target.actionbar_profile_picture = null;
    target.actionbar_profile_picture_circle = null;
    target.actionbar_offline_progressbar = null;
    target.waitForAuthProgressBar = null;
    target.message_input_icon = null;
    target.message_input_icon_progressbar = null;
    target.typingTextView = null;

    view7f0800d3.setOnClickListener(null);
    view7f0800d3 = null;
    view7f0800d6.setOnClickListener(null);
    view7f0800d6 = null;
    ((TextView) view7f0800d5).removeTextChangedListener(view7f0800d5TextWatcher);
    view7f0800d5TextWatcher = null;
    view7f0800d5 = null;
    view7f0800d7.setOnClickListener(null);
    view7f0800d7 = null;
  }
}
