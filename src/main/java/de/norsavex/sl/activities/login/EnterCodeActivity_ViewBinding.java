/*
 * Connects EnterCodeActivity's code field, check button, resend link and back arrow to the views
 * found in the given root. It routes their clicks through debounced listeners to onOkClick,
 * onResendCodeButtonClick and onBackClick. unbind clears the four fields and removes the three
 * listeners, and it throws if called a second time.
 */
package de.norsavex.sl.activities.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;

public class EnterCodeActivity_ViewBinding implements Unbinder {
	private EnterCodeActivity target;

	private View view2131296499;

	private View view2131296498;

	private View view2131296301;

	@UiThread
	public EnterCodeActivity_ViewBinding(EnterCodeActivity target) {
		// Uses the decor view as the root, so the views are only found once the content view has
		// been set.
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public EnterCodeActivity_ViewBinding(final EnterCodeActivity target, View source) {
		this.target = target;

		View view;
		target.codeEt = Utils.findRequiredViewAsType(source, R.id.code_edt, "field 'codeEt'", EditText.class);
		// A single lookup supplies both the button field and the view that receives the click
		// listener. The description string names both of them in the error if the id is absent.
		view = Utils.findRequiredView(source, R.id.enter_code_ueberpruefen, "field 'ueberpruefen' and method 'onOkClick'");
		target.ueberpruefen = Utils.castView(view, R.id.enter_code_ueberpruefen, "field 'ueberpruefen'", Button.class);
		// Retained so that unbind can detach this listener.
		view2131296499 = view;
		// The debouncing drops a repeat tap that arrives while a click is still being handled, so
		// one code is not submitted twice.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onOkClick();
			}
		});
		view = Utils.findRequiredView(source, R.id.enter_code_resend, "field 'resendBtn' and method 'onResendCodeButtonClick'");
		target.resendBtn = Utils.castView(view, R.id.enter_code_resend, "field 'resendBtn'", TextView.class);
		view2131296498 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onResendCodeButtonClick();
			}
		});
		view = Utils.findRequiredView(source, R.id.actionbar_back, "field 'backButton' and method 'onBackClick'");
		target.backButton = Utils.castView(view, R.id.actionbar_back, "field 'backButton'", ImageView.class);
		view2131296301 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onBackClick();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		EnterCodeActivity target = this.target;
		// target is nulled on the first call, so a repeated unbind fails fast.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.codeEt = null;
		target.ueberpruefen = null;
		target.resendBtn = null;
		target.backButton = null;

		// Each retained view loses its listener, so it no longer refers to the activity.
		view2131296499.setOnClickListener(null);
		view2131296499 = null;
		view2131296498.setOnClickListener(null);
		view2131296498 = null;
		view2131296301.setOnClickListener(null);
		view2131296301 = null;
	}
}
