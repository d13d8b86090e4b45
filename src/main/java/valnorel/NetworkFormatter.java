package valnorel;

import android.content.Context;

import com.voxsun.www.R;

import java.text.DecimalFormat;

/**
 * Provides convenient formatting.
 */
public class NetworkFormatter {

    /**
     * Formats the byte size to human readable units.
     */
    public static String formatBytes(final Context c, final long bytes) {
        // The integer division happens before widening to double, so kBytes is whole. Example:
        // 1536 bytes prints "1.0" kilobytes.
        final double kBytes = bytes / 1024;

        if (kBytes < 1024) {
            final String unit = c.getString(R.string.network_statistics_kilobyte);
            return kBytes + " " + unit;
        }

        final DecimalFormat f = new DecimalFormat("#.##");
        // Example: 3145728 bytes gives kBytes 3072 and mBytes 3, formatted as "3".
        final double mBytes = kBytes / 1024;

        final String unit = c.getString(R.string.network_statistics_megabyte);
        return f.format(mBytes) + " " + unit;
    }

    /**
     * Formats the given value divided by 1024 with the bit rate unit.
     */
    public static String formatBitRate(final Context c, final long bytesTransferred) {
        // Example: 2048 gives 2.
        final long bitsPerSec = bytesTransferred / 1024;
        final String unit = c.getString(R.string.network_statistics_bit_per_second);
        return bitsPerSec + " " + unit;
    }
}
