/*
 * Composes a support email. A non-empty message is required, and an image chosen from the device
 * gallery is optional. Tapping the screenshot view first checks WRITE_EXTERNAL_STORAGE through the
 * PermissionActivity base class. If it is missing, the permission is requested and the
 * onPermissionsGranted override retries the pick. The chosen image URI is kept in mImage,
 * previewed with Picasso, and attached with a read grant when onSendClick builds an ACTION_SEND
 * intent shown through a chooser. Back returns to SettingsInfoActivity and finishes this screen.
 */
package de.norsavex.sl.activities.settings.info;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norsavex.sl.R;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.utils.AndroidUtils;
import de.norsavex.sl.utils.PicassoHelper;
import de.norsavex.sl.utils.TextUtils;
import de.norsavex.sl.utils.ViewUtils;
import de.norsavex.sl.views.ProgressButton;

public class SettingsInfoContactActivity extends PermissionActivity {
	
    /////////////////////////////////////////////////////////
    ////////////////        VARIABLES        ////////////////
    /////////////////////////////////////////////////////////
    
	@BindView(R.id.contact_send_button) ProgressButton sendButton;
	/**
	 * Shows the placeholder icon until an image is picked, then the picked image.
	 */
	@BindView(R.id.contact_screenshot) ImageView screenshotView;
	
	@BindView(R.id.actionbar_back) ImageView actionbarBack;
	@BindView(R.id.actionbar_text_right) TextView actionbarText;
	
	/**
	 * Its text becomes the email body and must be non-empty for sending.
	 */
	@BindView(R.id.contact_message) EditText messageText;
	
	/**
	 * Holds this activity for toasts, Picasso and the back intent.
	 */
	private Context mContext;
	
	// uri of the selected screenshot
	private Uri mImage = null;
	
    // LOG-TAG
    private final String TAG = "SettingsInfoContactActivity";
	
    /////////////////////////////////////////////////////////
    ///////////////        ON CREATE        /////////////////
    /////////////////////////////////////////////////////////
    
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// Layout, binding, permission setup and init run in this order. The permission is
		// registered with the base class before any screenshot tap can reach checkPermissions.
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings_info_contact );
		ButterKnife.bind( this );
		
		mContext = this;
		
		// set permission
		setPermissions( new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		} );
		
		// init
		init();
	}
	
    /////////////////////////////////////////////////////////
    //////////////////        INIT        ///////////////////
    /////////////////////////////////////////////////////////

	private void init() {
		
		// set onClickListener
		ViewUtils.setOnClickBackgroundColorAnimation( new View[] { screenshotView, sendButton } );
		
		// change visibility of views
		ViewUtils.setViewsVisibility( new View[]{ actionbarBack, actionbarText }, View.VISIBLE );
		
		// set actionbar title
		actionbarText.setText( getString( R.string.info_contact ) );
	}
	
    /////////////////////////////////////////////////////////
    /////////////////     onClick listeners     /////////////
    /////////////////////////////////////////////////////////
	
	@OnClick(R.id.contact_send_button)
	protected void onSendClick() {
		
		// check message
		if( !TextUtils.isEmpty( messageText.getText().toString() ) ) {
			
			// create Intent
	        Intent emailIntent = new Intent( Intent.ACTION_SEND );
	        emailIntent.setData( Uri.parse( "mailto:" ) );
	        // The message/rfc822 type makes the chooser offer apps that handle email messages.
	        emailIntent.setType( "message/rfc822" );
	        // EXTRA_EMAIL takes an array of recipients; here it is the single support address from
	        // resources.
	        emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{ getResources().getString( R.string.app_support_email ) } );
	        emailIntent.putExtra( Intent.EXTRA_SUBJECT, getResources().getString( R.string.contact_email_subject ) );
	        // The body is taken untrimmed, exactly as typed.
	        emailIntent.putExtra( Intent.EXTRA_TEXT, messageText.getText().toString() );
	        
	        // check uri
	        if( mImage != null ) {
				Log.e( "FORCE", "uri: " + mImage );
	        	// The read grant lets the receiving mail app open the gallery content URI passed
	        	// as the attachment.
	        	emailIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
	        	emailIntent.putExtra( Intent.EXTRA_STREAM, mImage );
	        }
	        
	        // send email
	        startActivity( Intent.createChooser( emailIntent, getResources().getString( R.string.contact_email_chooser_text ) ) );
		}
		// message is empty
		else
			AndroidUtils.showLongToast( mContext, getString( R.string.toast_contacting ) );
		
		// remove loading from button
		sendButton.setLoading( false );
	}
	
	/**
	 * This override of the base-class hook repeats the screenshot pick. After the user grants
	 * access, checkPermissions now succeeds and the picker opens without a second tap.
	 */
	@Override
	protected void onPermissionsGranted() {
		super.onPermissionsGranted();
		
		// on screenshot click
		onScreenshotClick();
	}
	
	@OnClick(R.id.contact_screenshot)
	protected void onScreenshotClick() {
		
		// Without the permission, requestPermissions is called and the flow resumes in
		// onPermissionsGranted.
		if( checkPermissions() ) {
			
			// reset screenshot
			mImage = null;
			// Resetting before picking means a cancelled pick leaves no attachment and shows the
			// placeholder again.
			screenshotView.setImageResource( R.drawable.ic_screenshot );

			// Choose image
			Intent intent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );         
			// The request code is 0. onActivityResult does not check it, so any OK result is
			// treated as this pick.
			startActivityForResult( intent, 0 );
		}
		else {
			requestPermissions();
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Only RESULT_OK stores data.getData() and loads it into the preview. A cancel leaves
		// mImage null from the reset in onScreenshotClick.
		super.onActivityResult( requestCode, resultCode, data );
		
		// check result
		if( resultCode == RESULT_OK ) { 
			
			// store selected image uri
			mImage = data.getData();
			 
			// use Picasso to set the image
			PicassoHelper.getPicassoInstance( mContext )
				.load( mImage )
				.into( screenshotView );
		}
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
		startActivity( new Intent( mContext, SettingsInfoActivity.class ) );

		// pending transition
		overridePendingTransition( R.anim.slide_in_from_left, R.anim.slide_out_right );
		
		// finish this activity
		finish();
	}
}
