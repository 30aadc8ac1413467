/*
 * Wires the notification reply screen's views into a NotificationReplyActivity. The constructor
 * looks up four required views in the given root and stores them in the activity's fields. It also
 * attaches debounced click listeners that call onSendButtonClick and finishActivity. unbind
 * reverses all of this by clearing the fields and detaching both listeners, and it may run only
 * once per binding object.
 */
package de.norsavex.sl.activities.chats;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;

public class NotificationReplyActivity_ViewBinding implements Unbinder {
	private NotificationReplyActivity target;

	private View view2131296592;

	private View view2131296656;

	@UiThread
	public NotificationReplyActivity_ViewBinding(NotificationReplyActivity target) {
		// The one-argument form uses the window's decor view as the root, so the lookups below
		// only find the views once the activity's layout has been set.
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public NotificationReplyActivity_ViewBinding(final NotificationReplyActivity target, View source) {
		this.target = target;

		View view;
		target.profileImage = Utils.findRequiredViewAsType(source, R.id.notification_reply_image, "field 'profileImage'", ImageView.class);
		target.userName = Utils.findRequiredViewAsType(source, R.id.notification_reply_text, "field 'userName'", TextView.class);
		target.messageInput = Utils.findRequiredViewAsType(source, R.id.notification_reply_input, "field 'messageInput'", EditText.class);
		// The send button is looked up once as a plain View, so the same reference serves both the
		// typed field and the click listener. If the id is missing, the description string ends up
		// in the thrown error.
		view = Utils.findRequiredView(source, R.id.notification_reply_send_button, "field 'sendButton' and method 'onSendButtonClick'");
		target.sendButton = Utils.castView(view, R.id.notification_reply_send_button, "field 'sendButton'", TextView.class);
		// Kept so that unbind can remove this listener later.
		view2131296592 = view;
		// The debouncing listener ignores a second tap that arrives while the first click is still
		// being handled, so a quick double tap does not send twice.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onSendButtonClick();
			}
		});
		// A tap on the close button closes the activity.
		view = Utils.findRequiredView(source, R.id.notification_reply_close_button, "method 'finishActivity'");
		view2131296656 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.finishActivity();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		NotificationReplyActivity target = this.target;
		// target is cleared on the first call, so a second unbind throws instead of running again.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.profileImage = null;
		target.userName = null;
		target.messageInput = null;
		target.sendButton = null;

		// The listeners are removed from the retained views so that they stop referring to the
		// activity.
		view2131296592.setOnClickListener(null);
		view2131296592 = null;
		view2131296656.setOnClickListener(null);
		view2131296656 = null;
	}
}
