/*
 * Lets the signed-in user edit their display name, profile picture and app theme. onCreate binds
 * the views, registers the storage-write permission, attaches listeners in init() and then fills
 * the name and picture from the cached user in initUser(). A picked picture goes from the gallery
 * intent through onActivityResult into the crop panel. That panel is hidden by sitting translated
 * below its own height and is shown at translationY 0. onCropClick scales the crop and passes it
 * to saveProfilePicture, which gets an upload URL and sends the JPEG bytes by PUT. The name is
 * saved on the IME Done action, on focus loss or on back, and picking a theme restarts this
 * screen.
 */
package de.norsavex.sl.activities.settings;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.isseiaoki.simplecropview.CropImageView;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;

import de.norrebex.slmapi.cache.UserCache;
import de.norrebex.slmapi.models.User;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.StringListener;
import de.norrebex.slmapi.request.listeners.UserListener;
import de.norsavex.sl.R;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.application.theme.SLTheme;
import de.norsavex.sl.application.theme.SLThemeManager;
import de.norsavex.sl.utils.AndroidUtils;
import de.norsavex.sl.utils.AppConstants;
import de.norsavex.sl.utils.DialogUtils;
import de.norsavex.sl.utils.ImageUtils;
import de.norsavex.sl.utils.KeyBoardUtils;
import de.norsavex.sl.utils.PicassoHelper;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.TextUtils;
import de.norsavex.sl.utils.ViewUtils;
import de.norsavex.sl.views.ProgressButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The crop panel's position doubles as screen state. A getY() of 0 means the panel is open, and
 * onBackPressed uses it to choose between closing the panel and leaving.
 */
public class SettingsProfileActivity extends PermissionActivity {

    private final String TAG = "SettingsProfileActivity";

    /**
     * Set to this in onCreate so the anonymous listeners and callbacks below have a Context to
     * pass on.
     */
    private Context mContext;

    @BindView(R.id.crop_layout)
    RelativeLayout cropLayout;
    @BindView(R.id.profil_name)
    EditText profileName;
    @BindView(R.id.profil_picture)
    ImageView profilePicture;
    @BindView(R.id.profile_pic_cropImageView)
    CropImageView cropImageView;
    @BindView(R.id.crop_layout_rotate_image_button)
    View cropLayoutRotateImageButton;
    @BindView(R.id.actionbar_back)
    ImageView actionbarBack;
    @BindView(R.id.actionbar_text_right)
    TextView actionbarText;
    @BindView(R.id.profile_picture_progressbar)
    ProgressBar profilePictureProgressbar;
    @BindView(R.id.theme_dark)
    ProgressButton buttonThemeDark;
    @BindView(R.id.theme_grey)
    ProgressButton buttonThemeGrey;
    @BindView(R.id.theme_gold)
    ProgressButton buttonThemeGold;

