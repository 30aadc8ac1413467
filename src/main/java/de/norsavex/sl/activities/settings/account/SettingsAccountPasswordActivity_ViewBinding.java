/*
 * Connects the password activity to its inflated views. It finds each required view by id, casts
 * it into the matching field, and attaches debouncing click listeners that forward to onSaveClick
 * and onBackClick. unbind reverses this: it nulls the fields and removes the listeners, and it may
 * run only once.
 */
package de.norsavex.sl.activities.settings.account;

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
import de.norsavex.sl.views.ProgressButton;

public class SettingsAccountPasswordActivity_ViewBinding implements Unbinder {
	private SettingsAccountPasswordActivity target;
	
	/**
	 * These views are kept so that unbind can detach their click listeners after the target's
	 * fields have been nulled.
	 */
	private View view2131296613;
	private View view2131296301;
	
	@UiThread
	public SettingsAccountPasswordActivity_ViewBinding( SettingsAccountPasswordActivity target ) {
		// With only the activity given, its window decor view is the root under which all ids are
		// searched.
		this( target, target.getWindow().getDecorView() );
	}
	
	@UiThread
	public SettingsAccountPasswordActivity_ViewBinding( final SettingsAccountPasswordActivity target, View source ) {
		this.target = target;
		
		View view;
		// findRequiredView takes a description string naming the field and method; it is used in
		// the error when the id is absent from the layout.
		view = Utils.findRequiredView( source, R.id.password_save, "field 'saveButton' and method 'onSaveClick'" );
		target.saveButton = Utils.castView( view, R.id.password_save, "field 'saveButton'", ProgressButton.class );
		view2131296613 = view;
		// The debouncing listener forwards the save click to the activity's onSaveClick.
		view.setOnClickListener( new DebouncingOnClickListener() {
			@Override public void doClick( View p0 ) { target.onSaveClick(); }
		});
		
		view = Utils.findRequiredView( source, R.id.actionbar_back, "field 'actionbarBack' and method 'onBackClick'" );
		target.actionbarBack = Utils.castView( view, R.id.actionbar_back, "field 'actionbarBack'", ImageView.class );
		view2131296301 = view;
		view.setOnClickListener( new DebouncingOnClickListener() {
			@Override public void doClick( View p0 ) { target.onBackClick(); }
		});
		
		// Views without a click handler are found and cast in one step, and no reference is kept
		// for unbind.
		target.actionbarText = Utils.findRequiredViewAsType( source, R.id.actionbar_text_right, "field 'actionbarText'", TextView.class );
		target.pwOld = Utils.findRequiredViewAsType( source, R.id.account_pw_old, "field 'pwOld'", EditText.class );
		target.pwNew = Utils.findRequiredViewAsType( source, R.id.account_pw_new, "field 'pwNew'", EditText.class );
		target.pwConfirm = Utils.findRequiredViewAsType( source, R.id.account_pw_confirm, "field 'pwConfirm'", EditText.class );
	}
	
	@Override
	@CallSuper
	public void unbind() {
		SettingsAccountPasswordActivity target = this.target;
		// A second unbind finds target already null and throws instead of clearing twice.
		if( target == null ) throw new IllegalStateException( "Bindings already cleared." );
		this.target = null;
		
		target.saveButton = null;
		target.actionbarBack = null;
		target.actionbarText = null;
		target.pwOld = null;
		target.pwNew = null;
		target.pwConfirm = null;
		
		// Listeners are removed through the kept view references, because the activity fields are
		// already null at this point.
		view2131296613.setOnClickListener( null );
		view2131296613 = null;
		view2131296301.setOnClickListener( null );
		view2131296301 = null;
	}
}
