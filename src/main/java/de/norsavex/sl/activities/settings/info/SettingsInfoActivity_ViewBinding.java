package de.norsavex.sl.activities.settings.info;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;

/**
 * Connects SettingsInfoActivity to its layout. Each clickable row and the back arrow is found by
 * id, cast into its field, and given a debouncing listener that calls onHelpClick, onContactClick,
 * onWebsiteClick or onBackClick. The actionbar title and version text are bound without listeners.
 * unbind nulls every field, then detaches the four listeners through the stored view references.
 */
public class SettingsInfoActivity_ViewBinding implements Unbinder {
	private SettingsInfoActivity target;
	
	/**
	 * There is one stored view per click-bound id; no reference is kept for the two text views.
	 */
	private View view2131296528;
	private View view2131296432;
	private View view2131296755;
	private View view2131296301;
	
	/**
	 * Uses the window's decor view as the search root for all ids.
	 */
	@UiThread
	public SettingsInfoActivity_ViewBinding( SettingsInfoActivity target ) {
		this( target, target.getWindow().getDecorView() );
	}
	
	@UiThread
	public SettingsInfoActivity_ViewBinding( final SettingsInfoActivity target, View source ) {
		this.target = target;
		
		View view;
		// If the help row is missing from the layout, findRequiredView reports it using this
		// field-and-method description.
		view = Utils.findRequiredView( source, R.id.help_layout, "field 'helpButton' and method 'onHelpClick'" );
		target.helpButton = Utils.castView( view, R.id.help_layout, "field 'helpButton'", RelativeLayout.class );
		view2131296528 = view;
		// The debouncing listener forwards each accepted tap on the help row to onHelpClick.
		view.setOnClickListener( new DebouncingOnClickListener() {
			@Override public void doClick( View p0 ) { target.onHelpClick(); }
		});
		
		// The contact row is bound the same way and forwards to onContactClick.
		view = Utils.findRequiredView( source, R.id.contact_layout, "field 'contactButton' and method 'onContactClick'" );
		target.contactButton = Utils.castView( view, R.id.contact_layout, "field 'contactButton'", RelativeLayout.class );
		view2131296432 = view;
		view.setOnClickListener( new DebouncingOnClickListener() {
			@Override public void doClick( View p0 ) { target.onContactClick(); }
		});
		
		// The website row forwards to onWebsiteClick.
		view = Utils.findRequiredView( source, R.id.website_layout, "field 'websiteButton' and method 'onWebsiteClick'" );
		target.websiteButton = Utils.castView( view, R.id.website_layout, "field 'websiteButton'", RelativeLayout.class );
		view2131296755 = view;
		view.setOnClickListener( new DebouncingOnClickListener() {
			@Override public void doClick( View p0 ) { target.onWebsiteClick(); }
		});
		
		// The back arrow forwards to onBackClick, which behaves like the system back key.
		view = Utils.findRequiredView( source, R.id.actionbar_back, "field 'actionbarBack' and method 'onBackClick'" );
		target.actionbarBack = Utils.castView( view, R.id.actionbar_back, "field 'actionbarBack'", ImageView.class );
		view2131296301 = view;
		view.setOnClickListener( new DebouncingOnClickListener() {
			@Override public void doClick( View p0 ) { target.onBackClick(); }
		});
		
		// The title and version views are only read or written by the activity, so they are cast
		// directly without a listener.
		target.actionbarText = Utils.findRequiredViewAsType( source, R.id.actionbar_text_right, "field 'actionbarText'", TextView.class );
		target.infoVersion = Utils.findRequiredViewAsType( source, R.id.activity_settings_info_version, "field 'infoVersion'", TextView.class );
	}
	
	@Override
	@CallSuper
	public void unbind() {
		SettingsInfoActivity target = this.target;
		// Clearing target first makes any later unbind call throw.
		if( target == null ) throw new IllegalStateException( "Bindings already cleared." );
		this.target = null;
		
		target.helpButton = null;
		target.contactButton = null;
		target.websiteButton = null;
		target.actionbarBack = null;
		target.actionbarText = null;
		target.infoVersion = null;
		
		// Listeners are removed via the stored views, since the activity's fields were nulled just
		// above.
		view2131296528.setOnClickListener( null );
		view2131296528 = null;
		view2131296432.setOnClickListener( null );
		view2131296432 = null;
		view2131296755.setOnClickListener( null );
		view2131296755 = null;
		view2131296301.setOnClickListener( null );
		view2131296301 = null;
	}
}
