/*
 * Connects SettingsActivity's annotated fields and click handlers to views under a root view. The
 * constructor finds each id, assigns the field and, for clickable views, attaches a debouncing
 * listener that forwards to the matching handler. Each clickable view is also kept in its own
 * field here, so unbind can remove its listener after clearing every field on the activity.
 */
package de.norsavex.sl.activities.settings;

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

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  /**
   * One field per view that gets a click listener; translationButtonView has no matching field on
   * the activity.
   */
  private View infoButtonView;
  private View shareButtonView;
  private View profilButtonView;
  private View accountButtonView;
  private View chatPasswortButtonView;
  private View backButtonView;
  private View fbLinkButtonView;
  private View translationButtonView;
  private View resetTutorialsButtonView;

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // The decor view is the lookup root, so setContentView has to run before binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws, with this description in the message, when the id is not found in
    // the layout.
    view = Utils.findRequiredView(source, R.id.info_layout, "field 'infoButton' and method 'onInfoClick'");
    target.infoButton = Utils.castView(view, R.id.info_layout, "field 'infoButton'", RelativeLayout.class);
    infoButtonView = view;
    // Repeat clicks are dropped until the main thread's next pass, so one tap opens the info
    // screen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onInfoClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.share_layout, "field 'shareButton' and method 'onShareClick'");
    target.shareButton = Utils.castView(view, R.id.share_layout, "field 'shareButton'", RelativeLayout.class);
    shareButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onShareClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.profil_layout, "field 'profilButton' and method 'onProfilClick'");
    target.profilButton = Utils.castView(view, R.id.profil_layout, "field 'profilButton'", RelativeLayout.class);
    profilButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onProfilClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.account_layout, "field 'accountButton' and method 'onAccountClick'");
    target.accountButton = Utils.castView(view, R.id.account_layout, "field 'accountButton'", RelativeLayout.class);
    accountButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onAccountClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.chat_passwort_layout, "field 'chatPasswortButton' and method 'onChatPasswortClick'");
    target.chatPasswortButton = Utils.castView(view, R.id.chat_passwort_layout, "field 'chatPasswortButton'", RelativeLayout.class);
    chatPasswortButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onChatPasswortClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.actionbar_back, "field 'actionbarBack' and method 'onBackClick'");
    target.actionbarBack = Utils.castView(view, R.id.actionbar_back, "field 'actionbarBack'", ImageView.class);
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onBackClick();
      }
    });
    // findRequiredViewAsType finds and casts in one step; no listener is attached, so nothing is
    // kept for unbind.
    target.actionbarText = Utils.findRequiredViewAsType(source, R.id.actionbar_text_right, "field 'actionbarText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.fb_link, "field 'fbLinkButton' and method 'onFBClick'");
    target.fbLinkButton = Utils.castView(view, R.id.fb_link, "field 'fbLinkButton'", ImageView.class);
    fbLinkButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onFBClick();
      }
    });
    // The field's type is View, so no cast is needed and any view class in the layout fits.
    target.optionResetTutorials = Utils.findRequiredView(source, R.id.option_reset_tutorials, "field 'optionResetTutorials'");
    view = Utils.findRequiredView(source, R.id.tutorial_reset, "field 'resetTutorialsButton' and method 'resetTutorials'");
    // resetTutorialsButton is also a plain View, so the found view is assigned directly.
    target.resetTutorialsButton = view;
    resetTutorialsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.resetTutorials();
      }
    });
    // Only the handler is bound for this id; the activity has no field for it, so the description
    // names the method alone.
    view = Utils.findRequiredView(source, R.id.translation_layout, "method 'onTranslationClick'");
    translationButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onTranslationClick();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // Calling unbind twice throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.infoButton = null;
    target.shareButton = null;
    target.profilButton = null;
    target.accountButton = null;
    target.chatPasswortButton = null;
    target.actionbarBack = null;
    target.actionbarText = null;
    target.fbLinkButton = null;
    target.optionResetTutorials = null;
    target.resetTutorialsButton = null;

    // Only views that received a click listener are kept and cleared here. actionbarText and
    // optionResetTutorials had none.
    infoButtonView.setOnClickListener(null);
    infoButtonView = null;
    shareButtonView.setOnClickListener(null);
    shareButtonView = null;
    profilButtonView.setOnClickListener(null);
    profilButtonView = null;
    accountButtonView.setOnClickListener(null);
    accountButtonView = null;
    chatPasswortButtonView.setOnClickListener(null);
    chatPasswortButtonView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
    fbLinkButtonView.setOnClickListener(null);
    fbLinkButtonView = null;
    translationButtonView.setOnClickListener(null);
    translationButtonView = null;
    resetTutorialsButtonView.setOnClickListener(null);
    resetTutorialsButtonView = null;
  }
}
