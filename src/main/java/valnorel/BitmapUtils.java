package valnorel;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Provides utility functions for handling bitmaps in the application
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Reads bounds of a bitmap and returns
     * the smaller size of the image
     *
     * @param rawData The raw byte array of the bitmap for processing
     */
    public static int getImageSize(byte[] rawData) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes bounds only, with no pixel memory. Data that cannot be decoded yields -1 sizes,
        // so the result is -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(rawData, 0, rawData.length, options);
        return Math.min(options.outWidth, options.outHeight);
    }

    /**
     * Calculates the power-of-two sample size that keeps the image
     * at least 80% of the requested size
     *
     * @param imageSize  the smaller side of the bitmap
     * @param bestSize   the size calculated based on width and height
     * @return           the sample size for down scaling the bitmap
     */
    public static int calculateInSampleSize(int imageSize, int bestSize) {
        int inSampleSize = 1;
        // Sizes below 1, including the -1 from an undecodable image, give no downscaling.
        if (bestSize < 1 || imageSize < 1) {
            return inSampleSize;
        }
        //Find the largest sample size to get to the correct size
        while (imageSize >> 1 >= bestSize * 0.8f) {
            inSampleSize <<= 1;
            imageSize >>= 1;
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(byte[] rawData, int inSampleSize) {
        BitmapFactory.Options options = null;

        // With a sample size of 1 or less, null options are passed and the bitmap is decoded at
        // full size.
        if (inSampleSize > 1) {
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
        }

        return BitmapFactory.decodeByteArray(rawData, 0, rawData.length, options);
    }

    /**
     * Rotates the drawable to an angle
     *
     * @return the rotated drawable
     */
    public static Drawable rotateDrawable(Resources resources, int resourceDrawableID, float angle) {
        Bitmap image = BitmapFactory.decodeResource(resources, resourceDrawableID);
        Bitmap out = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config
                .ARGB_8888);

        Canvas canvas = new Canvas(out);
        // Rotates about the centre on a canvas of the same size, so corners outside the bounds are
        // clipped.
        canvas.rotate(angle, image.getWidth() / 2, image.getHeight() / 2);
        canvas.drawBitmap(image, 0f, 0f, null);

        return new BitmapDrawable(resources, out);
    }

    /**
     * Crops the center of a bitmap and resizes it to a circle
     *
     * @return the circle bitmap
     */
    @TargetApi(21)
    public static Bitmap cropToCircle(Bitmap bitmap, int width, int height) {
        if(bitmap == null) {
            return null;
        }

        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // getConfig can return null for some formats, so ARGB_8888 is used instead.
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        Bitmap output = Bitmap.createBitmap(width,height, bitmapConfig);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        // The float-argument drawOval exists only from Lollipop onward.
        if (VersionCheck.isAtLeastLollipop()) {
            canvas.drawOval(0, 0, width, height, paint);
        } else {
            canvas.drawOval(new RectF(0, 0, width, height), paint);
        }

        // SRC_IN keeps bitmap pixels only where the oval was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();

        float widthPercent = (float)srcWidth / (float)width;
        float heightPercent = (float)srcHeight / (float)height;
        // Example: a 400x200 source into 100x100 gives ratios 4 and 2, min 2. The source rect is
        // then (100,0,300,200), a centred square.
        float minPercent = Math.min(widthPercent, heightPercent);

        int spaceWidth = (int)(((float)width * minPercent) / 2f);
        int spaceHeight = (int)(((float)height * minPercent) / 2f);

        Rect bitmapSpaceProportional =
                new Rect(srcWidth / 2 - spaceWidth,
                        srcHeight / 2 - spaceHeight,
                        srcWidth / 2 + spaceWidth,
                        srcHeight / 2 + spaceHeight);

        canvas.drawBitmap(bitmap, bitmapSpaceProportional, new RectF(0, 0, width, height), paint);

        return output;
    }
}
