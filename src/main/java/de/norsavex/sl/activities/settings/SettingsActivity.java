/*
 * Shows the settings menu, whose rows lead to sub-screens, an invitation message, an external page
 * and a tutorial reset. Each sub-screen row goes through startNextActivity, which starts the next
 * screen and finishes this one. Share fills an SMS body with one of three invitation texts, chosen
 * at random. Resetting tutorials only rewrites preferences. Back always returns to ChatsActivity.
 */
package de.norsavex.sl.activities.settings;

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
import de.norsavex.sl.activities.chats.ChatsActivity;
import de.norsavex.sl.activities.settings.account.SettingsAccountActivity;
import de.norsavex.sl.activities.settings.info.SettingsInfoActivity;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.ViewUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class SettingsActivity extends PermissionActivity {

    @BindView(R.id.chat_passwort_layout)
    RelativeLayout chatPasswortButton;
    @BindView(R.id.account_layout)
    RelativeLayout accountButton;
    @BindView(R.id.profil_layout)
    RelativeLayout profilButton;
    @BindView(R.id.info_layout)
    RelativeLayout infoButton;
    @BindView(R.id.share_layout)
    RelativeLayout shareButton;

    @BindView(R.id.actionbar_back)
    ImageView actionbarBack;
    @BindView(R.id.actionbar_text_right)
    TextView actionbarText;
    @BindView(R.id.fb_link)
    ImageView fbLinkButton;

    @BindView(R.id.option_reset_tutorials)
    View optionResetTutorials;
    @BindView(R.id.tutorial_reset)
    View resetTutorialsButton;

    private Context mContext;
    private final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);
        mContext = this;
        init();
    }


    /**
     * Only the six listed rows get the click background animation; the translation row and the
     * link icon do not. The right-hand action bar text is shown and set to the settings title.
     */
    private void init() {
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{
                infoButton,
                shareButton,
                profilButton,
                accountButton,
                chatPasswortButton,
                resetTutorialsButton
        });


        ViewUtils.setViewsVisibility(new View[]{actionbarBack,
                actionbarText}, View.VISIBLE);


        actionbarText.setText(getString(R.string.action_settings));


    }

    /**
     * Writes false under four literal keys and nothing else: no toast, no navigation. A screen
     * that reads any other key is unaffected.
     */
    @OnClick(R.id.tutorial_reset)
    protected void resetTutorials() {
        Preferences.setBooleanPreference("tutorial_chats_activity_played", false, mContext);
        Preferences.setBooleanPreference("tutorial_contacts_activity_played", false, mContext);
        Preferences.setBooleanPreference("tutorial_chat_messages_activity_played", false, mContext);
        Preferences.setBooleanPreference("tutorial_offline_played", false, mContext);


    }


    /**
     * This activity is finished after the start, so the new screen replaces it on the back stack
     * instead of sitting above it.
     */
    private void startNextActivity(Class activity) {
        startActivity(new Intent(mContext, activity));
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
        finish();
    }

    @OnClick(R.id.info_layout)
    protected void onInfoClick() {
        startNextActivity(SettingsInfoActivity.class);
    }

    @OnClick(R.id.share_layout)
    protected void onShareClick(){
        // The list holds exactly three texts, so nextInt(3) returns 0, 1 or 2 with equal chance;
        // for example, 1 selects invitation_text_2.
        List<String> invitationTexts = Arrays.asList(getResources().getString(R.string.invitation_text_1),
                getResources().getString(R.string.invitation_text_2),
                getResources().getString(R.string.invitation_text_3));
        Random rand = new Random();
        String text = invitationTexts.get(rand.nextInt(invitationTexts.size()));

        // The "sms:" URI carries no recipient; only the body text is supplied, through the
        // "sms_body" extra.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:"));
        intent.putExtra("sms_body", text);
        startActivity(intent);
    }

    @OnClick(R.id.profil_layout)
    protected void onProfilClick() {
        startNextActivity(SettingsProfileActivity.class);
    }

    @OnClick(R.id.fb_link)
    protected void onFBClick() {
        // The target URL comes from the fb_site string resource, so changing it needs no code
        // change.
        String url = getResources().getString(R.string.fb_site);
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
    }

    @OnClick(R.id.account_layout)
    protected void onAccountClick() {
        startNextActivity(SettingsAccountActivity.class);
    }


    @OnClick(R.id.translation_layout)
    protected void onTranslationClick() {
        startNextActivity(SettingsTranslationActivity.class);
    }

    @OnClick(R.id.chat_passwort_layout)
    protected void onChatPasswortClick() {
        startNextActivity(SettingsChatPasswortActivity.class);
    }

    @OnClick(R.id.actionbar_back)
    protected void onBackClick() {
        onBackPressed();
    }

    /**
     * Back is replaced by starting ChatsActivity with a left-to-right slide and finishing this
     * screen.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(mContext, ChatsActivity.class));
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        finish();
    }


}
