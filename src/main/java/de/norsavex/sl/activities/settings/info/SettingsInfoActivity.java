/*
 * Shows the settings info screen. It displays the app version and offers three rows: help and
 * website, which open URLs taken from string resources through ACTION_VIEW intents, and contact.
 * The website and help rows leave this activity open beneath the external app. The contact row
 * goes through startNextActivity, which slides right-to-left and finishes this screen. Back, from
 * the actionbar arrow or the system key, starts SettingsActivity with the opposite slide and
 * finishes this screen.
 */
package de.norsavex.sl.activities.settings.info;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norsavex.sl.R;
import de.norsavex.sl.activities.settings.SettingsActivity;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.utils.TextUtils;
import de.norsavex.sl.utils.Utils;
import de.norsavex.sl.utils.ViewUtils;

public class SettingsInfoActivity extends PermissionActivity {
	
    /////////////////////////////////////////////////////////
    ////////////////        VARIABLES        ////////////////
    /////////////////////////////////////////////////////////
    
	@BindView(R.id.help_layout) RelativeLayout helpButton;
	/**
	 * The rows are plain RelativeLayouts that get click animations in init and click handlers
	 * through the binding.
	 */
	@BindView(R.id.contact_layout) RelativeLayout contactButton;
	@BindView(R.id.website_layout) RelativeLayout websiteButton;
	
	@BindView(R.id.actionbar_back) ImageView actionbarBack;
	@BindView(R.id.actionbar_text_right) TextView actionbarText;
	/**
	 * Filled with the version name in init, or hidden when none is available.
	 */
	@BindView(R.id.activity_settings_info_version) TextView infoVersion;
	
	/**
	 * Holds this activity for the explicit intents in startNextActivity and onBackPressed.
	 */
	private Context mContext;
	
    // LOG-TAG
    private final String TAG = "SettingsInfoActivity";
	
    /////////////////////////////////////////////////////////
    ///////////////        ON CREATE        /////////////////
    /////////////////////////////////////////////////////////
    
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// The layout must be set before ButterKnife.bind, and binding must precede init, which
		// uses the bound views.
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings_info );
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
		ViewUtils.setOnClickBackgroundColorAnimation( new View[]{ helpButton, contactButton, websiteButton } );
		
		// change visibility of views
		ViewUtils.setViewsVisibility( new View[]{ actionbarBack, actionbarText }, View.VISIBLE );
		
		// set actionbar title
		actionbarText.setText( getString( R.string.settings_info ) );
		
		// set text to app version TextView
		String app_version_string = Utils.getAppVersionNameString();
		
		// An empty version string sets the view to GONE, so it takes no space instead of showing a
		// blank line.
		if( TextUtils.isEmpty( app_version_string ) )
			infoVersion.setVisibility( View.GONE );
		else
			infoVersion.setText( app_version_string );
	}
	
    /////////////////////////////////////////////////////////
    ///////////////        utils        //////////////////////
    /////////////////////////////////////////////////////////
	
	private void startNextActivity( Class activity ) {

		// start next activity
		startActivity( new Intent( mContext, activity ) );

		// pending transition
		overridePendingTransition( R.anim.slide_in_from_right, R.anim.slide_out_left );
		
		// finish this activity
		finish();
	}
	
    /////////////////////////////////////////////////////////
    /////////////////     onClick listeners     /////////////
    /////////////////////////////////////////////////////////
	
    @OnClick(R.id.website_layout)
    protected void onWebsiteClick() {

        // get correct url
        String url = getResources().getString( R.string.app_website );
        
        // open url in browser
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URL comes from a string resource, so it can be changed without touching code. The
        // implicit intent lets the system choose the app that handles it.
        intent.setData( Uri.parse( url ) );

        // This screen is not finished here, so returning from the browser lands back on it.
        startActivity( intent );
    }
	
    /**
     * Same flow as the website row, but opening the FAQ URL resource.
     */
    @OnClick(R.id.help_layout)
    protected void onHelpClick() {

        // get correct url
        String url = getResources().getString( R.string.faq_website );

        // open url in browser
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Parsed the same way as the website URL, through Uri.parse.
        intent.setData( Uri.parse( url ) );

        startActivity(intent);
    }
    
    /**
     * Goes through startNextActivity, which finishes this screen. The contact screen's back action
     * reopens it.
     */
    @OnClick(R.id.contact_layout)
	protected void onContactClick() {
		
        // start contact activity
        startNextActivity( SettingsInfoContactActivity.class );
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
		startActivity( new Intent( mContext, SettingsActivity.class ) );
		
		// pending transition
		overridePendingTransition( R.anim.slide_in_from_left, R.anim.slide_out_right );
		
		// finish this activity
		finish();
	}
}
