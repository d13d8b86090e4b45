package valnorel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads contact photos into image views. Photos are read off the main thread and kept in a small
 * memory cache; until a photo is there, or when there is none, the view shows a letter tile made
 * from the photo request. A view always ends up showing what was last asked for it.
 */
public class ViewConfig {

    private static final String TAG = "ViewConfig";

    /**
     * Placeholder kinds: a person, or a business.
     */
    public static final int TYPE_PERSON = 1;
    public static final int TYPE_BUSINESS = 2;

    private static final int CACHE_BYTES = 4 * 1024 * 1024;

    private static ViewConfig instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final Map<ImageView, Uri> pendingViews = new WeakHashMap<>();
    private final LruCache<Uri, Bitmap> photoCache = new LruCache<Uri, Bitmap>(CACHE_BYTES) {
        @Override
        protected int sizeOf(Uri key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ViewConfig(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    public static synchronized ViewConfig getInstance(Context context) {
        if (instance == null) {
            instance = new ViewConfig(context);
        }
        return instance;
    }

    /**
     * True when the photo URI is marked as a business's (its fragment is the business type, 2).
     */
    public static boolean isContactUri(Uri photoUri) {
        if (photoUri == null) {
            return false;
        }
        String fragment = photoUri.getEncodedFragment();
        return !TextUtils.isEmpty(fragment) && fragment.equals(String.valueOf(TYPE_BUSINESS));
    }

    /**
     * Shows the photo at photoUri in the view, cut to a circle when circular is set. Without a
     * URI, or until and unless the photo can be read, the view shows the request's letter tile (a
     * plain person tile when request is null). Must be called on the main thread.
     */
    public void loadPhoto(final ImageView view, final Uri photoUri, final boolean circular,
                          PhotoRequest request) {
        if (view == null) {
            return;
        }
        if (photoUri == null) {
            pendingViews.remove(view);
            view.setImageDrawable(createTile(request));
            return;
        }
        Bitmap cached = photoCache.get(photoUri);
        if (cached != null) {
            pendingViews.remove(view);
            view.setImageDrawable(createPhoto(cached, circular));
            return;
        }
        view.setImageDrawable(createTile(request));
        pendingViews.put(view, photoUri);
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = readPhoto(photoUri);
                if (bitmap == null) {
                    return;
                }
                photoCache.put(photoUri, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been asked for another photo in the meantime.
                        if (photoUri.equals(pendingViews.get(view))) {
                            pendingViews.remove(view);
                            view.setImageDrawable(createPhoto(bitmap, circular));
                        }
                    }
                });
            }
        });
    }

    private Bitmap readPhoto(Uri photoUri) {
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(photoUri);
            return stream != null ? BitmapFactory.decodeStream(stream) : null;
        } catch (IOException | SecurityException e) {
            Log2.log(TAG, "Cannot read photo " + photoUri + ": " + e.getMessage());
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private Drawable createPhoto(Bitmap bitmap, boolean circular) {
        RoundedBitmapDrawable drawable =
                RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCircular(circular);
        return drawable;
    }

    private Drawable createTile(PhotoRequest request) {
        LetterTileDrawable tile = new LetterTileDrawable(context);
        if (request != null) {
            tile.setDisplayData(request.displayName,
                    TextUtils.isEmpty(request.lookupKey) ? request.displayName : request.lookupKey);
            tile.setContactType(request.contactType);
            tile.setCircular(request.isCircular);
        } else {
            tile.setDisplayData(null, null);
            tile.setContactType(TYPE_PERSON);
            tile.setCircular(true);
        }
        return tile;
    }

    /**
     * What to draw in place of a missing photo: the name's first letter (or a person or business
     * icon), coloured by the lookup key, square or round.
     */
    public static class PhotoRequest {
        public final String displayName;
        public final String lookupKey;
        public final int contactType;
        public final boolean isCircular;

        public PhotoRequest(String displayName, String lookupKey, int contactType,
                            boolean isCircular) {
            this.displayName = displayName;
            this.lookupKey = lookupKey;
            this.contactType = contactType;
            this.isCircular = isCircular;
        }
    }

    /**
     * The placeholder of a person.
     */
    public static class DefaultPhotoRequest extends PhotoRequest {
        public DefaultPhotoRequest(String displayName, String lookupKey, boolean isCircular) {
            super(displayName, lookupKey, TYPE_PERSON, isCircular);
        }
    }
}
