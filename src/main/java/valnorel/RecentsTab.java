/*
 * Tab for recent calls: it shows a dial icon on its button and creates a call log fragment with a
 * footer.
 */
package valnorel;

import android.app.Fragment;
import android.content.Context;
import android.widget.ImageButton;

import com.voxsun.www.R;

public class RecentsTab extends BaseTab {

    public RecentsTab(Context context) {
        super(context);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_tab_recents;
    }

    @Override
    public Fragment createFragment() {
        // The third argument is fourteen days in milliseconds: 14 × 24 × 60 × 60 × 1000 =
        // 1,209,600,000, computed as a long because of the L suffix.
        CallLogFragment callLog = CallLogFragmentFactory.create(-1, 10, 14L * 24 * 60 * 60 * 1000);
        callLog.setShowFooter(true);
        return callLog;
    }

    @Override
    public void bindButton(Context context, ImageButton button) {
        button.setImageDrawable(getDialIcon(context));
    }

}
