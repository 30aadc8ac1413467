/*
 * Binds a flat list of contact items to a RecyclerView, where each item is either a section
 * headline or a contact row. The item's headline flag picks the view type, and the view type picks
 * both the inflated layout and which views the holder looks up. Contact rows of app users load
 * their profile picture through Picasso, trying the disk cache first and then the network. A
 * shared list of finished positions decides whether the loading spinner shows on rebind. Clicks on
 * contact rows go to an optional listener as the row's current adapter position.
 */
package de.norsavex.sl.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;

import de.norsavex.sl.R;
import de.norsavex.sl.models.ContactListItem;
import de.norsavex.sl.utils.PicassoHelper;
import de.norsavex.sl.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactsViewHolder> {

    private Context mContext;
    private ContactsAdapter.ContactsItemClickListener mItemClickListener;

    public static final int VIEWTYPE_HEADLINE = 0;
    public static final int VIEWTYPE_CONTACT = 1;

    /**
     * Adapter positions whose picture load has ended, by success or by final failure; entries are
     * only ever added, never removed, and may repeat.
     */
    private List<Integer> picsLoadedList = new ArrayList<>();
    public ContactsAdapter(Context context, @NonNull List<ContactListItem> contacts) {
        this(context);
        contactList = contacts;
    }

    private ContactsAdapter(Context context) {
        mContext = context;
    }

    private List<ContactListItem> contactList;

    public void setItemClickListener(ContactsAdapter.ContactsItemClickListener listener) {
        mItemClickListener = listener;
    }

    public ContactListItem getItem(int position) {
        return contactList.get(position);
    }

    /**
     * Scans rows in order and notifies only the first whose user id equals the given id ignoring
     * case. A row whose check throws is skipped and the scan continues; with no match nothing is
     * notified.
     */
    public void invalidateItem(String id) {
        for(int i = 0; i< getItemCount();i++) {
            try {
                ContactListItem item = getItem(i);
                if(item.getUser().get_id().equalsIgnoreCase(id)) {
                    notifyItemChanged(i);
                    break;
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isHeadline() ? VIEWTYPE_HEADLINE : VIEWTYPE_CONTACT;
    }

    @Override
    public ContactsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case VIEWTYPE_HEADLINE:
                v = LayoutInflater.from(mContext).inflate(R.layout.sl_contacts_item_headline, parent, false);
                break;
            case VIEWTYPE_CONTACT:
                v = LayoutInflater.from(mContext).inflate(R.layout.sl_contacts_item_contact, parent, false);
                break;
            default:
                return null;
        }

        return new ContactsViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final ContactsViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEWTYPE_HEADLINE:
                ContactListItem headline = getItem(position);
                holder.headlineText.setText(headline.getName());
                // A headline row gets no touch or click handling, so tapping it does nothing.
                holder.itemView.setOnTouchListener(null);
                holder.itemView.setOnClickListener(null);
                break;
            case VIEWTYPE_CONTACT:
                final ContactListItem contactDetails = getItem(position);

                holder.contactName.setText(contactDetails.getName());
                holder.contactPhonenumber.setText(contactDetails.getPhoneNumberFormatted());
                // App users show only their name; other contacts also show their phone number.
                holder.contactPhonenumber.setVisibility(contactDetails.isSLUser() ? View.GONE : View.VISIBLE);

                if(contactDetails.isSLUser()) {
                    // A drawable already present means the holder showed a picture before, so the
                    // spinner starts hidden.
                    if(holder.profilePicture.getDrawable() != null) {
                        holder.imageLoadingProgressBar.setVisibility(View.GONE);
                    }
                    // The first attempt reads only Picasso's disk cache (NetworkPolicy.OFFLINE). A
                    // miss or error falls through to onError, which reloads from the network
                    // without reading the disk cache.
                    PicassoHelper.getPicassoInstance(mContext).load(contactDetails.getUser().getImageURL())
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .centerCrop().placeholder(R.drawable.unnamed_rounded)
                            .resizeDimen(R.dimen.user_image_small, R.dimen.user_image_small)
                            .into(holder.profilePicture, new Callback() {
                                @Override
                                public void onSuccess() {
                                    holder.imageLoadingProgressBar.setVisibility(View.GONE);
                                    // getAdapterPosition is read when the load ends, so the
                                    // recorded index is the row's position at that moment, not the
                                    // position it was bound at.
                                    picsLoadedList.add(holder.getAdapterPosition());
                                }

                                @Override
                                public void onError() {
                                            PicassoHelper.getPicassoInstance(mContext).load(contactDetails.getUser().getImageURL())
                                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                                    .centerCrop().placeholder(R.drawable.unnamed_rounded)
                                                    .resizeDimen(R.dimen.user_image_small, R.dimen.user_image_small)
                                                    .into(holder.profilePicture, new Callback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            holder.imageLoadingProgressBar.setVisibility(View.GONE);
                                                            picsLoadedList.add(holder.getAdapterPosition());
                                                        }

                                                        @Override
                                                        public void onError() {
                                                            holder.imageLoadingProgressBar.setVisibility(View.GONE);
                                                            picsLoadedList.add(holder.getAdapterPosition());
                                                        }
                                                    });

                                }
                            });
                    // This runs after into() returns. If Picasso already finished, e.g. from its
                    // memory cache, the callback has recorded the position and the spinner stays
                    // hidden. Otherwise the spinner shows until a callback hides it.
                    if(!picsLoadedList.contains(position)) {
                        holder.imageLoadingProgressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Non-users always get the placeholder and no spinner, which also replaces any
                    // picture left in a recycled holder.
                    holder.profilePicture.setImageResource(R.drawable.unnamed_rounded);
                    holder.imageLoadingProgressBar.setVisibility(View.GONE);
                }



                ViewUtils.setOnClickBackgroundColorAnimation(holder.itemView);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mItemClickListener != null) {
                            // The position is read at click time, so it stays correct after items
                            // move; with no listener set the click is ignored.
                            mItemClickListener.onItemClicked(holder.getAdapterPosition());
                        }
                    }
                });

                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return contactList == null ? 0 : contactList.size();
    }

    public interface ContactsItemClickListener {
        void onItemClicked(int position);
    }

    public static class ContactsViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds the same view as the superclass's itemView.
         */
        View itemView;

        TextView headlineText;

        ImageView profilePicture;
        ImageView slIcon;
        TextView contactName;
        TextView contactPhonenumber;
        View slIconTapArea;
        View imageLoadingProgressBar;

        public ContactsViewHolder(View itemView, int viewType) {
            super(itemView);
            this.itemView = itemView;

            // Only the views of the given type are looked up and the other type's fields stay
            // null, so a holder must only be bound to items of the type it was created with.
            switch (viewType) {
                case VIEWTYPE_HEADLINE:
                    headlineText = (TextView) itemView.findViewById(R.id.contacts_item_headline_text);
                    break;
                case VIEWTYPE_CONTACT:
                    profilePicture = (ImageView) itemView.findViewById(R.id.contacts_item_contact_image);
                    slIcon = (ImageView) itemView.findViewById(R.id.contacts_item_contact_sl_icon);
                    contactName = (TextView) itemView.findViewById(R.id.contacts_item_contact_name);
                    contactPhonenumber = (TextView) itemView.findViewById(R.id.contacts_item_contact_phonenumber);
                    slIconTapArea = itemView.findViewById(R.id.contacts_item_contact_sl_icon_border);
                    imageLoadingProgressBar = itemView.findViewById(R.id.contacts_item_contact_image_loading_bar);
                    break;
            }
        }
    }
}
