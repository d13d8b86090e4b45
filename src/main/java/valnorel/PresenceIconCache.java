/*
 * Lazily created singleton that loads seven presence icons once from the app resources. It maps a
 * presence status number either to one of these Drawables or to a selector resource id. Both
 * mappings use the same cases: 1, 3, 4, 5, 6 and 7 each get their own image, and every other
 * status, including 2 and 8, falls back to the off or unavailable image. The first getInstance
 * call needs ValnorelApp's instance, because the constructor reads resources from it.
 */
package valnorel;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.voxsun.www.R;
import com.valnorel.android.phone.ValnorelApp;

public class PresenceIconCache {
    
    private static PresenceIconCache instance = null;

    private Drawable offDrawable;
    private Drawable dndDrawable;
    private Drawable beBackDrawable;
    private Drawable awayDrawable;
    private Drawable onlineDrawable;
    private Drawable onPhoneDrawable;
    private Drawable lunchDrawable;

    /**
     * Loads every icon once. ValnorelApp must already exist when getInstance is first called.
     */
    private PresenceIconCache() {
        
        Resources resources = ValnorelApp.getInstance().getResources();
        
        offDrawable = resources.getDrawable(R.drawable.presence_off);
        dndDrawable = resources.getDrawable(R.drawable.presence_dnd);
        beBackDrawable = resources.getDrawable(R.drawable.presence_brb);
        awayDrawable = resources.getDrawable(R.drawable.presence_away);
        onlineDrawable = resources.getDrawable(R.drawable.presence_on);
        onPhoneDrawable = resources.getDrawable(R.drawable.presence_on_phone);
        lunchDrawable = resources.getDrawable(R.drawable.presence_lunch);
    }
    
    /**
     * Reads status directly, so a null presenceInfo throws NullPointerException.
     */
    public Drawable getDrawable(PresenceInfo presenceInfo) {
        return getDrawableForStatus(presenceInfo.status);
    }
    
    /**
     * Example: status 6 returns the on-phone icon, while status 2 or 8 returns the off icon
     * because neither has its own case. The same Drawable objects are returned on every call.
     */
    public Drawable getDrawableForStatus(int status) {

        Drawable result = null;

        switch (status) {

            case 1:
                result = onlineDrawable;
                break;

            case 3:
                result = awayDrawable;
                break;

            case 4:
                result = beBackDrawable;
                break;

            case 5:
                result = lunchDrawable;
                break;

            case 6:
                result = onPhoneDrawable;
                break;

            case 7:
                result = dndDrawable;
                break;

            default:
                result = offDrawable;
                break;
        }

        return result;
    }
    
    /**
     * Returns a resource id rather than a Drawable, so callers must resolve it themselves. The
     * result is never 0, because the default case assigns the unavailable selector.
     */
    public int getSelectorForStatus(int status) {
        
        int result = 0;
        
        switch (status) {

        case 1:
            result = R.drawable.presence_online_selector;
            break;

        case 3:
            result = R.drawable.presence_away_selector;
            break;

        case 4:
            result = R.drawable.presence_be_back_selector;
            break;

        case 5:
            result = R.drawable.presence_lunch_selector;
            break;

        case 6:
            result = R.drawable.presence_on_phone_selector;
            break;

        case 7:
            result = R.drawable.presence_dnd_selector;
            break;

        default:
            result = R.drawable.presence_unavailable_selector;
            break;
        }
        
        return result;
    }
    
    /**
     * Builds the cache on the first call; every later call returns the same instance and icons.
     */
    public static PresenceIconCache getInstance() {
        if (instance == null) {
            instance = new PresenceIconCache();
        }
        return instance;
    }
    
}
