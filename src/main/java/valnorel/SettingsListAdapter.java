/*
 * Builds the rows of a settings list from string maps. getView reuses a recycled row when one is
 * given; otherwise it inflates the row layout and caches the row's name and lock views in a
 * ViewHolder stored as the row's tag. bindItem then fills the name from the map's
 * "configTextItemId" entry and sets the lock icon's visibility from the "configIndex" entry and
 * FeatureAvailability.isSettingUnlocked(). The unlock state is checked again on every bind, so a
 * redraw shows the current state.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each item map needs a "configIndex" entry, because bindItem calls equals on it directly.
 */
public class SettingsListAdapter extends ArrayAdapter<Map<String, String>> {

    /**
     * Used only to get the LayoutInflater system service when no recycled row is available.
     */
    private Context context;

    public SettingsListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Map<String, String>> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public @NonNull
    View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // parent supplies layout parameters, but attachToRoot is false because the list view
            // adds the returned row itself.
            convertView = inflater.inflate(R.layout.settins_list_item, parent, false);

            holder = new ViewHolder(convertView);

            // Storing the holder as the tag lets later reuses of this row skip both findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindItem(holder, position);

        return convertView;
    }

    private void bindItem(ViewHolder holder, int position) {
        // getItem returns the map at this position in the list given to the constructor.
        HashMap<String, String> item = (HashMap<String, String>) getItem(position);

        String text = item.get("configTextItemId");

        holder.nameView.setText(text);
        // Only the row whose index is "17" can show the lock icon. Other rows hide it, since a
        // recycled row may have shown it.
        if (item.get("configIndex").equals(String.valueOf(17))) {
            if (!FeatureAvailability.isSettingUnlocked()) {
                holder.lockIcon.setVisibility(View.VISIBLE);
            } else {
                holder.lockIcon.setVisibility(View.GONE);
            }
        } else {
            holder.lockIcon.setVisibility(View.GONE);
        }
    }

    class ViewHolder {
        TextView nameView;
        ImageView lockIcon;

        ViewHolder(View contentRes) {
            nameView = contentRes.findViewById(R.id.settings_name);
            lockIcon = contentRes.findViewById(R.id.lock);
        }
    }
}
