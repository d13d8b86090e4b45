package valnorel;

import android.content.res.ColorStateList;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

/**
 * The theme framework's colour tables. Every themed colour id maps either to a literal "#RRGGBB"
 * or to the decimal id of the colour it follows, so a palette that sets the six base colours
 * (ThemeStore) recolours everything derived from them.
 */
public final class ColorTables {

    private ColorTables() {
    }

    /**
     * A fresh default map. The base colours start with the current theme's palette, so a colour
     * the user never picked falls back to the theme's own.
     */
    public static SparseArray<String> getColorMap() {
        SparseArray<String> map = new SparseArray<String>();

        final int themeId = ThemeStore.getCurrentThemeId(ValnorelApp.getContext());
        ThemeStore.putThemePalette(themeId, map);
        ThemeHelper.putTextDisabledColor(map, themeId);

        // Bars and status bar follow the primary colours.
        follow(map, R.color.primary_light, R.color.config_primary_light);
        follow(map, R.color.primary_color, R.color.config_primary_light);
        follow(map, R.color.primary_dark, R.color.config_primary_dark);
        follow(map, R.color.statusbar_background_color, R.color.config_primary_dark);
        follow(map, R.color.toolbar_text_color, R.color.reverse_primary_light);
        follow(map, R.color.secondary_light, R.color.accent);

        // Tabs sit on the primary colour. Theme 15 sets its own underline colour.
        follow(map, R.color.tabs_icons_tint, R.color.reverse_primary_light);
        follow(map, R.color.tab_text_color, R.color.reverse_primary_light);
        follow(map, R.color.tab_selected_underline_color, R.color.accent);

        // Preference screens: text is the reverse of the background it stands on.
        follow(map, R.color.preference_background, R.color.primary_background);
        follow(map, R.color.preference_texts, R.color.reverse_primary_background);
        follow(map, R.color.preference_dialog_edittext, R.color.reverse_primary_background);
        follow(map, R.color.preference_list_divider, R.color.reverse_primary_background);
        follow(map, R.color.color_picker_item_background_color, R.color.primary_background);

        // Edit fields and controls.
        follow(map, R.color.edit_text_cursor_color, R.color.accent);
        follow(map, R.color.edit_text_state_focused_color, R.color.accent);
        follow(map, R.color.edit_text_state_default_color, R.color.reverse_primary_background);
        follow(map, R.color.disabled_edit_text, R.color.preference_text_disabled);
        follow(map, R.color.seek_bar_progress_drawable_color, R.color.preference_text_disabled);
        follow(map, R.color.progress_bar_start_color, R.color.config_primary_light);
        follow(map, R.color.progress_bar_center_color, R.color.accent);
        follow(map, R.color.progress_bar_end_color, R.color.config_primary_dark);

        // Buttons: the pressed state of a primary-coloured button is the dark primary colour.
        // Theme 15 sets its own login and configuration button colours.
        follow(map, R.color.first_launch_button_background, R.color.config_primary_dark);
        follow(map, R.color.dialpad_key_background_onpressedstate, R.color.config_primary_dark);
        follow(map, R.color.login_button_color, R.color.accent);
        follow(map, R.color.get_configuration_button_color, R.color.accent);
        follow(map, R.color.floating_action_button_ripple_color, R.color.reverse_primary_light);
        follow(map, R.color.ripple_light, R.color.reverse_primary_light);
        follow(map, R.color.focus_color, R.color.accent);
        follow(map, R.color.hostname_next_enabled, R.color.accent);
        follow(map, R.color.purchased_product_color, R.color.accent);
        follow(map, R.color.purchased_product_stroke_color, R.color.accent);

        // In-call screen.
        follow(map, R.color.incall_background_color, R.color.primary_background);
        follow(map, R.color.incall_accent_color, R.color.accent);
        follow(map, R.color.button_checked_color, R.color.config_primary_light);
        follow(map, R.color.selectable_icon_tint, R.color.reverse_primary_background);
        follow(map, R.color.incall_notification_color, R.color.config_primary_light);

        // Message bubbles.
        follow(map, R.color.message_send_background_color, R.color.config_primary_light);
        follow(map, R.color.message_recv_background_color, R.color.reverse_primary_light);

        // Colours no theme changes.
        map.put(R.color.black, "#000000");
        map.put(R.color.transparent, "#00000000");
        map.put(R.color.red_700, "#D32F2F");
        map.put(R.color.user_ready, "#2E7D32");
        // The fixed gray that ThemeHelper gives disabled text on light themes.
        map.put(R.color.hostname_next_disabled, "#A6A6A6");

        return map;
    }

    /**
     * The state lists, built from the colours ThemeColorResolver holds now, so its colour map must
     * be loaded first.
     */
    public static SparseArray<ColorStateList> getColorStateLists() {
        SparseArray<ColorStateList> lists = new SparseArray<ColorStateList>();

        // Preference titles and summaries grey out when disabled.
        ColorStateListFactory.putEnabledColorList(lists, R.color.preference_texts, R.color.preference_text_disabled,
                R.color.preference_texts);
        // The same colours as the tab icon selectors that DrawableTinter tints on newer platforms.
        ColorStateListFactory.putPressedSelectedColorList(lists, R.color.primary_light, R.color.reverse_primary_light,
                R.color.reverse_primary_light, R.color.tabs_icons_tint);
        // In-call button icons and words: the accent while pressed or selected, the toolbar's text
        // colour on the checked oval (the primary colour), the page's text colour on the unchecked one.
        ColorResolver resolver = ThemeColorResolver.getInstance();
        int accent = resolver.getColor(R.color.incall_accent_color);
        lists.put(R.color.selectable_icon_tint, new ColorStateList(new int[][] {{android.R.attr.state_pressed},
                {android.R.attr.state_selected}, {android.R.attr.state_checked}, {}}, new int[] {accent, accent,
                resolver.getColor(R.color.reverse_primary_light), resolver.getColor(R.color.selectable_icon_tint)}));
        // Edit fields grey out when disabled.
        ColorStateListFactory.putEnabledColorList(lists, R.color.edit_text_state_default_color, R.color.disabled_edit_text,
                R.color.edit_text_state_default_color);
        // Next in the login wizard darkens while pressed.
        ColorStateListFactory.putPressedColorList(lists, R.color.config_primary_dark, R.color.hostname_next_enabled,
                R.color.hostname_next_enabled);

        return lists;
    }

    /**
     * Colour ids that share the state list of another id.
     */
    public static SparseIntArray getColorAliases() {
        SparseIntArray aliases = new SparseIntArray();

        aliases.put(R.color.tab_text_color, R.color.tabs_icons_tint);
        aliases.put(R.color.preference_dialog_edittext, R.color.preference_texts);

        return aliases;
    }

    /**
     * Makes colour id follow the colour of target.
     */
    private static void follow(SparseArray<String> map, int id, int target) {
        map.put(id, String.valueOf(target));
    }
}
