/*
 * Holds the views of one chat-list row for a RecyclerView, together with the RUserID string passed
 * in. The views are looked up once in the constructor from the item layout. setSelected switches
 * the row background between the theme's chat input box colour and transparent.
 */
package de.norsavex.sl.activities.chats;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.norsavex.sl.R;
import de.norsavex.sl.application.theme.SLThemeManager;

public class RowController extends RecyclerView.ViewHolder {
    public ImageView profilePicture, profilePictureCircle;
    public TextView chatName, chatWhen;
    public TextView chatMessagePreview;
public TextView badge;
    public View badgeLayout;
    public String mRUserID;
    private RelativeLayout rootChatLayout;

    public RowController(@NonNull View itemView, String RUserID) {
        super(itemView);

        // Each lookup is cast to the expected view type, so a different view type under one of
        // these ids throws ClassCastException. An id that is missing leaves its field null.
        profilePicture = (ImageView) itemView.findViewById(R.id.chatitem_image);
        profilePictureCircle = (ImageView) itemView.findViewById(R.id.chatitem_image_circle);
        chatName = (TextView) itemView.findViewById(R.id.chatitem_name);
        chatMessagePreview = (TextView) itemView.findViewById(R.id.chatitem_message_preview);
        chatWhen = ((TextView) itemView.findViewById(R.id.chatitem_message_when));

        mRUserID = RUserID;

        rootChatLayout = ((RelativeLayout) itemView.findViewById(R.id.root_chat_item_layout));

        badge = ((TextView) itemView.findViewById(R.id.chatitem_badge));
        badgeLayout = itemView.findViewById(R.id.chatitem_badge_layout);
    }

    public void setSelected(Context context, boolean selected) {
        if(selected) {
            // The highlight colour is resolved from a theme attribute on each call, so it follows
            // the active theme. The unselected state uses a fixed colour resource instead.
            rootChatLayout.setBackgroundColor(SLThemeManager.getThemedColorByAttr(context, R.attr.chatInputBoxColor));
        } else {
            rootChatLayout.setBackgroundResource(R.color.sl_transparent);
        }
    }
}
