package valnorel;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.widget.ImageButton;

import com.voxsun.www.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of the main screen and their order. Each tab has a fixed code: 101 favourites (the
 * first page), 102 recent calls, 103 contacts and 104 conversations, which is only there while
 * SIP messaging is enabled. getTabId turns a code into the tab's page index.
 */
public final class TabFactory {

    public static final int TAB_FAVORITES = 101;
    public static final int TAB_RECENTS = 102;
    public static final int TAB_CONTACTS = 103;
    public static final int TAB_CONVERSATIONS = 104;

    private TabFactory() {
    }

    /**
     * Makes the tabs in page order.
     */
    public static BaseTab[] createTabs(Activity activity) {
        final int[] codes = getTabCodes();
        final BaseTab[] tabs = new BaseTab[codes.length];
        for (int i = 0; i < codes.length; i++) {
            tabs[i] = createTab(activity, codes[i]);
        }
        return tabs;
    }

    /**
     * Page index of the tab with the given code, or -1 when no such tab is shown. For example
     * 102 gives 1.
     */
    public static int getTabId(int code) {
        final int[] codes = getTabCodes();
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == code) {
                return i;
            }
        }
        return -1;
    }

    public static int getTabCount() {
        return getTabCodes().length;
    }

    private static int[] getTabCodes() {
        final List<Integer> codes = new ArrayList<>();
        codes.add(TAB_FAVORITES);
        codes.add(TAB_RECENTS);
        codes.add(TAB_CONTACTS);
        if (FeatureFlags.isSipMessagingEnabled()) {
            codes.add(TAB_CONVERSATIONS);
        }
        final int[] result = new int[codes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = codes.get(i);
        }
        return result;
    }

    private static BaseTab createTab(Context context, int code) {
        switch (code) {
            case TAB_FAVORITES:
                return new FavoritesTab(context);
            case TAB_RECENTS:
                return new RecentsTab(context);
            case TAB_CONTACTS:
                return new ContactsTab(context);
            case TAB_CONVERSATIONS:
                return new ConversationsTab(context);
            default:
                throw new IllegalArgumentException("Unknown tab code " + code);
        }
    }

    /**
     * Favourite and frequently called contacts; the action button opens the dialpad.
     */
    static class FavoritesTab extends BaseTab {

        FavoritesTab(Context context) {
            super(context);
        }

        @Override
        public int getIconResource() {
            return R.drawable.ic_tab_favorites;
        }

        @Override
        public Fragment createFragment() {
            return new FavoritesFragment();
        }

        @Override
        public void bindButton(Context context, ImageButton button) {
            button.setImageDrawable(getDialIcon(context));
        }
    }
}
