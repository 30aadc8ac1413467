/*
 * Shows the phone's contacts in a list, lets the user filter them by name, and opens either a chat
 * or an SMS draft for a tapped contact. After the contacts permission is granted, and again on
 * every resume, ContactsCache supplies contacts that init filters and copies into two lists:
 * mAllContactsListItems holds everything, while mContactsListItems backs the adapter and holds
 * what is on screen. Search narrows the shown list from the full one, pull-to-refresh reloads
 * both, and isReloading keeps a second init from running until the first has filled the lists.
 * When started with a message extra, a tap forwards that message instead of sending an invitation.
 */
package de.norsavex.sl.activities;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;

import de.norrebex.slmapi.cache.UserCache;
import de.norrebex.slmapi.models.Message;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.chats.ChatMessagesActivity;
import de.norsavex.sl.activities.chats.ChatsActivity;
import de.norsavex.sl.adapter.ContactsAdapter;
import de.norsavex.sl.application.ContactsCache;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.models.ContactListItem;
import de.norsavex.sl.utils.PermissionCompat;
import de.norsavex.sl.utils.PicassoHelper;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ContactsActivity extends PermissionActivity {

    @BindView(R.id.activity_contacts_contacts_list)
    RecyclerView contacts_list;

    @BindView(R.id.activity_contacts_progress)
    ProgressBar loading_bar;

    @BindView(R.id.actionbar_back)
    View actionbar_back_button;

    @BindView(R.id.actionbar_logo_layout)
    RelativeLayout actionbar_logo_layout;

    @BindView(R.id.actionbar_text_right)
    TextView actionbar_text;

    @BindView(R.id.actionbar_search)
    ImageView actionbar_search;

    @BindView(R.id.actionbar_search_edittext)
    EditText actionbar_search_edittext;

    @BindView(R.id.actionbar_cross_icon)
    ImageView actionbar_cross_icon;

    @BindView(R.id.no_contacts_text)
    TextView noContactsText;

    @BindView(R.id.activity_contacts_swipe_refresh_layout)
    SwipeRefreshLayout contacts_swipe_refresh_layout;

    @BindView(R.id.activity_contacts_actionbar)
    View actionbar;

    private ContactsAdapter mAdapter;

    /**
     * Handed to the adapter at construction and only ever cleared and refilled in place, never
     * reassigned, with notifyDataSetChanged called after each change.
     */
    private List<ContactListItem> mContactsListItems = new ArrayList<>();
    /**
     * Full filtered contact list that search reads from; showContactList(null) copies it back into
     * the shown list.
     */
    private List<ContactListItem> mAllContactsListItems = new ArrayList<>();

    /**
     * Message passed in under ChatMessagesActivity.SEND_TO_MESSAGE; when set, taps forward it and
     * the back button skips opening the chats screen.
     */
    private Message sendToMessage = null;

    /**
     * Set at the start of init and cleared only once the lists have been filled, so overlapping
     * calls from onPermissionsGranted and onResume run the setup once.
     */
    private boolean isReloading = false;
    // The search field's watcher; each init replaces it instead of adding another.
    private TextWatcher mSearchWatcher;

    /**
     * Per screen, so a new ContactsActivity starts out of search mode.
     * Refresh, the search button and back all read this field.
     */
    private boolean inSearchMode = false;

    /**
     * Binds the views and asks for READ_CONTACTS; the loading itself is left to
     * onPermissionsGranted and onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        ButterKnife.bind(this);

        setPermissions(new String[]{ Manifest.permission.READ_CONTACTS });
        requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS });

        // Reads an optional message to forward from the extras; without one, taps on contacts
        // without an account send an invitation.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Message message = (Message) getIntent().getExtras().getSerializable(ChatMessagesActivity.SEND_TO_MESSAGE);
            if (message != null)
                sendToMessage = message;
        }
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();

        // Hides the empty-list hint before loading; init shows it again only if the filtered
        // result is empty.
        noContactsText.setVisibility(View.INVISIBLE);
        ContactsCache.syncPhoneNumbers(new ContactsCache.LoadContactsCallback() {
            @Override
            public void onLoadFinished(List<ContactListItem> contacts) {
                init(contacts);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Syncs on every resume as well, so contact changes made while the screen was away appear;
        // if an earlier init is still loading, isReloading turns this call into a no-op.
        ContactsCache.syncPhoneNumbers(new ContactsCache.LoadContactsCallback() {
            @Override
            public void onLoadFinished(List<ContactListItem> contacts) {
                init(contacts);
            }
        });
    }

    /**
     * Sets up the action bar, refresh, adapter, click handling, tutorial and search watcher, then
     * fills the lists either from the given contacts or, when null, from a background load. Each
     * run builds a new adapter over the same backing list.
     */
    private void init(@Nullable List<ContactListItem> contacts) {
        if (!isReloading) {
            isReloading = true;

            // Hides the hint only when both lists already hold items from an earlier load.
            if (mContactsListItems.size() != 0 && mAllContactsListItems.size() != 0)
                noContactsText.setVisibility(View.INVISIBLE);

            // init of actionbar
            ViewUtils.setOnClickBackgroundColorAnimation(actionbar_back_button);
            ViewUtils.showViews(actionbar_back_button, actionbar_text);
            actionbar_text.setText(R.string.action_contacts);
            actionbar_search.setVisibility(View.VISIBLE);


            contacts_swipe_refresh_layout.setColorSchemeResources(R.color.sl_orange, R.color.sl_grey);
            contacts_swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Refresh reloads nothing while searching; the else branch only stops the
                    // spinner.
                    if (!inSearchMode) {
                        // The layout stays frozen while the reload runs so the list does not
                        // relayout mid-update; each branch below unfreezes it and stops the
                        // spinner.
                        contacts_list.setLayoutFrozen(true);
                        try {
                            ContactsCache.getInstance().getContacts(new ContactsCache.LoadContactsCallback() {
                                @Override
                                public void onLoadFinished(final List<ContactListItem> contacts) {
                                    // List and adapter changes are moved onto the UI thread, where
                                    // views and the adapter's backing list are touched everywhere
                                    // else.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Each list gets its own filtered copy of the same
                                            // fresh contacts.
                                            mAllContactsListItems.clear();
                                            mAllContactsListItems.addAll(filterContactList(contacts));

                                            mContactsListItems.clear();
                                            mContactsListItems.addAll(filterContactList(contacts));

                                            if (mAdapter != null) {
                                                // Clearing the recycled pool stops old row holders
                                                // from being reused with stale content after the
                                                // full data change.
                                                contacts_list.getRecycledViewPool().clear();
                                                mAdapter.notifyDataSetChanged();
                                            }

                                            // Once the new data is shown, profile images are
                                            // fetched again to refresh cached pictures.
                                            updateUserImageCache();

                                            contacts_list.setLayoutFrozen(false);
                                            contacts_swipe_refresh_layout.setRefreshing(false);

                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            // A failure thrown straight from getContacts still unfreezes the list
                            // and stops the spinner, so the screen does not stay locked.
                            contacts_list.setLayoutFrozen(false);
                            contacts_swipe_refresh_layout.setRefreshing(false);
                            Log.e("CONTACTS_ACTIVITY", "error loading contacts: " + e.getLocalizedMessage());
                        }
                    } else {
                        contacts_list.setLayoutFrozen(false);
                        contacts_swipe_refresh_layout.setRefreshing(false);
                    }
                }
            });

            // init of adapter
            contacts_list.setHasFixedSize(true);
            contacts_list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            mAdapter = new ContactsAdapter(mContext, mContactsListItems);

            mAdapter.setItemClickListener(new ContactsAdapter.ContactsItemClickListener() {
                @Override
                public void onItemClicked(int position) {
                    if (mAdapter != null) {
                        // Headline rows and positions without an item do nothing.
                        ContactListItem item = mAdapter.getItem(position);
                        if (item == null || item.isHeadline())
                            return;
                        // A contact with an account opens its chat by user id, passing
                        // sendToMessage along when present; this screen reports RESULT_OK and
                        // finishes first.
                        if (item.isSLUser()) {
                            try {
                                setResult(RESULT_OK);
                                finish();
                                Intent intent = new Intent(ContactsActivity.this, ChatMessagesActivity.class);
                                intent.putExtra(ChatMessagesActivity.EXTRA_CHAT_ID, item.getUser().get_id());
                                if (sendToMessage != null)
                                    intent.putExtra(ChatMessagesActivity.SEND_TO_MESSAGE, sendToMessage);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
                            } catch (Exception ex) {
                            }
                        } else {
                            try {
                                // Other contacts get an SMS draft: a random invitation when
                                // nothing is being forwarded, otherwise the message text, using
                                // the translated content when the message is encrypted.
                                String text = "";
                                if (sendToMessage == null) {
                                    List<String> invitationTexts = Arrays.asList(getResources().getString(R.string.invitation_text_1), getResources().getString(R.string.invitation_text_2), getResources().getString(R.string.invitation_text_3));
                                    Random rand = new Random();
                                    // nextInt(3) returns 0, 1 or 2 with equal chance, so each of
                                    // the three invitation texts is equally likely.
                                    text = invitationTexts.get(rand.nextInt(invitationTexts.size()));
                                } else if (sendToMessage.isEncrypted()) {
                                    text = sendToMessage.getTranslated_content();
                                } else {
                                    text = sendToMessage.getContent();
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The sms: URI carries the formatted number and sms_body prefills
                                // the draft; the screen stays open after an invitation but closes
                                // after a forward.
                                intent.setData(Uri.parse("sms:" + item.getPhoneNumberFormatted()));
                                intent.putExtra("sms_body", text);
                                startActivity(intent);
                                if (sendToMessage != null)
                                    finish();
                            } catch (Exception ex) {

                            }
                        }
                    }
                }
            });
            contacts_list.setAdapter(mAdapter);

            // Posted to the list's queue, so the first fill runs on the UI thread after the setup
            // above.
            contacts_list.post(new Runnable() {
                @Override
                public void run() {
                    // The spinner only shows when nothing is listed yet, so a reload over an
                    // existing list does not flash it.
                    if (contacts_list.getAdapter().getItemCount() == 0)
                        loading_bar.setVisibility(View.VISIBLE);

                    // Contacts passed in from the sync callback are used directly; null means
                    // loading from the cache in the background.
                    if (contacts != null) {
                        List<ContactListItem> filtered = filterContactList(contacts);
                        mAllContactsListItems.clear();
                        mAllContactsListItems.addAll(filtered);

                        mContactsListItems.clear();
                        mContactsListItems.addAll(filtered);

                        if (mAdapter != null) {
                            contacts_list.getRecycledViewPool().clear();
                            mAdapter.notifyDataSetChanged();
                        }

                        loading_bar.setVisibility(View.GONE);

                        if (mContactsListItems.size() == 0 && mAllContactsListItems.size() == 0)
                            noContactsText.setVisibility(View.VISIBLE);

                        // Clearing the flag here, after the lists are filled, lets the next init
                        // run.
                        isReloading = false;
                    } else {
                        // doInBackground reads and filters contacts off the UI thread, while
                        // onPreExecute and onPostExecute update the views on it. Unlike the direct
                        // path, this one also refreshes profile images.
                        new AsyncTask<Void, Void, List<ContactListItem>>() {

                            @Override
                            protected void onPostExecute(List<ContactListItem> contactListItems) {
                                super.onPostExecute(contactListItems);
                                // The result was already filtered in doInBackground, so it is
                                // copied into both lists as is.
                                mAllContactsListItems.clear();
                                mAllContactsListItems.addAll(contactListItems);

                                mContactsListItems.clear();
                                mContactsListItems.addAll(contactListItems);

                                if (mAdapter != null) {
                                    contacts_list.getRecycledViewPool().clear();
                                    mAdapter.notifyDataSetChanged();
                                }

                                updateUserImageCache();

                                loading_bar.setVisibility(View.GONE);

                                if (mContactsListItems.size() == 0 && mAllContactsListItems.size() == 0)
                                    noContactsText.setVisibility(View.VISIBLE);

                                isReloading = false;
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                if (contacts_list.getAdapter().getItemCount() == 0)
                                    loading_bar.setVisibility(View.VISIBLE);

                            }

                            @Override
                            protected List<ContactListItem> doInBackground(Void... voids) {
                                return filterContactList(ContactsCache.getContacts());
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });

            noContactsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the empty hint asks for the permission again, but only if it is
                    // still missing.
                    if (!PermissionCompat.hasPermission(Manifest.permission.READ_CONTACTS))
                        requestPermissions(new String[] { Manifest.permission.READ_CONTACTS });
                }
            });

            // The tutorial overlay shows only while the preference is unset; setting it right
            // after showing keeps later inits from showing it again.
            if (!Preferences.getBooleanPreference("tutorial_contacts_activity_played", mContext)) {
                String text = getResources().getString(R.string.tutorial_contacts_activity_title) + getResources().getString(R.string.tutorial_contacts_activity);
                new ShowcaseView.Builder(this).setContentTitle(R.string.tutorial_title).setContentText(text).setStyle(R.style.ShowcaseViewTutorial).withMaterialShowcase().build().show();
                Preferences.setBooleanPreference("tutorial_contacts_activity_played", true, mContext);
            }

            actionbar_search_edittext.removeTextChangedListener(mSearchWatcher);
            mSearchWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit reruns the search over the full list from scratch; a blank or
                    // whitespace-only query restores the whole list.
                    String searchString = actionbar_search_edittext.getText().toString().trim();
                    if (!searchString.isEmpty() && searchString.length() > 0) {
                        List<ContactListItem> searchedContacts = getContactsContainingString(searchString);
                        showContactList(searchedContacts);
                    } else {
                        showContactList(null);
                    }
                }
            };
            actionbar_search_edittext.addTextChangedListener(mSearchWatcher);
        }
    }

    /**
     * For each shown item, downloads its user's image without using cached copies. On success it
     * drops the old Picasso entry, the adapter's row for that user, and Fresco's memory and both
     * disk cache entries for that URL, so the next draw loads the fresh image.
     */
    private void updateUserImageCache() {
        for (int i = 0; i < mContactsListItems.size(); i++) {
            final ContactListItem item = mContactsListItems.get(i);
            // Any exception while reading one item's user or starting its fetch is swallowed, and
            // the loop goes on with the next item.
            try {
                final String userId = item.getUser().get_id();
                final String imageUrl = item.getUser().getImageURL();
                PicassoHelper.getPicassoInstance(mContext)
                        .load(imageUrl)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .fetch(new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                PicassoHelper.getPicassoInstance(mContext).invalidate(imageUrl);

                                if (mAdapter != null)
                                    mAdapter.invalidateItem(userId);

                                Fresco.getImagePipeline().evictFromCache(Uri.parse(imageUrl));
                                Fresco.getImagePipelineFactory().getMainFileCache().remove(new SimpleCacheKey(imageUrl));
                                Fresco.getImagePipelineFactory().getSmallImageFileCache().remove(new SimpleCacheKey(imageUrl));
                            }

                            @Override
                            public void onError() {

                            }
                        });
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Replaces the shown list with the given one, or with the full list when null;
     * mAllContactsListItems is not changed here.
     */
    private void showContactList(List<ContactListItem> list) {
        mContactsListItems.clear();
        if (list != null)
            mContactsListItems.addAll(list);
        else
            mContactsListItems.addAll(mAllContactsListItems);

        if (mAdapter != null) {
            contacts_list.getRecycledViewPool().clear();
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Case-insensitive name match over the full list that keeps a headline only if some contact
     * under it matches. A headline is added when reached and dropped when the next headline or the
     * end shows it got no match. For [H1, Anna, Alex, H2, Ben] and query "al": H1 is added, Alex
     * matches, H2 is added, Ben fails, and at the last item the trailing H2 is removed, giving
     * [H1, Alex].
     */
    private List<ContactListItem> getContactsContainingString(String searchString) {
        List<ContactListItem> searchedContacts = new ArrayList<>();
        for (ContactListItem item : mAllContactsListItems) {
            if (item.isHeadline()) {
                // A headline right after another headline means the earlier one had no matches, so
                // it is replaced.
                if (searchedContacts.size() > 0 && (searchedContacts.get(searchedContacts.size() - 1).isHeadline()))
                    searchedContacts.remove(searchedContacts.size() - 1);

                searchedContacts.add(item);
            }
            else if (item.getName().toLowerCase().contains(searchString.toLowerCase()))
                searchedContacts.add(item);

            // At the last element, found by identity, a headline still at the end of the result
            // has nothing under it and is removed.
            if (mAllContactsListItems.size() > 0 && (item == mAllContactsListItems.get(mAllContactsListItems.size() - 1)) && searchedContacts.size() > 0 && searchedContacts.get(searchedContacts.size() - 1).isHeadline())
                searchedContacts.remove(searchedContacts.size() - 1);

        }

        return searchedContacts;
    }

    /**
     * Copies the list without the signed-in user's own entry, keeping order; an empty input gives
     * an empty list.
     */
    private List<ContactListItem> filterContactList(List<ContactListItem> contacts) {
        List<ContactListItem> contactList = new ArrayList<>();
        for (ContactListItem contact : contacts)
            if (contact.isSLUser() && contact.getUser().get_id().equals(UserCache.getCurrentUser(SLApplication.getAppContext()).get_id()))
                continue;
            else
                contactList.add(contact);

        return contactList;
    }

    @OnClick(R.id.actionbar_search)
    protected void onSearchButtonClick() {
        // Ignored while already searching.
        if (!inSearchMode)
            enableSearchActionbar();
    }

    /**
     * Swaps the logo, title and search icon for the search field and clear icon, with 400 ms
     * fades.
     */
    private void enableSearchActionbar() {
        actionbar_logo_layout.setVisibility(View.GONE);
        actionbar_text.setVisibility(View.GONE);
        actionbar_search.setVisibility(View.GONE);

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(400);
        fadeOut.setFillAfter(true);

        ViewUtils.setAnimationOnViews(fadeOut, actionbar_logo_layout, actionbar_text, actionbar_search);

        inSearchMode = true;
        // Swipe refresh is turned off while searching, alongside the refresh listener's own
        // inSearchMode check.
        contacts_swipe_refresh_layout.setEnabled(false);

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(400);
        fadeIn.setFillAfter(true);

        ViewUtils.setAnimationOnViews(fadeIn, actionbar_search_edittext, actionbar_cross_icon);

        actionbar_search_edittext.setVisibility(View.VISIBLE);
        actionbar_cross_icon.setVisibility(View.VISIBLE);
        // Clearing the text fires the search watcher, which shows the full list before the user
        // types.
        actionbar_search_edittext.setText("");
        actionbar_search_edittext.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it.
        imm.showSoftInput(actionbar_search_edittext, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Restores the normal action bar with its back button and turns refresh back on; clearing the
     * query makes the watcher refill the full list.
     */
    private void setDefaultContactsActionbar() {

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(400);
        fadeIn.setFillAfter(true);

        ViewUtils.setAnimationOnViews(fadeIn, actionbar_logo_layout, actionbar_text, actionbar_search);

        actionbar_logo_layout.setVisibility(View.VISIBLE);
        actionbar_text.setVisibility(View.VISIBLE);
        actionbar_search.setVisibility(View.VISIBLE);
        actionbar_back_button.setVisibility(View.VISIBLE);

        inSearchMode = false;
        contacts_swipe_refresh_layout.setEnabled(true);

        actionbar_search_edittext.setVisibility(View.GONE);
        actionbar_cross_icon.setVisibility(View.GONE);
        actionbar_search_edittext.setText("");

        // The fade-out starts from the view's current alpha and is skipped when that alpha is
        // already zero.
        if (actionbar_search_edittext.getAlpha() > 0.0f) {
            float currentAlpha = actionbar_search_edittext.getAlpha();
            AlphaAnimation fadeOut = new AlphaAnimation(currentAlpha, 0.0f);
            fadeOut.setDuration(400);
            fadeOut.setFillAfter(true);

            ViewUtils.setAnimationOnViews(fadeOut, actionbar_search_edittext);
        }

        if (actionbar_cross_icon.getAlpha() > 0.0f) {
            float currentAlpha = actionbar_cross_icon.getAlpha();
            AlphaAnimation fadeOut = new AlphaAnimation(currentAlpha, 0.0f);
            fadeOut.setDuration(400);
            fadeOut.setFillAfter(true);

            ViewUtils.setAnimationOnViews(fadeOut, actionbar_cross_icon);
        }

        // Focus is cleared and the keyboard is hidden through the field's window token.
        actionbar_search_edittext.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(actionbar_search_edittext.getWindowToken(), 0);
    }

    @OnClick(R.id.actionbar_cross_icon)
    protected void onCrossIconClick() {
        // Only clears the query; search mode stays on and the watcher shows the full list again.
        actionbar_search_edittext.setText("");
    }

    @OnClick(R.id.actionbar_back)
    protected void onBackButtonClick() {


        // In search mode, back leaves the search instead of the screen and shows the full list
        // again.
        if (inSearchMode) {
            inSearchMode = false;
            setDefaultContactsActionbar();
            showContactList(null);
        } else {
            // Without a message to forward, back opens the chats screen before finishing; when
            // forwarding, it only finishes.
            if (sendToMessage == null) {
                startActivity(new Intent(this, ChatsActivity.class));
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
            }
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        // System back runs the same logic as the action bar back button, including leaving search
        // mode first.
        onBackButtonClick();
    }

}
