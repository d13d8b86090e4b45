/*
 * Inflates the themes_fragment layout, which SettingsPagerAdapter shows at position 1. It holds no
 * state.
 */
package valnorel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.voxsun.www.R;

public class ThemesFragment extends Fragment {

    public ThemesFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager attaches the view.
        return inflater.inflate(R.layout.themes_fragment, container, false);
    }
}
