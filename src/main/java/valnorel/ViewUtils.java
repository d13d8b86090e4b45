/*
 * Static helpers for sizing, styling and locating views, several limited to API 21 and later by
 * @RequiresApi. The Lollipop-only elevation helper uses one shared oval outline provider, created
 * when first needed.
 */
package valnorel;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.voxsun.www.R;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewCompat;

public class ViewUtils {
    /**
     * Computes the oval from the view's current size each time it is asked, so a later resize gets
     * a matching outline.
     */
    @RequiresApi(value = 21)
    static class OvalOutlineProvider extends ViewOutlineProvider {
        private OvalOutlineProvider() {
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
    }

    /**
     * Assigned on first use by setFabElevation (or by the constructor), and only on Lollipop and
     * later, where outline providers exist.
     */
    private static ViewOutlineProvider outlineProvider;

    private ViewUtils() {
        if (VersionCheck.isAtLeastLollipop()) {
            outlineProvider = new OvalOutlineProvider();
        }
    }
    
    /**
     * Sets textSize in pixels (unit 0) and measures the text at that size. If the text is at least
     * as wide as the view, it scales the size down in proportion, never below minTextSize: a 200
     * px view, size 40 and text 400 px wide give ratio 0.5 and size 20. A view with width 0 is
     * left alone, and empty text measures 0, so the infinite ratio keeps textSize.
     */
    public static void autoSizeText(TextView textView, int textSize, int minTextSize) {
        Paint textPaint = textView.getPaint();
        int textViewWidth = textView.getWidth();
        if (textViewWidth != 0) {
            textView.setTextSize(0, (float) textSize);
            float textWidth = textPaint.measureText(textView.getText().toString());
            float ratio = ((float) textViewWidth) / textWidth;
            if (ratio <= 1.0f) {
                textView.setTextSize(0, Math.max((float) minTextSize, ((float) textSize) * ratio));
            }
        }
    }

    @RequiresApi(value = 21)
    public static void setFabElevation(View fab, Resources res) {
        if (outlineProvider == null) {
            outlineProvider = new OvalOutlineProvider();
        }
        fab.setOutlineProvider(outlineProvider);
        fab.setTranslationZ(res.getDimensionPixelSize(R.dimen.floating_action_button_translation_z));
    }

    /**
     * The resource must be a ripple drawable, or the cast throws ClassCastException.
     */
    @RequiresApi(value = 21)
    public static void setRipple(Context context, View view, int resId) {
        RippleDrawable androidRipple = (RippleDrawable) context.getDrawable(resId);
        DrawableTinter.applyTint(androidRipple, resId);
        view.setBackground(androidRipple);
    }

    /**
     * getLayoutDirection only exists from API 17, so older versions report left-to-right without
     * calling it.
     */
    public static boolean isRtl(View view) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Adds to the current bottom padding, so each call grows it again; clipToPadding false lets
     * list items scroll into that padding.
     */
    public static void applyListPadding(ListView listView, Resources res) {
        int addBottomPadding = res.getDimensionPixelSize(R.dimen.floating_action_button_list_bottom_padding);
        ViewCompat.setPaddingRelative(listView, ViewCompat.getPaddingStart(listView), listView.getPaddingTop(),
                ViewCompat.getPaddingEnd(listView),
                addBottomPadding + listView.getPaddingBottom());
        listView.setClipToPadding(false);
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException where the result is
     * assigned.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(@NonNull Activity activity, @IdRes int rid) {
        return (T) activity.findViewById(rid);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(@NonNull View layout, @IdRes int rid) {
        return (T) layout.findViewById(rid);
    }

    /**
     * Clears the translucent status flag and, from Lollipop on, has the window draw the status bar
     * in the theme's primary_dark color. A null window is ignored.
     */
    public static void setStatusBarTransparent(Window window) {
        if (window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ThemeColorResolver.getInstance().getColor(R.color.primary_dark));
            }
        }
    }
}
