/*
 * Shows a list of existing View objects as menu rows. Each row shows the item's content
 * description as its title and a lock icon whose visibility follows isMenuItemAllowed. getView
 * recycles rows through a MenuItemViewHolder kept in each row's tag. bindItem also writes the
 * computed Boolean into the source item's own tag, so code holding that View can read the result
 * from it.
 */
package valnorel;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.voxsun.www.R;

import java.util.ArrayList;
import java.util.List;

public class CallMenuAdapter extends ArrayAdapter<View> {

    private Context context;
    private List<View> items;
    private List<Integer> menuIds;

    public CallMenuAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<View> objects) {
        super(context, resource, objects);
        this.context = context;
        items = objects;
        initMenuIds();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        MenuItemViewHolder menuItemViewHolder;
        // A row is inflated only when no recycled view is offered. Passing false lets the list
        // attach the row to parent itself. The holder stored in the tag lets later reuse skip the
        // findViewById lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.menu_item_layout, parent, false);
            menuItemViewHolder = new MenuItemViewHolder(convertView);
            convertView.setTag(menuItemViewHolder);
        } else {
            menuItemViewHolder = (MenuItemViewHolder) convertView.getTag();
        }
        bindItem(menuItemViewHolder, position);
        return convertView;
    }

    private void bindItem(MenuItemViewHolder menuItemViewHolder, int position) {
        View item = items.get(position);
        // String.valueOf on a null content description gives the text "null", which would then be
        // shown as the title.
        String title = String.valueOf(item.getContentDescription());
        // The Boolean tag goes on the source item View, not on the row, so it stays with that item
        // however rows are recycled.
        if (isMenuItemAllowed(item.getId())) {
            item.setTag(true);
            menuItemViewHolder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            item.setTag(false);
            menuItemViewHolder.lockIcon.setVisibility(View.GONE);
        }
        menuItemViewHolder.titleView.setText(title);
    }

    private void initMenuIds() {
        menuIds = new ArrayList<Integer>() {{
            add(R.id.add_button_id);
            add(R.id.transfer_button_id);
            add(R.id.merge_button_id);
        }};
    }

    /**
     * Returns true only for the add, transfer and merge ids whose matching FeatureFlags check
     * reports false; any other id, or a check that reports true, gives false. Example: the
     * transfer id with isTransferUnlocked() false returns true, so the lock icon is shown.
     */
    private boolean isMenuItemAllowed(Integer id) {
        boolean result = true;
        if (menuIds.contains(id)) {
            switch (id) {
                case R.id.add_button_id:
                    if (FeatureFlags.isAddCallUnlocked()) {
                        result = false;
                    }
                    break;

                case R.id.transfer_button_id:
                    if (FeatureFlags.isTransferUnlocked()) {
                        result = false;
                    }
                    break;

                case R.id.merge_button_id:
                    if (FeatureFlags.isMergeUnlocked()) {
                        result = false;
                    }
                    break;

                default:
                    result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    class MenuItemViewHolder {
        private TextView titleView;
        private ImageView lockIcon;

        MenuItemViewHolder(View itemView) {
            titleView = itemView.findViewById(R.id.custom_menu_item_title);
            lockIcon = itemView.findViewById(R.id.custom_menu_item_lock);
        }
    }
}
