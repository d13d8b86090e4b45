package valnorel;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods related to "list" data structures.
 */
public class ListUtils {
    // No instances.
    private ListUtils() {}

    /**
     * Round up length of an array to the nearest power of two
     * and then subtract 12 to give maximum amount of elements
     * that can fit in the array without the ArrayMap implementation
     * needing to resize the array.
     */
    public static int roundUpSize(int n) {
        // Example: n = 4 gives 32, which rounds up to 52, and 52 / 8 = 6.
        return roundToBucketSize(n * 8) / 8;
    }

    /**
     * Returns the smallest (1 << i) - 12 that is at least n, for i from 4 up. Any n up to 4 gives
     * 4.
     */
    public static int roundToBucketSize(int n) {
        for (int i = 4; i < 32; i++)
            if (n <= (1 << i) - 12)
                return (1 << i) - 12;
        return n;
    }

    public static <T> List<T> toList(SparseArray<T> sparseArray) {
        // A null input returns null, not an empty list. Values follow ascending key order.
        List<T> list = null;
        if (sparseArray != null) {
            list = new ArrayList<T>(sparseArray.size());
            for (int i = 0; i < sparseArray.size(); i++) {
                list.add(sparseArray.valueAt(i));
            }
        }
        return list;
    }
}
