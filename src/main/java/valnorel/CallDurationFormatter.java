/*
 * Turns a millisecond duration into a localized string of hour, minute and second parts built from
 * plural resources. Parts that are zero are skipped, and the rest are joined by single spaces.
 */
package valnorel;

import android.content.Context;
import android.content.res.Resources;

import com.voxsun.www.R;

public class CallDurationFormatter {

    public static String formatDuration(Context context, long timeMillis) {
        // Sub-second remainders are dropped. For example, 3725000 ms gives 3725 s, which becomes 1
        // h, 2 min and 5 s. Anything under 1000 ms, or negative, yields an empty string.
        int seconds = (int)(timeMillis/1000);
        int minutes;
        int hours;

        if(seconds >= 60*60) {
            hours = (seconds/(60*60));
            seconds -= (hours*60*60);
        } else {
            hours = 0;
        }

        if(seconds >= 60) {
            minutes = seconds/60;
            seconds -= (minutes*60);
        } else {
            minutes = 0;
        }

        StringBuilder builder;
        String durationString = null;
        try {
            Resources resources = context.getResources();
            builder = new StringBuilder();
            if(hours > 0) {
                builder.append(resources.getQuantityString(R.plurals.duration_hours, hours, hours));
            }

            if(minutes > 0) {
                if(hours > 0) {
                    builder.append(' ');
                }

                builder.append(resources.getQuantityString(R.plurals.duration_minutes, minutes, minutes));
            }

            if (seconds > 0) {
                if (hours > 0 || minutes > 0) {
                    builder.append(' ');
                }
                builder.append(resources.getQuantityString(R.plurals.duration_seconds, seconds, seconds));
            }
            durationString = builder.toString();
        } catch (Resources.NotFoundException ex) {
            //nop
        }
        // Null only when a plural resource is missing.
        return durationString;
    }
}
