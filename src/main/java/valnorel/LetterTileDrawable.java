/*
 * Draws a contact avatar: a rectangle or circle filled with a palette color chosen from a hash of
 * the color key. On top it draws the display name's first letter if that is an ASCII letter, and a
 * person or business icon otherwise. The first constructor loads the palette, colors, ratio, icons
 * and font into static fields shared by every instance. textPaint, rect and letterBuffer are also
 * static and are reused on each draw, so all tiles share them. The setters only store per-instance
 * values, which draw reads on its next call.
 */
package valnorel;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.voxsun.www.R;

public class LetterTileDrawable extends Drawable {

    private static final Rect rect = new Rect();
    private static final char[] letterBuffer = new char[1];
    private static int defaultColor;
    private static float letterRatio;
    private static TypedArray tileColors;
    private static Bitmap defaultContactIcon;
    private static int contactLetterColor;
    private static Bitmap businessIcon;
    private static final Paint textPaint = new Paint();
    private final Paint bitmapPaint;
    private int contactType;
    private boolean circular = false;
    private float offset = 0f;
    private float scale = 1f;
    private String displayName;
    private String colorKey;

    public LetterTileDrawable(Context context) {
        final Resources res = context.getResources();

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        // A null tileColors marks the shared setup as not yet done, so it runs once, with the
        // resources of the first context.
        if (tileColors == null) {
            tileColors = res.obtainTypedArray(R.array.letter_tile_colors);
            defaultColor = ContextCompat.getColor(context, R.color.letter_tile_default_color);
            contactLetterColor = ContextCompat.getColor(context, R.color.letter_tile_font_color);
            // With base and pbase both 1, getFraction returns the raw fraction; for example, a
            // value of 50% gives 0.5.
            letterRatio = res.getFraction(R.dimen.letter_to_tile_ratio, 1, 1);
            defaultContactIcon = BitmapFactory.decodeResource(res, R.drawable.ic_person_white_120dp);
            businessIcon = BitmapFactory.decodeResource(res, R.drawable.ic_business_white_120dp);
            textPaint.setTypeface(Typeface
                    .create(res.getString(R.string.letter_tile_letter_font_family),
                            Typeface.NORMAL));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // Nothing is drawn when the drawable is hidden or its bounds have zero width or height.
        if (!isVisible() || bounds.isEmpty()) {
            return;
        }
        drawTile(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is stored on bitmapPaint only, and drawTile copies it onto textPaint on each draw.
        // The color filter, by contrast, affects only the icon bitmap.
        bitmapPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        bitmapPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    public void setDisplayData(String displayName, String colorKey) {
        this.displayName = displayName;
        this.colorKey = colorKey;
    }

    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public void setCircular(boolean isCircular) {
        circular = isCircular;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * The offset is a fraction of the bounds height added to the vertical position, and values
     * outside [-0.5, 0.5] throw. For example, 0.1 on a 100-pixel-high tile moves the letter or
     * icon down 10 pixels.
     */
    public void setOffset(float offset) {
        if (offset < -0.5f || offset > 0.5f)
            throw new IllegalArgumentException("Offset value should be in range of (-0,5;0,5)");

        this.offset = offset;
    }

    private void drawTile(Canvas canvas) {
        // The same paint fills the background first and is then recolored for the letter, so both
        // its color and its alpha are reset at the start of every draw.
        textPaint.setColor(pickColor(colorKey));
        textPaint.setAlpha(bitmapPaint.getAlpha());

        boolean hasDisplayName = !TextUtils.isEmpty(displayName);
        boolean isLetterTile = hasDisplayName && isLetter(displayName.charAt(0));

        final Rect bounds = getBounds();
        final int minDimension = Math.min(bounds.width(), bounds.height());

        if (circular) {
            // minDimension / 2 is integer division, so 101x81 bounds draw a circle of radius 40 at
            // the center.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), minDimension / 2, textPaint);
        } else {
            canvas.drawRect(bounds, textPaint);
        }

        if (isLetterTile) {
            // Draw letter tile.
            letterBuffer[0] = Character.toUpperCase(displayName.charAt(0));
            // Text size is minDimension * scale * letterRatio; 100 pixels, scale 1 and ratio 0.5
            // give 50. The baseline is placed half the measured glyph height below the center,
            // which centers the glyph vertically, and the offset then shifts it.
            textPaint.setTextSize(minDimension * (scale * letterRatio));
            textPaint.getTextBounds(letterBuffer, 0, 1, rect);
            textPaint.setColor(contactLetterColor);
            final float xPos = bounds.centerX();
            final float yPos = bounds.centerY() + offset * bounds.height() + rect.height() / 2;
            canvas.drawText(letterBuffer, 0, 1, xPos, yPos, textPaint);
        } else {
            // Draw avatar image.
            Bitmap iconToDraw = getIconBitmap(contactType);
            // An empty name, or one starting with a digit, an accented letter or a symbol, gets an
            // icon instead of a letter.
            drawBitmapTile(iconToDraw, iconToDraw.getWidth(), iconToDraw.getHeight(), canvas);
        }
    }

    private void drawBitmapTile(Bitmap tileIcon, int iconWidth, int iconHeight, Canvas canvas) {
        Rect dstRect = copyBounds();
        // The icon fills a square of side scale * minDimension, centered in the bounds and shifted
        // by offset * height. For example, 100x80 bounds with scale 1 give halfLength 40 and an
        // 80x80 square.
        int halfLength = (int) (scale * Math.min(dstRect.width(), dstRect.height()) / 2);
        dstRect.set(dstRect.centerX() - halfLength, (int) (dstRect.centerY()
                - halfLength + offset * dstRect.height()), dstRect.centerX() + halfLength,
                (int) (dstRect.centerY() + halfLength + offset * dstRect.height()));
        rect.set(0, 0, iconWidth, iconHeight);
        canvas.drawBitmap(tileIcon, rect, dstRect, bitmapPaint);
    }

    /**
     * Pick a color for the letter tile based on the hashcode of the key
     *
     * @param key which will be used to generate the tile color
     */
    private int pickColor(String key) {
        if (TextUtils.isEmpty(key)) {
            return defaultColor;
        }
        // Equal keys always get the same palette entry; for example, a hash of -7 with 5 colors
        // gives index 2.
        int color = Math.abs(key.hashCode()) % tileColors.length();
        return tileColors.getColor(color, defaultColor);
    }

    /**
     * @return true if the character is an ASCII letter
     */
    private static boolean isLetter(char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z');
    }

    /**
     * Returns a bitmap for the icon to use with a letter tile
     *
     * @param contactType 2 for a business, anything else for a person
     * @return bitmap of the icon for the letter tile
     */
    private static Bitmap getIconBitmap(int contactType) {
        // Type 2 picks the business icon; 1 and every other value get the person icon.
        switch (contactType) {
            case 1:
                return defaultContactIcon;
            case 2:
                return businessIcon;
            default:
                return defaultContactIcon;
        }
    }
}
