/*
 * Starts the app through its manifest launcher entry and drives the main looper until the splash
 * view is gone or hidden. It then prints every visible text on the window and on the latest
 * showing dialog. Finally it renders both into one PNG. Printing and drawing must come after the
 * wait loop, so that they capture the screen that follows the splash.
 */
package com.valnorel.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the launcher activity named in the manifest, the loopers idled
 * until its splash is gone; prints the texts on screen and writes target/start-screen.png.
 * Run with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // A device's wall clock is set; Robolectric's starts at 1970.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // The first match is taken; with no launcher activity, get(0) throws.
        String name = found.get(0).activityInfo.name;
        System.out.println("Launcher activity: " + name);
        // The same intent, now pointing at the found class, is passed on, so the activity's intent
        // carries the launcher action and category.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                launcher.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();

        // getIdentifier returns 0 when the id does not exist. The view is then null, and the loop
        // ends as soon as the round counter allows.
        int splash = activity.getResources().getIdentifier("splash_id", "id", activity.getPackageName());
        // At most 100 rounds of idling plus a 100 ms sleep, about 10 s. The loop never breaks
        // before round 11, so it always waits at least 11 sleeps, about 1.1 s.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = splash == 0 ? null : activity.findViewById(splash);
            if (i > 10 && (view == null || !view.isShown())) {
                break;
            }
            Thread.sleep(100);
        }
        // Runs whatever was posted during the last sleep before the window is read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Texts on screen:");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }

        // Both the root and the dialog are laid out against this fixed canvas.
        int width = 1080, height = 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(root, canvas, width, height, 0);
        if (dialog != null && dialog.isShowing()) {
            // Dims the drawn screen with translucent black (alpha 120 of 255) before the dialog
            // goes on top.
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            View dialogView = dialog.getWindow().getDecorView();
            // The dialog gets 9/10 of the width, 972 px, shifted by width/20, 54 px, which centres
            // it: 54 + 972 + 54 = 1080.
            draw(dialogView, canvas, width * 9 / 10, height, width / 20);
        }
        File out = new File("target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }

    /**
     * A left offset of 0 marks the root: it gets an exact height and no shift. Otherwise the
     * height is at most the given one, and the view is centred vertically; for example, a 600 px
     * dialog gets (1920 - 600) / 2 = 660. save and restore keep the translation from leaking into
     * later draws.
     */
    private static void draw(View view, Canvas canvas, int width, int height, int left) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, left == 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.save();
        canvas.translate(left, left == 0 ? 0 : (height - view.getMeasuredHeight()) / 2f);
        view.draw(canvas);
        canvas.restore();
    }

    private static void printTexts(View view) {
        // isShown is false for a hidden view or one with a hidden ancestor, so the whole subtree
        // is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
