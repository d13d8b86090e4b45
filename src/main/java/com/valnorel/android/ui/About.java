/*
 * Fills the about layout once in onCreate from string resources, the app singleton, the call
 * engine and android.os.Build. Missing values become empty strings, and the up arrow closes the
 * screen.
 */
package com.valnorel.android.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

import valnorel.ServiceException;
import valnorel.ThemeHelper;
import valnorel.ThemedActivity;
import valnorel.VoipContext;

/**
 * The about screen: the app's name and version, the revision of the call engine, the makers' web
 * site and the device (manufacturer, brand, model).
 */
public class About extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        ThemeHelper.setupHomeUpIndicator(getSupportActionBar(), this);

        final ValnorelApp app = ValnorelApp.getInstance();
        // A null version name is shown as an empty string, so the title still formats.
        setText(R.id.about_title, getString(R.string.about_title, getString(R.string.app_name),
                app.versionName != null ? app.versionName : ""));
        // The revision falls back to an empty string when the engine has none or throws.
        setText(R.id.about_revision, getString(R.string.about_label_library_revision, getLibraryRevision()));
        final TextView site = (TextView) findViewById(R.id.about_site);
        site.setText(getString(R.string.about_label_site, getString(R.string.company_url)));
        // Lets link spans in the site text respond to taps.
        site.setMovementMethod(LinkMovementMethod.getInstance());
        setText(R.id.about_manufacturer_value, Build.MANUFACTURER);
        setText(R.id.about_brand_value, Build.BRAND);
        setText(R.id.about_model_value, Build.MODEL);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes the screen and returns to whatever screen is below it.
        finish();
        return true;
    }

    private String getLibraryRevision() {
        try {
            final String revision = VoipContext.getInstance().getLibraryRevision();
            return revision != null ? revision : "";
        } catch (ServiceException e) {
            return "";
        }
    }

    private void setText(int viewId, CharSequence text) {
        ((TextView) findViewById(viewId)).setText(text);
    }
}
