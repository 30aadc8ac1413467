package de.norsavex.sl.activities.settings.info;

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

/**
 * Connects SettingsInfoContactActivity to its layout. The message field and actionbar title are
 * bound directly. The screenshot view, send button and back arrow are each cast into their fields
 * and given debouncing listeners that call onScreenshotClick, onSendClick and onBackClick. unbind
 * nulls the five fields and then detaches the three listeners, and it throws if called twice.
 */
public class SettingsInfoContactActivity_ViewBinding implements Unbinder {
	private SettingsInfoContactActivity target;
	
	/**
	 * One stored view per click-bound id, kept so unbind can remove the listener.
	 */
	private View view2131296434;
	private View view2131296435;
	private View view2131296301;
	
	/**
	 * Falls back to the activity window's decor view as the root for every lookup.
	 */
	@UiThread
	public SettingsInfoContactActivity_ViewBinding( SettingsInfoContactActivity target ) {
		this( target, target.getWindow().getDecorView() );
	}
	
	@UiThread
	public SettingsInfoContactActivity_ViewBinding( final SettingsInfoContactActivity target, View source ) {
		this.target = target;
		
		View view;
		// The message field has no click handler, so it is found and cast in one step.
		target.messageText = Utils.findRequiredViewAsType( source, R.id.contact_message, "field 'messageText'", EditText.class );
		// The screenshot ImageView is found, then cast, so the same view can both fill the field
		// and receive the listener.
		view = Utils.findRequiredView( source, R.id.contact_screenshot, "field 'screenshotView' and method 'onScreenshotClick'" );
		target.screenshotView = Utils.castView( view, R.id.contact_screenshot, "field 'screenshotView'", ImageView.class );
		view2131296434 = view;
		// Taps on the screenshot view go to onScreenshotClick, which checks permission before
		// opening the picker.
		view.setOnClickListener( new DebouncingOnClickListener() {
			@Override public void doClick( View p0 ) { target.onScreenshotClick(); }
		});
		
		// The send button forwards to onSendClick.
		view = Utils.findRequiredView( source, R.id.contact_send_button, "field 'sendButton' and method 'onSendClick'" );
		target.sendButton = Utils.castView( view, R.id.contact_send_button, "field 'sendButton'", ProgressButton.class );
		view2131296435 = view;
		view.setOnClickListener( new DebouncingOnClickListener() {
			@Override public void doClick( View p0 ) { target.onSendClick(); }
		});
		
		// The back arrow forwards to onBackClick.
		view = Utils.findRequiredView( source, R.id.actionbar_back, "field 'actionbarBack' and method 'onBackClick'" );
		target.actionbarBack = Utils.castView( view, R.id.actionbar_back, "field 'actionbarBack'", ImageView.class );
		view2131296301 = view;
		view.setOnClickListener( new DebouncingOnClickListener() {
			@Override public void doClick( View p0 ) { target.onBackClick(); }
		});
		
		// The title view needs no listener.
		target.actionbarText = Utils.findRequiredViewAsType( source, R.id.actionbar_text_right, "field 'actionbarText'", TextView.class );
	}
	
	@Override
	@CallSuper
	public void unbind() {
		SettingsInfoContactActivity target = this.target;
		// A repeated unbind throws, because target was cleared by the first call.
		if( target == null ) throw new IllegalStateException( "Bindings already cleared." );
		this.target = null;
		
		// The activity's view fields are nulled before the listeners are detached.
		target.messageText = null;
		target.screenshotView = null;
		target.sendButton = null;
		target.actionbarBack = null;
		target.actionbarText = null;
		
		// Detaching goes through the stored views, since the target's fields are already null.
		view2131296434.setOnClickListener( null );
		view2131296434 = null;
		view2131296435.setOnClickListener( null );
		view2131296435 = null;
		view2131296301.setOnClickListener( null );
		view2131296301 = null;
	}
}
