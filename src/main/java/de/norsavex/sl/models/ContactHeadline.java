/*
 * A section header row in the contact list: it carries only a caption, answers true to isHeadline,
 * and returns an empty phone number and a null user.
 */
package de.norsavex.sl.models;

import de.norrebex.slmapi.models.User;

public class ContactHeadline extends ContactListItem {

    private String name;

    public ContactHeadline(String name){
        this.name = name;
    }

    @Override
    public boolean isHeadline() {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isSLUser() {
        return false;
    }

    @Override
    public String getPhoneNumberFormatted() {
        return "";
    }

    @Override
    public User getUser(){
        return null;
    }
}