    /**
     * Holds the last cropped and scaled picture. It is set in onCropClick and read again inside
     * the upload-URL callback, so that callback compresses whatever the field holds when it runs.
     */
    private Bitmap bitmap = null;
    /**
     * init() adds the text watcher before initUser() fills the field, so initUser() clears this
     * flag after filling it.
     */
    private boolean mUsernameEdited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_profil);
        // Binding has to come before init() and initUser(), because both use the bound view
        // fields.
        ButterKnife.bind(this);
        mContext = this;
        // Registers the permission that onPictureClick checks before it opens the gallery.
        setPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        init();
        initUser();
    }

    private void init() {
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{profilePicture, cropLayoutRotateImageButton, buttonThemeDark, buttonThemeGrey, buttonThemeGold});

        ViewUtils.setViewsVisibility(new View[]{actionbarBack, actionbarText}, View.VISIBLE);
        actionbarText.setText(getString(R.string.settings_profil));

        // Posted so the panel has been laid out and getHeight() returns its real size. The
        // zero-duration move pushes it below its own height, and only then is it made visible, so
        // it never appears over the screen at start.
        cropLayout.post(new Runnable() {
            @Override
            public void run() {
                cropLayout.animate().translationY(cropLayout.getHeight()).setDuration(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        cropLayout.setVisibility(View.VISIBLE);
                    }
                }).start();
            }
        });

        profileName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the Done action saves and reports the event as handled. Other actions
                // return false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveUsername();
                    handled = true;
                }
                return handled;
            }
        });

        profileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving the field also saves, so a name is submitted without pressing Done.
                if (!hasFocus) {
                    saveUsername();
                }
            }
        });

        profileName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any change marks the name as edited, including the one made by setText.
                // onBackPressed saves on exit only when this flag is set.
                mUsernameEdited = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Each of the three theme buttons passes its SLTheme to setTheme, which restarts this
        // screen.
        buttonThemeDark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTheme(SLTheme.DARK);
            }
        }, true);

        buttonThemeGrey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTheme(SLTheme.GREY);
            }
        }, true);

        buttonThemeGold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTheme(SLTheme.GOLD);
            }
        }, true);
    }

    private void setTheme(SLTheme theme){
        // The theme is applied through the manager first. The activity is then relaunched so its
        // views are built again after the change.
        SLThemeManager.getInstance().applyTheme(mContext, theme);

        Intent intent = new Intent(mContext, SettingsProfileActivity.class);
        // CLEAR_TOP with NO_ANIMATION and overridePendingTransition(0,0) make the switch to the
        // new instance instant, and finish() removes the current one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0,0);
        finish();
    }

    private void initUser() {
        // A null user leaves the name empty. A null user or empty URL shows the default drawable
        // and hides the spinner.
        User currentUser = UserCache.getCurrentUser(SLApplication.getAppContext());
        if (currentUser != null) profileName.setText(currentUser.getDisplay_name());
        mUsernameEdited = false;
        String imageURL = currentUser != null ? currentUser.getImageURL() : null;

        if (!TextUtils.isEmpty(imageURL)) {
            // Fetch a fresh copy bypassing the cache, then reload the image
            PicassoHelper.getPicassoInstance(this)
                    .load(imageURL)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .fetch(new Callback() {
                        @Override
                        public void onSuccess() {
                            // Drops Picasso's cached entry for this URL so the reload below shows
                            // the freshly fetched image rather than the old one.
                            PicassoHelper.getPicassoInstance(mContext).invalidate(imageURL);
                            loadUserImage(imageURL);
                        }

                        @Override
                        public void onError() {
                        }
                    });
            // Shows whatever the cache already has without waiting. If the fresh fetch succeeds
            // its callback loads the image again, so the picture can be set twice.
            loadUserImage(imageURL);
        } else {
            hideProgressBar();
            profilePicture.setImageResource(R.drawable.unnamed_rounded);
        }

    }

    /**
     * Loads the URL into profilePicture, centre-cropped to a square of user_image_small. With no
     * placeholder, the view keeps its current content until the load ends. Both outcomes hide the
     * spinner, and a failure falls back to the default drawable.
     */
    private void loadUserImage(String imageURL) {
        PicassoHelper.getPicassoInstance(this)
                .load(imageURL)
                .centerCrop()
                .resizeDimen(R.dimen.user_image_small, R.dimen.user_image_small)
                .noPlaceholder()
                .into(profilePicture, new Callback() {
                    @Override
                    public void onSuccess() {
                        hideProgressBar();
                    }

                    @Override
                    public void onError() {
                        hideProgressBar();
                        profilePicture.setImageResource(R.drawable.unnamed_rounded);
                    }
                });
    }

    private void hideProgressBar() {
        // Fades the spinner out over 200 ms and sets it to GONE when the fade ends, so it stops
        // taking up layout space.
        profilePictureProgressbar
                .animate()
                .alpha(0F)
                .setDuration(200)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        profilePictureProgressbar.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .start();
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        // The click that caused the permission request is repeated here, so the gallery opens as
        // soon as the grant arrives.
        onPictureClick();
    }

    @OnClick(R.id.profil_picture)
    protected void onPictureClick() {
        // Without the permission this only asks for it. onPermissionsGranted calls this method
        // again after a grant.
        if (checkPermissions()) {

            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The result is handled in onActivityResult, which does not check the request code 0.
            startActivityForResult(galleryIntent, 0);

        } else {
            requestPermissions();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The panel is moved up to translationY 0 before the result code is checked. A cancelled
        // pick therefore opens the panel and then moves it straight back down.
        cropLayout.animate().translationY(0).setDuration(0).start();
        if (resultCode == RESULT_OK) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Resolves the picked content URI to a file path through the MediaStore DATA column,
            // then decodes that file. With a null cursor nothing further happens, and the panel
            // stays open showing its previous image.
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                cursor.close();

                Bitmap bitmap = BitmapFactory.decodeFile(filePath);

                // A picture without a readable file slides the panel back down, as a cancelled
                // pick does. Scaling applies when either side exceeds 1000 px. For example,
                // 1200x800 is scaled and 1000x1000 is used as is.
                if (bitmap == null) {
                    cropLayout.animate().translationY(cropLayout.getHeight()).setDuration(0).start();
                } else if (bitmap.getHeight() > 1000 || bitmap.getWidth() > 1000) {
                    cropImageView.setImageBitmap(ImageUtils.getSizedBitmap(bitmap, 1000));
                } else {

                    cropImageView.setImageBitmap(bitmap);
                }

            }
        } else {
            cropLayout.animate().translationY(cropLayout.getHeight()).setDuration(0).start();
        }

    }

    @OnClick(R.id.profile_crop)
    protected void onCropClick() {
        // Slides the panel down over 300 ms, and meanwhile the crop is taken, scaled with a 100 dp
        // target, shown at once and uploaded.
        cropLayout.animate().translationY(cropLayout.getHeight()).setDuration(300).start();
        bitmap = ImageUtils.getSizedBitmap(cropImageView.getCroppedBitmap(), AndroidUtils.dpToPx(mContext, 100));
        profilePicture.setImageBitmap(bitmap);
        saveProfilePicture();
    }

    @OnClick(R.id.crop_layout_rotate_image_button)
    protected void onCropLayoutRotateImageButtonClick() {
        // Each tap rotates the image in the crop view by another 90 degrees before cropping.
        cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
    }

    /**
     * Returns false only when the name fails the local length check, which lets onBackPressed keep
     * the user on this screen. A true result means a request was sent, not that the server
     * accepted it.
     */
    private boolean saveUsername() {
        KeyBoardUtils.hideKeyboard(mContext, profileName);

        final String name = profileName.getText().toString().trim();

        // Rejects names shorter than 5 characters after trimming. For example, "  abc  " trims to
        // 3 characters and gets the too-short message.
        if (name.isEmpty() || name.length() < 5) {
            DialogUtils.showAlertDialog(SettingsProfileActivity.this, getString((name.length() < 5) ? R.string.toast_username_too_short : R.string.toast_entry_error));
            return false;
        }

        UsersAPI.updateUsername(mContext, name, new UserListener() {
            @Override
            public void onSuccess(User user) {
                // On success the returned user replaces the cached one and the name is also stored
                // in preferences. A failure is ignored, so the field keeps showing the unsaved
                // name.
                UserCache.setCurrentUser(mContext, user);
                Preferences.setStringPreference(AppConstants.PREFS_KEY_NAME, name, mContext);
            }

            @Override
            public void onFailure(int statusCode, String reason) {

            }
        });
        return true;
    }

    /**
     * Works in two steps. UsersAPI supplies an upload URL, then the bitmap is compressed to JPEG
     * at quality 80 and sent with OkHttp as a PUT to that URL. Nothing happens while no crop has
     * been made.
     */
    private void saveProfilePicture() {
        if (bitmap != null) {
            UsersAPI.getProfilePictureUrl(mContext, new StringListener() {
                @Override
                public void onSuccess(String url) {

                    OkHttpClient client = new OkHttpClient();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), bitmapdata);

                    Request request = new Request.Builder()
                            .addHeader("Content-Type", "image/jpeg")
                            .addHeader("Charset", "UTF-8")
                            .url(url)
                            .put(body)
                            .build();

                    client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                        // OkHttp calls back on its own thread: the toasts go to the main thread.
                        @Override
                        public void onFailure(Request request, IOException e) {
                            showPictureToastOnUiThread();
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            try {
                                if (!response.isSuccessful()) {
                                    // A non-success status is thrown into the catch below, so it
                                    // is logged and toasted the same way as any other error.
                                    throw new Exception("Response not successful " + response.code());
                                }

                            } catch (Exception e) {
                                // getMessage() can be null, and "???" keeps the log call from
                                // getting a null message.
                                Log.e("SettProfAct_imgUpl", e.getMessage() == null ? "???" : e.getMessage());
                                showPictureToastOnUiThread();
                            }
                            // The body is closed on both the success and the error path, after any
                            // toast has been queued.
                            response.body().close();
                        }

                    });

                }

                @Override
                public void onFailure(int statusCode, String reason) {
                    // If the upload URL cannot be obtained, the same picture-failure toast is
                    // shown and nothing is uploaded.
                    AndroidUtils.showLongToast(mContext, R.string.toast_picture);
                }

            });
        }
    }

    private void showPictureToastOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.showLongToast(mContext, R.string.toast_picture);
            }
        });
    }

    @OnClick(R.id.actionbar_back)
    protected void onBackClick() {
        // The action-bar arrow takes the same path as the system back key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // An open panel (getY() 0) is only slid down over 300 ms. Otherwise an edited name is
        // saved first, and a name that fails the check keeps the user on this screen.
        if (cropLayout.getY() != 0) {
            KeyBoardUtils.hideKeyboard(mContext, profileName);

            boolean success = true;
            if (mUsernameEdited) {
                success = saveUsername();
            }
            if (success) {
                // Starts SettingsActivity explicitly with a slide-from-left transition rather than
                // returning through the back stack, then finishes this screen.
                startActivity(new Intent(mContext, SettingsActivity.class));
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
                finish();
            }
        } else {
            cropLayout.animate().translationY(cropLayout.getHeight()).setDuration(300).start();
        }
    }
}
