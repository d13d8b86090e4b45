/*
 * Builds a CallerInfo from a call's number and may start an asynchronous contact lookup for it.
 * The partly filled object is returned at once, and the listener later receives a different,
 * completed object built by the query.
 */
package valnorel;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

public class CallerInfoHelper {
    public static CallerInfo lookupCallerInfo(Context context, Call call, CallerInfoAsyncQuery.CallerInfoListener listener) {
        CallerInfo callerInfo = createCallerInfo(call);

        // Before KitKat the lookup always starts. From KitKat it starts only if
        // NumberUtils.isValueOne accepts the subscription ID. The call is passed as the cookie and
        // -1 as the token.
        if (VersionCheck.isAtLeastKitKat()) {
            if (NumberUtils.isValueOne(callerInfo.subscriptionId)) {
                CallerInfoAsyncQuery.startCallerInfoQuery(-1, context, callerInfo, listener, call);
            }
        } else {
            CallerInfoAsyncQuery.startCallerInfoQuery(-1, context, callerInfo, listener, call);
        }

        return callerInfo;
    }

    public static void preloadUri(Context context, Uri uri) {
    }

    public static CallerInfo createCallerInfo(Call call) {
        CallerInfo callerInfo = new CallerInfo();

        String number = call.getNumber();
        if (!TextUtils.isEmpty(number)) {
            callerInfo.phoneNumber = number;
        }
        return callerInfo;
    }
}
