/*
 * A contact-list row for a device contact that has no User. It keeps its own name and raw number,
 * formats the number through Utils on each call, and reports itself as neither a headline nor an
 * SL user.
 */
package de.norsavex.sl.models;

import de.norrebex.slmapi.models.User;
import de.norsavex.sl.utils.Utils;

public class PhoneContact extends ContactListItem {

    private String name;
    private String phonenumber;

    public PhoneContact(String name, String phonenumber){
        this.name = name;
        this.phonenumber = phonenumber;
    }

    @Override
    public boolean isHeadline() {
        return false;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean isSLUser() {
        return false;
    }

    @Override
    public String getPhoneNumberFormatted() {
        return Utils.getFormattedPhoneNumberInternational(this.phonenumber);
    }

    @Override
    public User getUser() {
        return null;
    }
}
