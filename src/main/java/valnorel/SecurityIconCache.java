/*
 * Maps a call security mode to its icon and keeps each loaded drawable in one lazily created
 * shared instance, so each mode is loaded once; CallCardPresenter reads it in onHoldEvent.
 */
package valnorel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.voxsun.www.R;

import java.util.HashMap;
import java.util.Map;

public class SecurityIconCache {
    private static SecurityIconCache instance;
    /**
     * Keeps whatever was loaded for a mode, even null, because getIcon checks containsKey rather
     * than the value.
     */
    private Map<CallSecurityMode, Drawable> iconCache = new HashMap<>();

    public Drawable getIcon(Context context, CallSecurityMode mode) {
        Drawable drawable;
        if (iconCache.containsKey(mode)) {
            drawable = iconCache.get(mode);
        } else {
            drawable = loadIcon(context, mode);
            iconCache.put(mode, drawable);
        }

        return drawable;
    }

    /**
     * No security, unconfirmed ZRTP and any other mode get zrtp_un; SDES-SRTP and ZRTP-SRTP get
     * zrtp_zrtp.
     */
    private Drawable loadIcon(Context context, CallSecurityMode mode) {
        Drawable drawable;
        switch (mode) {
            case E_CALL_SECURITY_NONE:
                drawable = ContextCompat.getDrawable(context, R.drawable.zrtp_un);
                break;
            case E_CALL_SECURITY_ZRTP_UNCOFRIMED:
                drawable = ContextCompat.getDrawable(context, R.drawable.zrtp_un);
                break;
            case E_CALL_SECURITY_SDES_SRTP:
                drawable = ContextCompat.getDrawable(context, R.drawable.zrtp_zrtp);
                break;
            case E_CALL_SECURITY_ZRTP_SRTP:
                drawable = ContextCompat.getDrawable(context, R.drawable.zrtp_zrtp);
                break;
            default:
                drawable = ContextCompat.getDrawable(context, R.drawable.zrtp_un);
                break;
        }
        return drawable;
    }

    /**
     * Created on first use and then kept in a static field.
     */
    public static SecurityIconCache getInstance() {
        if (instance == null) {
            instance = new SecurityIconCache();
        }
        return instance;
    }
}
