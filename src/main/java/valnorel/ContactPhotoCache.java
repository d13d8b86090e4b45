/*
 * Caches contact details per call id and delivers them to listeners while a lookup and an optional
 * photo load are in flight. requestContactPhoto registers the listener under the call id and
 * starts a CallerInfoHelper lookup. Its immediate result is cached and announced without a photo.
 * The asynchronous result from ContactLookupListener then updates the cache again and starts an
 * AsyncImageLoader load when a photo URI is present. onImageLoaded stores the photo, notifies
 * onPhotoChanged and drops the pending entry; a call id with no photo URI is dropped as soon as
 * the second result arrives.
 */
package valnorel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.voxsun.www.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import android.support.v4.content.ContextCompat;

/**
 * Cache for contact photos
 */
public class ContactPhotoCache implements AsyncImageLoader.ImageLoadCallback {

    /**
     * A present entry means a lookup or photo load is still running for that call id. The entry is
     * removed when the photo result arrives or when there is no photo URI.
     */
    private final Map<String, Set<ContactPhotoListener>> pendingCallbacks = new HashMap<>();
    private final Map<String, ContactInfo> cache = new HashMap<>();
    private static ContactPhotoCache instance = null;
    private final Context context;
    private Drawable defaultPhoto;

    private ContactPhotoCache(Context context) {
        this.context = context;
    }

    public void clearCache() {
        cache.clear();
        pendingCallbacks.clear();
    }

    public interface ContactPhotoListener {
        void onPhotoChanged(String callId, ContactInfo contactInfo);
        void onInfoLoaded(String callId, ContactInfo contactInfo);
    }

    /**
     * A cached id with no pending entry gets onInfoLoaded at once and nothing else. A cached id
     * that is still loading gets onInfoLoaded now and is also added to the set, so it hears the
     * later updates too. An unknown id starts a new lookup; the listener is already in the set
     * before updateCache runs, so it receives the first onInfoLoaded from there.
     */
    public void requestContactPhoto(Call call, ContactPhotoListener contactPhotoListener) {
        String callId = call.getId();
        ContactInfo contactInfo = cache.get(callId);
        Set<ContactPhotoListener> listeners = pendingCallbacks.get(callId);
        boolean isLoading = listeners != null;
        boolean loadingCompled = contactInfo != null;
        if(loadingCompled) {
            contactPhotoListener.onInfoLoaded(callId, contactInfo);
        }
        if(loadingCompled && !isLoading) {
            return;
        }
        if(isLoading) {
            listeners.add(contactPhotoListener);
        } else {
            listeners = new HashSet<>();
            listeners.add(contactPhotoListener);
            pendingCallbacks.put(callId, listeners);
            CallerInfo callerInfo = CallerInfoHelper.lookupCallerInfo(context, call, new ContactLookupListener());
            updateCache(call, callerInfo, false); // true = load photo, false = ignore photo's Uri
        }
    }

    public Drawable getDefaultPhoto() {
        if(defaultPhoto == null) {
            defaultPhoto = ContextCompat.getDrawable(context, R.drawable.img_no_image_automirrored);
        }
        return defaultPhoto;
    }

    public ContactInfo getCachedInfo(String callId) {
        return cache.get(callId);
    }

    @Override
    public void onImageLoaded(int token, Drawable photo, Bitmap photoIcon, Object cookie) {
        // The cookie is the call id that updateCache passed in. If clearCache removed the entry in
        // the meantime, the result is discarded.
        String callId = (String)cookie;
        ContactInfo contactInfo = cache.get(callId);
        if(contactInfo == null) {
            removePending(callId);
        } else {
            // The full drawable is preferred over the scaled bitmap. With neither, photo becomes
            // null and notifyPhotoChanged sends nothing.
            if(photo != null) {
                contactInfo.photo = photo;
            } else if(photoIcon != null) {
                contactInfo.photo = new BitmapDrawable(context.getResources(), photoIcon);
            } else {
                contactInfo.photo = null;
            }

            notifyPhotoChanged(callId, contactInfo);
            removePending(callId);
        }
    }

    public static class ContactInfo {
        public String name;
        public String number;
        public String label;
        public Uri lookupUri;
        public long contactId;
        public String lookupKey;
        public Drawable photo;
        public Uri photoUri;
        public Uri thumbnailUri;
        public int infoType;
    }

