/*
 * Screen with a toolbar and three rows, each opening a fixed social media page in an outside
 * viewer through ACTION_VIEW. The toolbar's home button closes the screen.
 */
package com.valnorel.android.external;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.voxsun.www.R;

import valnorel.ThemeHelper;
import valnorel.ThemedActivity;

public class SocialActivity extends ThemedActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home arrow closes the screen instead of relying on parent navigation.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social);
        // The same local variable is reused for each row, and each lambda sends its own fixed
        // address.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.facebook);
        layout.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/exampletelco/"))));
        layout = (RelativeLayout) findViewById(R.id.twitter);
        layout.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://twitter.com/exampletelco"))));
        layout = (RelativeLayout) findViewById(R.id.instagram);
        layout.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.instagram.com/exampletelco/"))));
        Toolbar setup = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(setup);
        // The action bar exists only after setSupportActionBar, so the up indicator has to be set
        // up after it.
        ThemeHelper.setupHomeUpIndicator(getSupportActionBar(), this);
    }

}
