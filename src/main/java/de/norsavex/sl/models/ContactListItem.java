/*
 * Base row of the contact list, wrapping an optional User. isSLUser is true only when a user was
 * given, and the name and phone getters read from that user.
 */
package de.norsavex.sl.models;

import de.norrebex.slmapi.models.User;
import de.norsavex.sl.utils.Utils;

public class ContactListItem {

    private User user;

    public ContactListItem(User user){
        this.user = user;
    }

    public ContactListItem(){}



    public String getName(){
        return this.user.getDisplay_name();
    }

    public boolean isSLUser(){
        return this.user != null;
    }

    public String getPhoneNumberFormatted() {
        return Utils.getFormattedPhoneNumberInternational(user.getPhone_number());
    }

    public User getUser(){
        return user;
    }

    public boolean isHeadline(){
        return false;
    }

}
