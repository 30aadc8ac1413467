/*
 * Connects SettingsTranslationActivity's annotated fields to views in its layout and routes
 * back-button clicks to onBackClick. The constructor looks up every required view and casts it to
 * its field's type. unbind() reverses this and may be called only once.
 */
package de.norsavex.sl.activities.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.norsavex.sl.R;
import de.norsavex.sl.views.AnimatedImageView;

public class SettingsTranslationActivity_ViewBinding implements Unbinder {
  private SettingsTranslationActivity target;

  private View actionbarBackView;

  @UiThread
  public SettingsTranslationActivity_ViewBinding(SettingsTranslationActivity target) {
    // When no root view is supplied, the activity window's decor view is searched, so
    // setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsTranslationActivity_ViewBinding(final SettingsTranslationActivity target, View source) {
    this.target = target;

    View view;
    // A missing view makes the lookup throw, with a message that names both the field and the
    // click method that need it.
    view = Utils.findRequiredView(source, R.id.actionbar_back, "field 'actionbarBack' and method 'onBackClick'");
    target.actionbarBack = Utils.castView(view, R.id.actionbar_back, "field 'actionbarBack'", ImageView.class);
    actionbarBackView = view;
    // ButterKnife's debouncing listener drops clicks that arrive in quick succession, so a double
    // tap calls onBackClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
    target.actionbarText = Utils.findRequiredViewAsType(source, R.id.actionbar_text_right, "field 'actionbarText'", TextView.class);
    target.settingTop = Utils.findRequiredView(source, R.id.settings_top, "field 'settingTop'");
    target.romanNumeralsSwitch = Utils.findRequiredViewAsType(source, R.id.roman_numerals_switch, "field 'romanNumeralsSwitch'", Switch.class);
    target.imagePreview = Utils.findRequiredViewAsType(source, R.id.image_preview, "field 'imagePreview'", AnimatedImageView.class);
    target.imagePreviewHolder = Utils.findRequiredViewAsType(source, R.id.imagepreview_holder, "field 'imagePreviewHolder'", RelativeLayout.class);
    target.translationSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_image_translation, "field 'translationSeekBar'", SeekBar.class);
    target.saveImageSwitch = Utils.findRequiredViewAsType(source, R.id.acc_save_images_switch, "field 'saveImageSwitch'", Switch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsTranslationActivity target = this.target;
    // Clearing target first makes a second unbind fail loudly instead of nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.actionbarBack = null;
    target.actionbarText = null;
    target.settingTop = null;
    target.romanNumeralsSwitch = null;
    target.imagePreview = null;
    target.imagePreviewHolder = null;
    target.translationSeekBar = null;
    target.saveImageSwitch = null;

    // Removing the click listener stops the view from holding a reference to the activity after
    // unbind.
    actionbarBackView.setOnClickListener(null);
    actionbarBackView = null;
  }
}
