/*
 * Sets a view's bottom padding to the system window's bottom inset, keeps its other paddings, and
 * returns the insets unchanged so they are not consumed here.
 */
package valnorel;

import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.WindowInsetsCompat;
import android.view.View;

class BottomInsetListener implements OnApplyWindowInsetsListener {
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        view.setPadding(view.getPaddingLeft(),
                view.getPaddingTop(),
                view.getPaddingRight(),
                insets.getSystemWindowInsetBottom()); // 在小吃店底部.
        return insets;
    }
}