    private void updateCache(Call call, CallerInfo callerInfo, boolean showPhotoLoading) {
        String callId = call.getId();
        ContactInfo contactInfo = cache.get(callId);
        boolean contactExists = callerInfo.contactExists;
        boolean isEmpty = contactInfo == null;
        // An existing entry is kept unless its name is empty or the new result reports an existing
        // contact. This means a result for a missing contact does not replace an entry that
        // already has a name. Listeners are notified either way.
        boolean updateCache = isEmpty || TextUtils.isEmpty(contactInfo.name) || contactExists;

        if(updateCache) {
            contactInfo = buildInfo(context, callerInfo);
            cache.put(callId, contactInfo);
        }

        notifyInfoLoaded(callId, contactInfo);
        // Only the ContactLookupListener result reaches this branch with true. Without a photo
        // URI, the pending listeners are released with no photo callback.
        if(showPhotoLoading) {
            if(contactInfo.photoUri != null) {
                AsyncImageLoader.loadImage(0,
                        context,
                        contactInfo.photoUri,
                        this,
                        callId);
            } else {
                removePending(callId);
            }
        }
    }


    private ContactInfo buildInfo(Context context, CallerInfo callerInfo) {
        ContactInfo info = new ContactInfo();
        fillInfo(context, callerInfo, info);

        boolean emergency = callerInfo.isEmergency;
        Drawable drawable = null;

        // The photo is chosen in this order. A nonzero presentation is used as a drawable
        // resource. An emergency call uses the caller's photo or the default. Otherwise the
        // default is used when there is no photo URI; if there is one, the URI is kept and photo
        // stays null until onImageLoaded.
        if(callerInfo.presentation != 0) {
            drawable = ContextCompat.getDrawable(context, callerInfo.presentation);
        } else if(emergency) {
            drawable = callerInfo.photo != null
                    ? callerInfo.photo
                    : getDefaultPhoto();
        } else {
            if(callerInfo.photoUri == null) {
                drawable = getDefaultPhoto();

            } else {
                info.photoUri = callerInfo.photoUri;
            }
        }

        // A lookup URI needs both a key and a nonzero contact id; otherwise it stays null.
        if(callerInfo.lookupKey == null || callerInfo.lookupContactId == 0) {
            info.lookupUri = null;
        } else {
            info.lookupUri = ContactsContract.Contacts.getLookupUri(callerInfo.lookupContactId,
                    callerInfo.lookupKey);
        }

        info.photo = drawable;
        info.lookupKey = callerInfo.lookupKey;
        info.contactId = callerInfo.lookupContactId;
        return info;
    }

    private void notifyInfoLoaded(String callId, ContactInfo contactInfo) {
        Set<ContactPhotoListener> listeners = pendingCallbacks.get(callId);
        if(listeners == null) return;

        for(ContactPhotoListener listener : listeners) {
            listener.onInfoLoaded(callId, contactInfo);
        }
    }

    private void removePending(String callId) {
        pendingCallbacks.remove(callId);
    }

    private void notifyPhotoChanged(String callId, ContactInfo contactInfo) {
        Set<ContactPhotoListener> listeners = pendingCallbacks.get(callId);
        // A null photo produces no callback, so listeners keep whatever they showed before.
        if(listeners == null || contactInfo.photo == null) return;

        for(ContactPhotoListener listener : listeners) {
            listener.onPhotoChanged(callId, contactInfo);
        }
    }

    /**
     * Without a caller name only the number is set and name stays null; with neither, name is
     * the unknown string. A label is only kept with a name.
     */
    public static void fillInfo(Context context, CallerInfo callerInfo, ContactInfo contactInfo) {
        String name;
        String label = null;
        String number = callerInfo.phoneNumber;
        if(TextUtils.isEmpty(callerInfo.name)) {
            if(TextUtils.isEmpty(number)) {
                name = getUnknownName(context);
                number = null;
            } else {
                name = null;
            }
        } else {
            name = callerInfo.name;
            label = callerInfo.phoneLabel;
        }

        contactInfo.name = name;
        contactInfo.number = number;
        contactInfo.label = label;
        contactInfo.infoType = callerInfo.phoneType;
    }

    public static synchronized ContactPhotoCache getInstance(Context context) {
        if(instance == null) {
            // Stores the application context, so the singleton does not hold on to the caller's
            // context.
            instance = new ContactPhotoCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Builds a fresh ContactInfo from the call alone and does not cache it. Only name, number,
     * label and infoType are filled; no photo or lookup data is set.
     */
    public static ContactInfo getContactInfo(Context context, Call call) {
        ContactInfo contactInfo = new ContactInfo();
        CallerInfo callerInfo = CallerInfoHelper.createCallerInfo(call);
        fillInfo(context, callerInfo, contactInfo);
        return contactInfo;
    }

    private static String getUnknownName(Context context) {
        return context.getString(R.string.unknown);
    }

    class ContactLookupListener implements CallerInfoAsyncQuery.CallerInfoListener {

        private ContactLookupListener() {}

        @Override
        public void onCallerInfoFound(int token, Object cookie, CallerInfo callerInfo) {
            Call call = (Call)cookie;
            updateCache(call, callerInfo, true);
        }
    }
}
