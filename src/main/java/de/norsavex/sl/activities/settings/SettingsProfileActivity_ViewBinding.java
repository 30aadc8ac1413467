/*
 * Connects SettingsProfileActivity's annotated fields and click methods to its layout views. The
 * constructor finds each required view by id, casts it to the field's type and stores it on the
 * target. For the four clickable views it keeps a reference and installs a
 * DebouncingOnClickListener that calls the matching activity method. unbind() reverses this by
 * nulling the target's fields and the click listeners, and it can run only once.
 */
package de.norsavex.sl.activities.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.isseiaoki.simplecropview.CropImageView;

import de.norsavex.sl.R;
import de.norsavex.sl.views.ProgressButton;

public class SettingsProfileActivity_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind(), and a null target is how a second unbind() is detected.
   */
  private SettingsProfileActivity target;

  /**
   * These references exist only so unbind() can remove the click listeners. profile_crop has no
   * field on the activity, so cropView is its only reference.
   */
  private View profilePictureView;
  private View rotateImageButtonView;
  private View backView;
  private View cropView;

  @UiThread
  public SettingsProfileActivity_ViewBinding(SettingsProfileActivity target) {
    // Uses the window's decor view, so every id is looked up in the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsProfileActivity_ViewBinding(final SettingsProfileActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has the wrong type, and the
    // quoted text names the field in that error.
    target.cropLayout = Utils.findRequiredViewAsType(source, R.id.crop_layout, "field 'cropLayout'", RelativeLayout.class);
    target.profileName = Utils.findRequiredViewAsType(source, R.id.profil_name, "field 'profileName'", EditText.class);
    // profil_picture is both a field and a click target, so it is found once, cast for the field
    // and then given the listener.
    view = Utils.findRequiredView(source, R.id.profil_picture, "field 'profilePicture' and method 'onPictureClick'");
    target.profilePicture = Utils.castView(view, R.id.profil_picture, "field 'profilePicture'", ImageView.class);
    profilePictureView = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // quick double tap does not open the gallery twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPictureClick();
      }
    });
    target.cropImageView = Utils.findRequiredViewAsType(source, R.id.profile_pic_cropImageView, "field 'cropImageView'", CropImageView.class);
    view = Utils.findRequiredView(source, R.id.crop_layout_rotate_image_button, "field 'cropLayoutRotateImageButton' and method 'onCropLayoutRotateImageButtonClick'");
    target.cropLayoutRotateImageButton = view;
    rotateImageButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCropLayoutRotateImageButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.actionbar_back, "field 'actionbarBack' and method 'onBackClick'");
    target.actionbarBack = Utils.castView(view, R.id.actionbar_back, "field 'actionbarBack'", ImageView.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
    target.actionbarText = Utils.findRequiredViewAsType(source, R.id.actionbar_text_right, "field 'actionbarText'", TextView.class);
    target.profilePictureProgressbar = Utils.findRequiredViewAsType(source, R.id.profile_picture_progressbar, "field 'profilePictureProgressbar'", ProgressBar.class);
    target.buttonThemeDark = Utils.findRequiredViewAsType(source, R.id.theme_dark, "field 'buttonThemeDark'", ProgressButton.class);
    target.buttonThemeGrey = Utils.findRequiredViewAsType(source, R.id.theme_grey, "field 'buttonThemeGrey'", ProgressButton.class);
    target.buttonThemeGold = Utils.findRequiredViewAsType(source, R.id.theme_gold, "field 'buttonThemeGold'", ProgressButton.class);
    // profile_crop is looked up only for its onCropClick handler, and no activity field receives
    // it.
    view = Utils.findRequiredView(source, R.id.profile_crop, "method 'onCropClick'");
    cropView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCropClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsProfileActivity target = this.target;
    // A second call throws, because the first one already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cropLayout = null;
    target.profileName = null;
    target.profilePicture = null;
    target.cropImageView = null;
    target.cropLayoutRotateImageButton = null;
    target.actionbarBack = null;
    target.actionbarText = null;
    target.profilePictureProgressbar = null;
    target.buttonThemeDark = null;
    target.buttonThemeGrey = null;
    target.buttonThemeGold = null;

    // The listeners are removed so the views no longer call into the activity after unbinding.
    profilePictureView.setOnClickListener(null);
    profilePictureView = null;
    rotateImageButtonView.setOnClickListener(null);
    rotateImageButtonView = null;
    backView.setOnClickListener(null);
    backView = null;
    cropView.setOnClickListener(null);
    cropView = null;
  }
}
