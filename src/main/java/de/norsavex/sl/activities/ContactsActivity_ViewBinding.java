/*
 * Looks up the contacts screen's views by id, stores them in the fields of a ContactsActivity and
 * connects three of them to click handlers on that activity. Both constructors do all binding at
 * once. The one-argument constructor only picks the window's root view and passes it to the
 * two-argument one. unbind then undoes everything and may run only once per instance. The three
 * stored view fields exist so that unbind can still reach the clickable views after it has cleared
 * the activity's own references.
 */
package de.norsavex.sl.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;

public class ContactsActivity_ViewBinding implements Unbinder {
  private ContactsActivity target;

  /**
   * Holds the back button separately so unbind can remove its listener after
   * target.actionbar_back_button has been set to null.
   */
  private View view7f0800d3;

  private View view7f0800db;

  private View view7f0800da;

  @UiThread
  public ContactsActivity_ViewBinding(ContactsActivity target) {
    // Uses the decor view as the search root, so ids are found anywhere in the activity's window
    // and not just in one subtree.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ContactsActivity_ViewBinding(final ContactsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing, and the quoted description names the field
    // in that error, so a layout without this view fails at bind time instead of leaving a null
    // field.
    target.actionbar = Utils.findRequiredView(source, R.id.activity_contacts_actionbar, "field 'actionbar'");
    view = Utils.findRequiredView(source, R.id.actionbar_back, "field 'actionbar_back_button' and method 'onBackButtonClick'");
    target.actionbar_back_button = view;
    view7f0800d3 = view;
    // The debounced listener drops extra clicks that arrive right after the first one, so a fast
    // double tap calls onBackButtonClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackButtonClick();
      }
    });
    target.actionbar_text = Utils.findRequiredViewAsType(source, R.id.actionbar_text_right, "field 'actionbar_text'", TextView.class);
    view = Utils.findRequiredView(source, R.id.actionbar_search, "field 'actionbar_search' and method 'onSearchButtonClick'");
    // castView checks the type of the view that was already found, so one lookup fills both the
    // typed field and the listener target.
    target.actionbar_search = Utils.castView(view, R.id.actionbar_search, "field 'actionbar_search'", ImageView.class);
    view7f0800db = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearchButtonClick();
      }
    });
    target.contacts_list = Utils.findRequiredViewAsType(source, R.id.activity_contacts_contacts_list, "field 'contacts_list'", RecyclerView.class);
    target.contacts_swipe_refresh_layout = Utils.findRequiredViewAsType(source, R.id.activity_contacts_swipe_refresh_layout, "field 'contacts_swipe_refresh_layout'", SwipeRefreshLayout.class);
    target.loading_bar = Utils.findRequiredViewAsType(source, R.id.activity_contacts_progress, "field 'loading_bar'", ProgressBar.class);
    target.actionbar_logo_layout = Utils.findRequiredViewAsType(source, R.id.actionbar_logo_layout, "field 'actionbar_logo_layout'", RelativeLayout.class);
    target.actionbar_search_edittext = Utils.findRequiredViewAsType(source, R.id.actionbar_search_edittext, "field 'actionbar_search_edittext'", EditText.class);
    view = Utils.findRequiredView(source, R.id.actionbar_cross_icon, "field 'actionbar_cross_icon' and method 'onCrossIconClick'");
    target.actionbar_cross_icon = Utils.castView(view, R.id.actionbar_cross_icon, "field 'actionbar_cross_icon'", ImageView.class);
    view7f0800da = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCrossIconClick();
      }
    });
    target.noContactsText = Utils.findRequiredViewAsType(source, R.id.no_contacts_text, "field 'noContactsText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactsActivity target = this.target;
    // target is set to null before the views are cleared, so a second call to unbind fails here
    // instead of working on a cleared activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionbar = null;
    target.actionbar_back_button = null;
    target.actionbar_text = null;
    target.actionbar_search = null;
    target.contacts_list = null;
    target.contacts_swipe_refresh_layout = null;
    target.loading_bar = null;
    target.actionbar_logo_layout = null;
    target.actionbar_search_edittext = null;
    target.actionbar_cross_icon = null;
    target.noContactsText = null;

    // Removing the listeners drops the anonymous classes' hold on the activity, which they
    // captured as the final parameter target.
    view7f0800d3.setOnClickListener(null);
    view7f0800d3 = null;
    view7f0800db.setOnClickListener(null);
    view7f0800db = null;
    view7f0800da.setOnClickListener(null);
    view7f0800da = null;
  }
}
