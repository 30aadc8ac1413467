package de.norsavex.sl.databases;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.telephony.PhoneNumberUtils;

import de.norrebex.slmapi.models.User;
import de.norsavex.sl.models.PhoneContact;
import de.norsavex.sl.utils.PermissionCompat;

import java.util.ArrayList;
import java.util.List;

/***
 * A helper class for reading out the Contacts on a device properly.
 ***/
public class PhoneContactsHelper {

    /***
     * Loads the phone contacts and excludes any contact, which is already registered as an SL user.
     * Every contact, which is not registered yet will be kept inside the returned list.
     *
     * @param context   The app context to read out the contacts.
     * @param slUsers   The list of SL users to exclude.
     * @return          A list of phone contacts, which do not have a corresponding SL user yet.
     ***/
    public @NonNull
    static List<PhoneContact> phoneContactsWithoutSLUser(@NonNull Context context, @NonNull List<User> slUsers) {
        // Without READ_CONTACTS this list is empty, so the result is empty too.
        List<PhoneContact> phoneContacts = getAllPhoneContacts(context);
        List<PhoneContact> returnAbleContacts = new ArrayList<>();

        for (PhoneContact phoneContact : phoneContacts) {
            boolean phoneUserIsUser = false;
            // Every contact is compared with every SL user, so the work grows with contacts times
            // users.
            for (User slUser : slUsers) {
                // compare ignores formatting such as spaces and dashes, so "0170 123" and
                // "0170-123" count as the same number.
                if (PhoneNumberUtils.compare(slUser.getPhone_number(), phoneContact.getPhoneNumberFormatted())) {
                    phoneUserIsUser = true;
                    break;
                }
            }

            if (!phoneUserIsUser) {
                returnAbleContacts.add(phoneContact);
            }
        }

        return returnAbleContacts;
    }

    /***
     * Get every Contact, which contains an actual name and a mobile phone number.
     *
     * @param context   The Android app context to read the contacts.
     * @return          A list of all phone contacts in the current user phone book.
     ***/
    public @NonNull
    static List<PhoneContact> getAllPhoneContacts(@NonNull Context context) {
        List<PhoneContact> phoneContacts = new ArrayList<>();

        // When the permission is missing, an empty list is returned instead of querying the
        // contacts provider.
        if (PermissionCompat.hasPermission(Manifest.permission.READ_CONTACTS)) {
            ContentResolver cr = context.getContentResolver();
            // Only contacts with a non-empty display name and at least one phone number are
            // returned, sorted by name ascending.
            Cursor contacts = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                    "((" + ContactsContract.Contacts.DISPLAY_NAME + ") NOTNULL) AND ("
                            + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
                            + ContactsContract.Contacts.DISPLAY_NAME + " != '' )", null,
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC");

            while (contacts != null && contacts.moveToNext()) {
                String id = contacts.getString(
                        contacts.getColumnIndex(ContactsContract.Contacts._ID));
                String name = contacts.getString(
                        contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                String phone = "";
                // One extra query runs per contact, limited to numbers of type mobile.
                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                                ContactsContract.CommonDataKinds.Phone.NUMBER},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND "
                                + ContactsContract.CommonDataKinds.Phone.TYPE + " = "
                                + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                        new String[]{id}, null);
                // If a contact has several mobile numbers, only the first row is used.
                if (pCur != null && pCur.moveToFirst()) {
                    phone = pCur.getString(pCur.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                if (pCur != null) {
                    pCur.close();
                }

                // Contacts that have phone numbers but no mobile number end up here with an empty
                // string and are dropped.
                if (phone.length() > 0) {
                    PhoneContact phoneContact = new PhoneContact(name, phone);
                    phoneContacts.add(phoneContact);
                }
            }
            if (contacts != null) {
                contacts.close();
            }
        }

        return phoneContacts;
    }
}
