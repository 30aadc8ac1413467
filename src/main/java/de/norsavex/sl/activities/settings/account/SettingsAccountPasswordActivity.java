/*
 * Lets the user change their account password through three masked fields: old, new and
 * confirmation. A shared TextWatcher re-runs checkInput after every edit, so the save button is
 * enabled only while all three fields hold text and the new and confirm entries have equal length.
 * onSaveClick then checks that new and confirm are equal and that the new value fits the pattern
 * `.{6,16}$` before calling UsersAPI.updatePassword. On success the returned user is cached and
 * the screen leaves through onBackPressed, which starts SettingsAccountActivity and finishes this
 * one. On failure the button's loading state is cleared and a toast is shown.
 */
package de.norsavex.sl.activities.settings.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.slmapi.ApiConstants;
import de.norrebex.slmapi.cache.UserCache;
import de.norrebex.slmapi.models.User;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.UserListener;
import de.norsavex.sl.R;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.utils.AndroidUtils;
import de.norsavex.sl.utils.TextUtils;
import de.norsavex.sl.utils.ViewUtils;
import de.norsavex.sl.views.ProgressButton;

public class SettingsAccountPasswordActivity extends PermissionActivity {
	
    /////////////////////////////////////////////////////////
    ////////////////        VARIABLES        ////////////////
    /////////////////////////////////////////////////////////
    
	@BindView(R.id.password_save) ProgressButton saveButton;
	
	/**
	 * Actionbar views are hidden or shown by the layout; init makes both visible and sets the
	 * title.
	 */
	@BindView(R.id.actionbar_back) ImageView actionbarBack;
	@BindView(R.id.actionbar_text_right) TextView actionbarText;
	
	/**
	 * The three fields are read, and trimmed, by both checkInput and onSaveClick, so leading or
	 * trailing spaces never count toward a password.
	 */
	@BindView(R.id.account_pw_old) EditText pwOld;
	@BindView(R.id.account_pw_new) EditText pwNew;
	@BindView(R.id.account_pw_confirm) EditText pwConfirm;
	
	/**
	 * Holds this activity; it is set in onCreate before init and is used for toasts and explicit
	 * intents.
	 */
	private Context mContext;
	
    // LOG-TAG
    private final String TAG = "SettingsPWActivity";
	
