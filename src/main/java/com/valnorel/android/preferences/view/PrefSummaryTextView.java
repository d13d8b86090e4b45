/*
 * A text view whose text comes from the string resource named by its android:text attribute,
 * formatted with the app name string as the first argument. The constructor reads the resource id
 * straight from the attribute set and replaces the text once.
 */
package com.valnorel.android.preferences.view;

import android.content.Context;
import android.util.AttributeSet;

import com.voxsun.www.R;
import com.valnorel.android.util.themeframework.customviews.CustomTextView;

public class PrefSummaryTextView extends CustomTextView {

    public PrefSummaryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applySummary(attrs);
    }

    private void applySummary(AttributeSet attrs) {
        if (attrs != null) {
            int textRes = readTextResource(attrs);
            setSummary(textRes);
        }
    }

    /**
     * Reads the raw resource id from the standard Android namespace. The result is 0 when the
     * attribute is absent, so the attribute must name a string resource for getString to succeed.
     */
    private int readTextResource(AttributeSet attrs) {
        String androidNamespace = "http://schemas.android.com/apk/res/android";
        String textAttribute    = "text";
        int defaultValue        = 0;
        return attrs.getAttributeResourceValue(androidNamespace, textAttribute, defaultValue);
    }

    private void setSummary(int textRes) {
        int appNameRes  = R.string.app_name;
        String appName  = getContext().getString(appNameRes);
        // The resource should hold a placeholder for the app name, such as "%1$s settings"; with
        // no placeholder the extra argument is ignored.
        String text     = getContext().getString(textRes, appName);
        setText(text);
    }

}
