package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import valnorel.QrAccountCreator;

/**
 * Stand-in for the barcode scanner's capture screen (a camera app, not available here). There is
 * no camera: the picture it scans is a QR image handed to it in the intent, as its data Uri or in
 * the {@link #EXTRA_IMAGE} extra (a Uri or a file path), decoded with zxing core. A code it finds
 * goes where the scanner sends it: to {@link QrAccountCreator}, which provisions the account, sets
 * result 2009 and finishes this screen. With no image, or no QR code in it, the screen keeps
 * waiting, as a camera would, until the user leaves it (result canceled).
 */
public class CaptureActivity extends Activity {
    /**
     * The image to scan: a Uri (content:, file:, android.resource:) or a file path.
     */
    public static final String EXTRA_IMAGE = "com.google.zxing.client.android.CaptureActivity.IMAGE";

    private static final String TAG = "CaptureActivity";

    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        statusView.setGravity(Gravity.CENTER);
        setContentView(statusView);

        Uri image = getImageUri();
        if (image == null) {
            statusView.setText("Point the camera at a QR code");
            return;
        }

        Result result = decode(image);
        if (result == null) {
            statusView.setText("No QR code found");
            return;
        }

        statusView.setText(result.getText());
        QrAccountCreator accountCreator = new QrAccountCreator(this);
        accountCreator.setScanResult(result);
        accountCreator.startProvisioning();
    }

    private Uri getImageUri() {
        if (getIntent().getData() != null) {
            return getIntent().getData();
        }
        String image = getIntent().getStringExtra(EXTRA_IMAGE);
        if (image == null || image.length() == 0) {
            return null;
        }
        // A plain path has no scheme.
        return image.startsWith("/") ? Uri.fromFile(new File(image)) : Uri.parse(image);
    }

    /**
     * Returns null when the image cannot be read or holds no QR code.
     */
    private Result decode(Uri image) {
        Bitmap bitmap;
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(image);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Cannot read " + image + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (bitmap == null) {
            Log.w(TAG, "Not an image: " + image);
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            Log.w(TAG, "No QR code in " + image);
            return null;
        }
    }
}
