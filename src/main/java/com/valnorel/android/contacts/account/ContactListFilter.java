package com.valnorel.android.contacts.account;

import android.content.SharedPreferences;
import android.provider.ContactsContract;

/**
 * Which contacts the contact list shows: all of them, or only those with a phone number. The
 * choice is kept in the app's preferences under filter.type.
 */
public final class ContactListFilter {

    public static final int FILTER_TYPE_ALL_ACCOUNTS = -2;
    public static final int FILTER_TYPE_WITH_PHONE_NUMBERS_ONLY = -5;

    private static final String KEY_FILTER_TYPE = "filter.type";

    private final int filterType;

    public ContactListFilter(int filterType) {
        this.filterType = filterType;
    }

    /**
     * The saved filter, all contacts when none was saved.
     */
    public static ContactListFilter fromPreferences(SharedPreferences prefs) {
        return new ContactListFilter(prefs.getInt(KEY_FILTER_TYPE, FILTER_TYPE_ALL_ACCOUNTS));
    }

    /**
     * The selection on ContactsContract.Contacts that applies the filter, or null for none.
     */
    public String getContactsSelection() {
        return filterType == FILTER_TYPE_WITH_PHONE_NUMBERS_ONLY
                ? ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1"
                : null;
    }
}
