/*
 * Decodes images from content URIs on one background thread and hands the results back on the
 * thread that first loaded this class. loadImage packs the request into a LoadRequest and posts it
 * to the worker handler. DecodeHandler opens the stream and builds a Drawable and a size-capped
 * Bitmap, then forwards the same request to ResultHandler, which calls the callback with the
 * token. The static initializer builds the single instance, so the worker thread and both handlers
 * exist before any load.
 */
package valnorel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.voxsun.www.R;

import java.io.IOException;
import java.io.InputStream;

public class AsyncImageLoader {

    /**
     * Set once, by the constructor that the static initializer runs; loadImage posts to it without
     * checking it.
     */
    private static Handler workerHandler;

    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread, which is
     * the thread running class initialization. That thread needs a Looper, and every callback is
     * delivered on it.
     */
    private final Handler resultHandler = new ResultHandler();

    static {
        new AsyncImageLoader();
    }

    private AsyncImageLoader() {
        HandlerThread thread = new HandlerThread("ContactsAsyncWorker");
        thread.start();
        workerHandler = new DecodeHandler(thread.getLooper());
    }

    public static void loadImage(int token, Context context, Uri photoUri, ImageLoadCallback callback, Object cookie) {
        // A null URI returns without posting anything, so the callback is never invoked for it.
        if(photoUri == null) return;

        LoadRequest request = new LoadRequest();
        request.cookie = cookie;
        request.context = context;
        request.uri = photoUri;
        request.callback = callback;

        // The token travels as message.what and comes back unchanged as the first callback
        // argument. An arg1 of 1 is the only operation that either handler acts on.
        Message message = workerHandler.obtainMessage(token);
        message.arg1 = 1;
        message.obj = request;
        workerHandler.sendMessage(message);
    }


    public interface ImageLoadCallback {
        void onImageLoaded(int token, Drawable photo, Bitmap photoIcon, Object cookie);
    }

    static final class LoadRequest {

        public Context context;
        public ImageLoadCallback callback;
        public Object cookie;
        public Drawable drawable;
        public Uri uri;
        public Bitmap bitmap;

        private LoadRequest() {}
    }

    static class ResultHandler extends Handler {

        private ResultHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            LoadRequest request = (LoadRequest)msg.obj;
            switch(msg.arg1) {
                case 1:
                    if(request.callback != null) {
                        request.callback.onImageLoaded(
                                msg.what,
                                request.drawable,
                                request.bitmap,
                                request.cookie);
                    }
                    break;
            }
        }
    }

    class DecodeHandler extends Handler {
        public DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LoadRequest request = (LoadRequest)msg.obj;
            InputStream in = null;
            switch(msg.arg1) {
                case 1:
                    try {
                        // Any failure opening the stream is swallowed and leaves in as null. The
                        // request still completes, with a null drawable and a null bitmap.
                        try {
                            in = request.context.getContentResolver().openInputStream(request.uri);
                        } catch (Exception e) {
                            // nop
                        }

                        if(in != null) {
                            request.drawable = Drawable.createFromStream(in, request.uri.toString());
                            request.bitmap = scaleBitmap(request.context, request.drawable);
                        } else {
                            request.drawable = null;
                            request.bitmap = null;
                        }
                    } finally {
                        if(in != null) {
                            try {
                                in.close();
                            } catch (IOException ex) {
                                // nop
                            }
                        }
                    }
                    break;
            }
            // The reply is posted for every message, whatever arg1 is, and it copies both arg1 and
            // the request.
            Message reply = resultHandler.obtainMessage(msg.what);
            reply.arg1 = msg.arg1;
            reply.obj = msg.obj;
            reply.sendToTarget();
        }

        /**
         * Returns null for anything that is not a BitmapDrawable. The longer side is capped at the
         * notification icon size, keeping the aspect ratio: with a 64 px icon size, 256x128 gives
         * a factor of 4 and a 64x32 result. A bitmap already within the size is returned as is,
         * not copied. If either scaled side truncates to 0, for example 200x2 with a factor of
         * 3.125, the result is null.
         */
        private Bitmap scaleBitmap(Context context, Drawable drawable) {
            Bitmap bitmap = null;
            if( drawable instanceof BitmapDrawable ) {
                int iconSize = context.getResources().getDimensionPixelSize(R.dimen.notification_icon_size);
                Bitmap srcBitmap = ((BitmapDrawable)drawable).getBitmap();
                int srcWidth = srcBitmap.getWidth();
                int srcHeight = srcBitmap.getHeight();
                int sideSize = srcWidth > srcHeight ? srcWidth : srcHeight;
                if(sideSize > iconSize) {
                    float scaleFactor = (float)sideSize / iconSize;
                    int dstWidth = (int)(srcWidth / scaleFactor);
                    int dstHeight = (int)(srcHeight / scaleFactor);
                    if(dstWidth > 0 && dstHeight > 0) {
                        bitmap = Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, true);
                    }
                } else {
                    bitmap = srcBitmap;
                }
            }
            return bitmap;
        }
    }
}
