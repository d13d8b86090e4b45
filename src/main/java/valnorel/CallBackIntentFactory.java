package valnorel;

import android.content.Context;
import android.content.Intent;

import com.valnorel.android.context.ActionBroadcastReceiver;

/**
 * The broadcast that calls a number back from the call details screen.
 */
public final class CallBackIntentFactory {

    private final String number;

    private CallBackIntentFactory(String number) {
        this.number = number;
    }

    public static CallBackIntentFactory create(String number) {
        return new CallBackIntentFactory(number);
    }

    /**
     * The call request for ActionBroadcastReceiver, which places the call with the default
     * account.
     */
    public Intent toIntent(Context context) {
        return ActionBroadcastReceiver.createCallIntent(context, number, "A Dial Event", "A Dial from Call Details");
    }
}
