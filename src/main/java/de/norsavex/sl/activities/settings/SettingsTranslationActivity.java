/*
 * Runs the translation settings screen, which stores three preferences (image row count, saving
 * images, showing Roman numerals) and shows a live image preview. init() loads each saved value
 * into its control before it attaches the change listener, so the initial values are not written
 * back. Moving the seek bar stores a row count from 2 to 7 and redraws the preview from the
 * bundled sample bitmap. Toggling Roman numerals stores the flag, loads every chat and
 * re-translates all of their stored messages on a background thread behind a progress dialog. The
 * back button always returns to SettingsActivity.
 */
package de.norsavex.sl.activities.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.Translator;
import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.models.User;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norsavex.sl.R;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.databases.MessagesDB;
import de.norsavex.sl.utils.AndroidUtils;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.TextUtils;
import de.norsavex.sl.utils.ViewUtils;
import de.norsavex.sl.views.AnimatedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsTranslationActivity extends PermissionActivity {

    private final String TAG = "SettingsTRanslationActivity";

    private int currentEncryptionSize = 7;

    @BindView(R.id.actionbar_back) ImageView actionbarBack;
    @BindView(R.id.actionbar_text_right) TextView actionbarText;
    @BindView(R.id.settings_top) View settingTop;
    @BindView(R.id.roman_numerals_switch) Switch romanNumeralsSwitch;
    @BindView(R.id.seekbar_image_translation) SeekBar translationSeekBar;
    @BindView(R.id.image_preview) AnimatedImageView imagePreview;
    @BindView(R.id.imagepreview_holder) RelativeLayout imagePreviewHolder;
    @BindView(R.id.acc_save_images_switch) Switch saveImageSwitch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_translation);
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        // Seek bar progress 0..5 maps to rows 2..7 through a fixed offset of 2.
        translationSeekBar.setMax(5);
        // The default is 7 rows. A stored 4 becomes progress 2, and any stored value outside 2..7
        // (for example 9 or 0) shows progress 5, which is 7 rows.
        int rows = Preferences.getIntPreference(Preferences.imageRowsKey, 7, this);
        if (rows <= 7 && rows >= 2) {
            translationSeekBar.setProgress(rows - 2);
        } else {
            translationSeekBar.setProgress(translationSeekBar.getMax());
        }
        // The listener is attached after setProgress, so the initial positioning neither writes
        // the preference nor redraws the preview.
        translationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores the row count as progress plus 2. Progress 3, for example, saves 5 rows.
                Preferences.setIntPreference(Preferences.imageRowsKey, progress + 2, SettingsTranslationActivity.this);
                // Reloads the original bitmap and clears the encrypted flag before
                // switchImage(true), so each change rebuilds the preview from the same unencrypted
                // start.
                imagePreview.setOriginalImage(BitmapFactory.decodeResource(getResources(),R.drawable.image_encryption_preview));
                imagePreview.getMessage().setEncrypted(false);
                imagePreview.switchImage(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // The preview width is the screen width minus 32dp. On a 1080px screen with density 3 this
        // is 1080 − 96 = 984px.
        imagePreview.setResizeSize(getResources().getDisplayMetrics().widthPixels - AndroidUtils.dpToPx(this, 32));
        // The preview needs the placeholder message from buildMessage before its original image is
        // set.
        imagePreview.setMessage(buildMessage(true));
        imagePreview.setOriginalImage(BitmapFactory.decodeResource(getResources(),R.drawable.image_encryption_preview));
        // Tapping anywhere in the holder toggles the preview with the same switchImage(true) call
        // the seek bar uses.
        imagePreviewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePreview.switchImage(true);
            }
        });

        ViewUtils.setOnClickBackgroundColorAnimation();

        actionbarText.setText(getString(R.string.settings_translation));
        ViewUtils.setViewsVisibility(new View[]{actionbarBack, actionbarText}, View.VISIBLE);

        // Image saving counts as on when the preference has never been written.
        saveImageSwitch.setChecked(Preferences.getBooleanPreference(Preferences.SAVE_IMAGES, true, this));
        saveImageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Preferences.setBooleanPreference(Preferences.SAVE_IMAGES, b, SettingsTranslationActivity.this);
            }
        });

        // Roman numerals also default to on. Every change, including switching back, triggers a
        // full re-translation.
        romanNumeralsSwitch.setChecked(Preferences.getBooleanPreference(Preferences.SHOW_ROMAN_NUMERALS, true, this));
        romanNumeralsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The dialog is indeterminate because the number of messages is not known yet. It
                // stays open until onPostExecute replaces its text.
                final ProgressDialog dialog = new ProgressDialog(SettingsTranslationActivity.this, R.style.MyAlertDialogStyle);
                dialog.setMessage(getResources().getString(R.string.translating_message));
                dialog.setIndeterminate(true);
                dialog.show();

                // The new setting is stored before any chat is loaded, so the translation pass
                // that follows runs after the preference has changed.
                Preferences.setShowRomanNumerals(isChecked,  SettingsTranslationActivity.this);

                // re-translate all stored messages
                MessagesDB.getInstance().getAllChats(new MessagesDB.LoadChatsInterface() {
                    @Override
                    public void onLoaded(final List<User> users) {
                        // Uses the thread pool executor, so this task does not wait behind other
                        // AsyncTasks queued on the default serial executor.
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... voids) {
                                for (User u : users) {
                                    // Users that are null or have an empty id are skipped because
                                    // their messages cannot be looked up by chat.
                                    if (u != null && !TextUtils.isEmpty(u.get_id())) {
                                        List<Message> messages = MessagesDB.getInstance().getMessagesFromChat(u.get_id(), -1, -1, true);
                                        for (Message m : messages) {
                                            m.getTranslated_content();
                                            // Each message is re-translated from its original
                                            // content and its list of words that were not
                                            // translated, overwriting the previous translated
                                            // text.
                                            m.setTranslated_content(new Translator(Translator.getLanguage(SettingsTranslationActivity.this)).translateString(m.getContent(), m.getNotTranslatedWords()));
                                        }
                                        // Writes each chat's changed messages back in a single
                                        // transaction, so the number of transactions equals the
                                        // number of chats and not the number of messages.
                                        SLMDB.getInstance().daoSession().getMessageDao().updateInTx(messages);
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                // Replaces the spinner with a transparent drawable, so only the
                                // success text stays visible.
                                final ProgressBar pb = (ProgressBar)dialog.findViewById(android.R.id.progress);
                                pb.setIndeterminateDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.setMessage(getResources().getString(R.string.translating_message_success));

                                // The handler is created in onPostExecute, on the main thread, so
                                // the dismissal runs there 1000 ms later.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                }, 1000);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
        });
    }

    @OnClick(R.id.actionbar_back)
    protected void onBackClick() {
        onBackPressed();
    }

    /**
     * Back starts SettingsActivity explicitly with a slide transition and finishes this screen,
     * instead of relying on the back stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, SettingsActivity.class));
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        finish();
    }

    /**
     * Builds a placeholder image message for the preview. clearText is passed straight into the
     * encrypted flag, and both users are empty User objects.
     */
    private Message buildMessage(boolean clearText) {
        String msg = "1";
        Message message = new Message();
        message.setCreated_at(new Date());
        message.setType(1);
        message.setContent("image");
        message.setLanguage(Locale.getDefault().getLanguage());
        message.setFrom_user(new User());
        message.setTo_user(new User());
        message.setEncrypted(clearText);
        message.setSent_state(Message.SentState.SENDING);

        List<String> notTranslatedWords = new ArrayList<>();
        // Translates the fixed text "1". The translator adds any words it could not translate to
        // notTranslatedWords.
        message.setTranslated_content(new Translator(Translator.getLanguage(this)).translateString(msg, notTranslatedWords));
        if (notTranslatedWords.size() > 0) {
            for (String s : notTranslatedWords) {
                // Each untranslated word is reported with the message's language. The null
                // listener means the outcome is not handled here.
                UsersAPI.addWord(getApplicationContext(), s, message.getLanguage(), null);
            }
        }
        return message;
    }

}
