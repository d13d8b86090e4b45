package valnorel;

import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;

import com.valnorel.android.phone.ValnorelApp;

/**
 * One call log entry as the call log screens show it: the number and how it may be presented,
 * the contact it belongs to, the calls it stands for (one type, and one URI, per call) and, for a
 * single call, its statistics. The recorder also uses it to carry a finished call to the log.
 */
public class CallLogEntry {

    /**
     * The number or SIP address called.
     */
    public final CharSequence number;
    /**
     * CallLog.Calls presentation: 1 allowed, 2 restricted, 3 unknown, 4 payphone.
     */
    public final int presentation;
    /**
     * Text shown for the number when there is no contact name, such as the formatted number.
     */
    public final CharSequence fallbackLabel;
    /**
     * Country the number is read in (ISO code), for formatting and contact lookup.
     */
    public final String countryIso;
    /**
     * The calls of the entry, each by its URI in the app's or the platform's log.
     */
    public final Uri[] uris;
    /**
     * CallLog.Calls types of the calls, newest first.
     */
    public final int[] callTypes;
    /**
     * When the newest call was made, in milliseconds.
     */
    public final long date;
    /**
     * Length of the newest call in seconds.
     */
    public final long duration;
    /**
     * Contact name, or null or empty when the number has no contact.
     */
    public final CharSequence cachedName;
    /**
     * The contact's number type (ContactsContract Phone.TYPE) and custom label.
     */
    public final int numberType;
    public final CharSequence numberLabel;
    public final Uri lookupUri;
    public final Uri photoUri;
    /**
     * Audio quality of the call from 0 to 1, its codec and the name of the account used.
     */
    public final float networkQuality;
    public final String codec;
    public final String accountName;
    /**
     * Account id and media statistics of a call the recorder logs; 0 and null otherwise.
     */
    public final int accountId;
    public final MediaStats mediaStats;
    public final NetworkStats networkStats;

    public CallLogEntry(String number, int presentation, CharSequence fallbackLabel, String countryIso,
                        Uri[] uris, int[] callTypes, long date, long duration, String name,
                        int numberType, String numberLabel, Uri lookupUri, Uri photoUri,
                        float networkQuality, String codec, String accountName) {
        this.number = number != null ? number : "";
        this.presentation = presentation;
        this.fallbackLabel = fallbackLabel;
        this.countryIso = countryIso;
        this.uris = uris;
        this.callTypes = callTypes;
        this.date = date;
        this.duration = duration;
        this.cachedName = name;
        this.numberType = numberType;
        this.numberLabel = numberLabel;
        this.lookupUri = lookupUri;
        this.photoUri = photoUri;
        this.networkQuality = networkQuality;
        this.codec = codec;
        this.accountName = accountName;
        this.accountId = 0;
        this.mediaStats = null;
        this.networkStats = null;
    }

    /**
     * An entry for a call that has just ended, not yet in any log: the contact found for the
     * caller (may be null), the call's type, start, length, quality ratio and codec, the account
     * it used and its audio statistics.
     */
    public CallLogEntry(Context context, ContactPhotoCache.ContactInfo contact, String number, int type,
                        long date, long duration, float quality, String codec, int accountId,
                        MediaStats mediaStats, NetworkStats networkStats) {
        this.number = number != null ? number : "";
        this.presentation = CallLog.Calls.PRESENTATION_ALLOWED;
        this.fallbackLabel = null;
        this.countryIso = CountryHelper.getCountryCode(context);
        this.uris = new Uri[0];
        this.callTypes = new int[]{type};
        this.date = date;
        this.duration = duration;
        this.cachedName = contact != null ? contact.name : null;
        this.numberType = 0;
        this.numberLabel = contact != null ? contact.label : null;
        this.lookupUri = contact != null ? contact.lookupUri : null;
        this.photoUri = contact != null ? contact.photoUri : null;
        this.networkQuality = quality;
        this.codec = codec;
        final AccountConfig account = AccountCache.getInstance().getAccount(accountId);
        this.accountName = account != null ? account.getName() : null;
        this.accountId = accountId;
        this.mediaStats = mediaStats;
        this.networkStats = networkStats;
    }
}
