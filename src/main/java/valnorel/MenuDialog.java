package valnorel;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.voxsun.www.R;

import java.util.List;
import java.util.Map;

/**
 * The settings menu as a dialog over the current screen: the same entries as the settings screen,
 * each opening its page through UiUtils.handleMenuAction. The gold-only entry 17 shows the gold
 * offer instead while gold features are not available.
 */
public class MenuDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    private List<Map<String, String>> items;

    public MenuDialog() {
        tag = "MenuDialogFragment";
        setLayoutResource(R.layout.menu_dialog);
    }

    public MenuDialog(Context context) {
        this();
        builder().setTitle(context.getString(R.string.config_label_settings))
                .setNegativeButton(context.getString(R.string.button_cancel));
    }

    @Override
    public void onViewCreated(View view) {
        items = FeatureFlags.getSettingsItems();
        final ListView list = (ListView) view.findViewById(R.id.menu_dialog_list);
        list.setAdapter(new SettingsListAdapter(view.getContext(), R.layout.settins_list_item, items));
        list.setOnItemClickListener(this);
        // The list replaces the positive button; only cancel stays.
        final View ok = view.findViewById(R.id.button1);
        if (ok != null) {
            ok.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Activity activity = getActivity();
        final int index = Integer.parseInt(items.get(position).get("configIndex"));
        dismiss();
        if (activity == null) {
            return;
        }
        if (index == 17 && !FeatureFlags.hasGoldFeatures()) {
            UiHelper.showMessageDialog(activity, activity.getString(R.string.get_valnorel_gold_dialog_title),
                    activity.getString(R.string.get_valnorel_gold_dialog_message));
        } else {
            UiUtils.handleMenuAction(activity, index);
        }
    }
}
