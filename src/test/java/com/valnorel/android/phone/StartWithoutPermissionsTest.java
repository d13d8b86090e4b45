package com.valnorel.android.phone;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valnorel.ReadOnlyProvider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on a phone where the user has not yet granted the phone-state and call-log
 * permissions (every first start since Android 6): the phone refuses the device id and the call
 * log, and the start goes on without them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWithoutPermissionsTest {

    /**
     * The phone's call log, which answers only an app holding READ_CALL_LOG. Only the start's own
     * read (no selection) is refused here: the missed-call query goes through AsyncQueryHandler,
     * whose worker on a phone catches the refusal, while Robolectric's runs it on the caller's
     * thread without doing so.
     */
    public static class GuardedCallLog extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (selection == null) {
                getContext().enforceCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG, "call log");
            }
            return new MatrixCursor(projection);
        }
    }

    @Test
    public void startGoesOnWithoutThePhonesPermissions() {
        ValnorelApp app = ValnorelApp.getInstance();
        Robolectric.buildContentProvider(GuardedCallLog.class).create(CallLog.AUTHORITY);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setReadPhoneStatePermission(false);
        try {
            // The application's start, as on a phone that has granted nothing yet.
            app.onCreate();
            assertFalse(app.isCallLogReadable());
            assertNotNull(app.getTelephonyInfo().getDeviceId());

            shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
            app.onCreate();
            assertTrue(app.isCallLogReadable());
        } finally {
            shadowOf(phone).setReadPhoneStatePermission(true);
        }
    }
}
