/*
 * Callback contract that receives a single Fragment through onFragment.
 */
package valnorel;

import android.app.Fragment;

public interface FragmentCallback {

    void onFragment(Fragment fragment);
}
