/*
 * Hands out one Drawable per call security mode through a lazily created shared instance. Each
 * drawable is loaded on the first request for its mode and the same object is returned on every
 * later request.
 */
package valnorel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.voxsun.www.R;

import java.util.HashMap;
import java.util.Map;

public class NetworkStatisticsSecurityIconCache {

    private static NetworkStatisticsSecurityIconCache instance;

    private Map<CallSecurityMode, Drawable> iconCache = new HashMap<>();

    /**
     * containsKey is checked instead of testing get for null, so a mode whose load returned null
     * is still cached and never reloaded. Only the first caller's context is used to load a mode's
     * drawable.
     */
    public Drawable getIcon(Context context, CallSecurityMode callSecurityMode){
        Drawable icon;
        if(iconCache.containsKey(callSecurityMode)){
            icon = iconCache.get(callSecurityMode);
        }else{
            icon = loadIcon(context, callSecurityMode);
            iconCache.put(callSecurityMode, icon);
        }
        return icon;
    }

    /**
     * SDES-SRTP and ZRTP-SRTP share one drawable, while unconfirmed ZRTP and every other mode
     * share the other. A null mode throws on equals.
     */
    private Drawable loadIcon(Context context, CallSecurityMode callSecurityMode){
        Drawable icon = null;
        if(callSecurityMode.equals(CallSecurityMode.E_CALL_SECURITY_ZRTP_UNCOFRIMED)){
            icon = ContextCompat.getDrawable(context, R.drawable.network_statistics_zrtp_un);
        }else if(callSecurityMode.equals(CallSecurityMode.E_CALL_SECURITY_SDES_SRTP)){
            icon = ContextCompat.getDrawable(context, R.drawable.network_statistics_zrtp_zrtp);
        }else if(callSecurityMode.equals(CallSecurityMode.E_CALL_SECURITY_ZRTP_SRTP)){
            icon = ContextCompat.getDrawable(context, R.drawable.network_statistics_zrtp_zrtp);
        }else{
            icon = ContextCompat.getDrawable(context, R.drawable.network_statistics_zrtp_un);
        }
        return icon;
    }


    public static NetworkStatisticsSecurityIconCache getInstance() {
        if(instance == null){
            instance = new NetworkStatisticsSecurityIconCache();

        }

        return instance;
    }

}
