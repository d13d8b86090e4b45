/*
 * Checks runtime permission grants and wraps LocalBroadcastManager, whose broadcasts stay inside
 * this app's process. A receiver added with registerReceiver is removed through
 * unregisterReceiver.
 */
package valnorel;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

public class PermissionUtils {
    public static boolean hasPermission(Context context, String permission) {
        // Returns true only when ContextCompat reports PERMISSION_GRANTED; a denied permission
        // yields false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadContactsPermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void sendLocalBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        // The intent carries only the action, so receivers can match on it but get no extras.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
