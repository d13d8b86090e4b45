/*
 * Tab for the contacts list: it supplies the tab icon and an AllContactsFragment, shows an add
 * icon on its button and starts the add-contact intent when tapped.
 */
package valnorel;

import android.app.Fragment;
import android.content.Context;
import android.widget.ImageButton;

import com.voxsun.www.R;

public class ContactsTab extends BaseTab {

    private final Context context;

    public ContactsTab(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_tab_contacts;
    }

    @Override
    public Fragment createFragment() {
        return new AllContactsFragment();
    }

    @Override
    public void bindButton(Context context, ImageButton button) {
        button.setImageDrawable(getAddIcon(context));
    }

    @Override
    public boolean handleTap() {
        // Returns true for every tap, so the tap counts as handled whether or not the activity
        // started.
        ActivityLookup.startActivity(context, ConfigHolder.createAddContactIntent(), R.string.add_contact_not_available);
        return true;
    }

}
