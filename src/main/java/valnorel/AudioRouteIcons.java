/*
 * Maps a route number to one of six drawable resources and caches each loaded Drawable by that
 * number, so repeated lookups return the same object; one shared instance is handed out through
 * getInstance.
 */
package valnorel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.voxsun.www.R;

import java.util.HashMap;
import java.util.Map;

public class AudioRouteIcons {
    /**
     * Keyed by the route number passed to getIcon; entries are never removed, so at most one
     * Drawable per distinct number is kept.
     */
    private Map<Integer, Drawable> cache = new HashMap<>();

    private static AudioRouteIcons instance;

    /**
     * The first call for a route loads and stores the drawable; later calls return the cached
     * object even when a different Context is passed.
     */
    public Drawable getIcon(Context context, int route) {
        Drawable drawable;
        if(cache.containsKey(route)){
            drawable = cache.get(route);
        }else{
            drawable = loadIcon(context, route);
            cache.put(route, drawable);
        }
        return drawable;
    }

    /**
     * Numbers 0 through 5 each select their own resource; any other value, for example -1 or 9,
     * falls back to the resource used for 0.
     */
    private Drawable loadIcon(Context context, int route){
        Drawable drawable;
        switch (route){
            case 0:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_incall_net_quality_0);
                break;
            case 1:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_incall_net_quality_1);
                break;
            case 2:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_incall_net_quality_2);
                break;
            case 3:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_incall_net_quality_3);
                break;
            case 4:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_incall_net_quality_4);
                break;
            case 5:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_incall_net_quality_5);
                break;
            default:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_incall_net_quality_0);
                break;
        }
        return drawable;
    }

    public static AudioRouteIcons getInstance(){
        if(instance == null){
            instance = new AudioRouteIcons();
        }
        return instance;
    }
}