    /////////////////////////////////////////////////////////
    ///////////////        ON CREATE        /////////////////
    /////////////////////////////////////////////////////////
    
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// setContentView must run before ButterKnife.bind, because binding looks the fields up in
		// the inflated layout. bind must run before init, which dereferences them.
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings_account_password );
		ButterKnife.bind( this );
		
		mContext = this;
		
		// init
		init();
	}
	
    /////////////////////////////////////////////////////////
    //////////////////        INIT        ///////////////////
    /////////////////////////////////////////////////////////

	private void init() {
		
		// set onClickListener
		ViewUtils.setOnClickBackgroundColorAnimation( new View[] { saveButton } );
		
		// change visibility of views
		ViewUtils.setViewsVisibility( new View[]{ actionbarBack, actionbarText }, View.VISIBLE );
		
		// set actionbar title
		actionbarText.setText( getString( R.string.account_pw ) );
		
		// set password style to edittext
		pwOld.setTransformationMethod( PasswordTransformationMethod.getInstance() );
		// Each field gets the password transformation, so its characters are masked on screen.
		pwNew.setTransformationMethod( PasswordTransformationMethod.getInstance() );
		pwConfirm.setTransformationMethod( PasswordTransformationMethod.getInstance() );
		
		// register onTextListener
		pwOld.addTextChangedListener( textWatcher );
		// One watcher instance serves all three fields, so an edit in any of them re-evaluates the
		// button.
		pwNew.addTextChangedListener( textWatcher );
		pwConfirm.addTextChangedListener( textWatcher );
		
		// check input
		ViewUtils.setButtonViewEnabled( saveButton, checkInput() );
	}

    /////////////////////////////////////////////////////////
    /////////////////        textWatcher        ///////////////////////
    /////////////////////////////////////////////////////////
	
	private final TextWatcher textWatcher = new TextWatcher() {
	    // Only afterTextChanged acts; the other two callbacks are required by the interface and
	    // stay empty.
	    @Override
	    public void beforeTextChanged( CharSequence s, int start, int count, int after ) { }
	    @Override
	    public void onTextChanged( CharSequence s, int start, int before, int count ) { }
	    @Override
	    public void afterTextChanged( Editable s ) {
	    	
	    	// Toggles the save button on every change. For example, clearing the old-password
	    	// field disables it again.
	    	ViewUtils.setButtonViewEnabled( saveButton, checkInput() );
	    }
	};
	
    /////////////////////////////////////////////////////////
    ////////////////////        utils        ////////////////
    /////////////////////////////////////////////////////////
	
	/*
	 * boolean
	 * + check if input is fully correct
	 */
	private boolean checkInput() {
		
		// Same trimmed reads as in onSaveClick, so the button state and the save checks see
		// identical strings.
		String pwold = pwOld.getText().toString().trim();
		String pwnew = pwNew.getText().toString().trim();
		String pwcon = pwConfirm.getText().toString().trim();
		
		// Only lengths are compared here. "abc123" and "abc124" enable the button, and the
		// equality check is left to onSaveClick.
		boolean isCorrect = false;
		
		// check
		if( !TextUtils.isEmpty( pwold )  &&
			!TextUtils.isEmpty( pwnew )  &&
			!TextUtils.isEmpty( pwcon )  &&
			pwnew.length() == pwcon.length() )
			isCorrect = true;
		
		return isCorrect;
	}
	
    /////////////////////////////////////////////////////////
    ///////////////     onClick listeners     ///////////////
    /////////////////////////////////////////////////////////
	
	@OnClick(R.id.password_save)
	protected void onSaveClick() {
		
		// Fields are read again at click time rather than cached, so the last edits are used.
		String pwold = pwOld.getText().toString().trim();
		String pwnew = pwNew.getText().toString().trim();
		String pwcon = pwConfirm.getText().toString().trim();
		
		// check new passwords
		if( !pwnew.equals( pwcon ) ) {
			
			// remove loading from button
			saveButton.setLoading( false );
			
			// show toast
			AndroidUtils.showLongToast( mContext, getString( R.string.toast_change_password_no_match ) );
			// A mismatch returns before any network call is made.
			return;
		}
		
		// check new password criteria
		if( !TextUtils.matches( pwnew, ".{6,16}$" ) ) {
			
			// remove loading from button
			saveButton.setLoading( false );
			
			// show toast
			AndroidUtils.showLongToast( mContext, getString( R.string.toast_password_criteria_new ) );
			// A five-character password such as "abc12" fails here and is never sent.
			return;
		}
		
		// call update password callback
		UsersAPI.updatePassword( SLApplication.getAppContext(), pwold, pwnew, new UserListener() {
			
			// The server's user object replaces the cached current user, then the screen returns
			// to account settings.
			@Override
			public void onSuccess( User user ) {
				
				// set user in cache
                UserCache.setCurrentUser( SLApplication.getAppContext(), user );
                
                // on back pressed
                onBackPressed();
			}
			
			// Only the no-connection and timeout codes give the slow-network message; every other
			// status code is reported as a wrong old password.
			@Override
			public void onFailure( int status_code, final String error_message ) {
				
				// remove loading from button
				saveButton.setLoading( false );
				
				// show correct error message (-2 and -1 are network errors)
				if( status_code == ApiConstants.ERROR_CODE_NO_CONNECTION || status_code == ApiConstants.ERROR_CODE_TIMEOUT )
					AndroidUtils.showLongToast( mContext, getString( R.string.toast_network_slow ) );
				else
					AndroidUtils.showLongToast( mContext, getString( R.string.toast_change_password_old_password_wrong ) );
			}
		});
	}
	
    /////////////////////////////////////////////////////////
    ////////////////////    onBackClick    //////////////////
    /////////////////////////////////////////////////////////

	@OnClick(R.id.actionbar_back)
	protected void onBackClick() {
		
		// on back pressed behaviour
		onBackPressed();
	}
	
    /////////////////////////////////////////////////////////
    ///////////////////     onBackPressed     ///////////////
    /////////////////////////////////////////////////////////

	@Override
	public void onBackPressed() {
		
		// start next activity
		startActivity( new Intent( mContext, SettingsAccountActivity.class ) );

		// pending transition
		overridePendingTransition( R.anim.slide_in_from_left, R.anim.slide_out_right );
		
		// finish this activity
		finish();
	}
}
