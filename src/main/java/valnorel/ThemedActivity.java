package valnorel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity (toolbar as support action bar) whose status
 * bar takes the current theme's primary_dark colour.
 */
public class ThemedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.setStatusBarTransparent(getWindow());
    }
}
