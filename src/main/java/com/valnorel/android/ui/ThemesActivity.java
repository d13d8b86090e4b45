package com.valnorel.android.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.voxsun.www.R;

import java.util.List;

import valnorel.DrawableTinter;
import valnorel.ThemeColorResolver;
import valnorel.ThemeHelper;
import valnorel.ThemePagerAdapter;
import valnorel.ThemeStore;
import valnorel.ThemedActivity;

/**
 * Lets the user pick one of the built-in themes: a pager shows a preview of each theme of
 * ThemeHelper.getThemeIds(), starting at the current one, and the apply item makes the shown theme
 * the app's theme (in place of the picker colours) and tells the open screens. Up or back leaves
 * the theme as it was.
 */
public class ThemesActivity extends ThemedActivity {

    private List<Integer> themeIds;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ThemeHelper.setupHomeUpIndicator(getSupportActionBar(), this);

        themeIds = ThemeHelper.getThemeIds();
        pager = (ViewPager) findViewById(R.id.themes_pager);
        pager.setAdapter(new ThemePagerAdapter(this, themeIds));

        TabLayout tabs = (TabLayout) findViewById(R.id.themes_tabs);
        if (tabs != null) {
            tabs.setupWithViewPager(pager);
        }

        // An id that is not offered (-1) leaves the pager on the first theme.
        int currentIndex = themeIds.indexOf(ThemeStore.getCurrentThemeId(this));
        if (savedInstanceState == null && currentIndex > 0) {
            pager.setCurrentItem(currentIndex, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.color_picker_menu, menu);
        MenuItem applyTheme = menu.findItem(R.id.apply_theme);
        Drawable icon = applyTheme.getIcon();
        if (icon != null) {
            DrawableTinter.applyTint(icon, R.drawable.ic_checked);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.apply_theme:
                applyTheme(themeIds.get(pager.getCurrentItem()));
                finish();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The theme's palette replaces the picker colours from now on; the resolver reloads it and the
     * screens listening for ColorsChanged redraw.
     */
    private void applyTheme(int themeId) {
        ThemeStore.setCurrentThemeId(this, themeId);
        ThemeStore.setUseTheme(this, true);
        ThemeColorResolver.getInstance().loadTheme(this);
        sendBroadcast(new Intent("com.valnorel.android.util.themeframework.ColorsChanged"));
    }
}
