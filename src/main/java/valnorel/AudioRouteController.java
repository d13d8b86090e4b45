/*
 * Adjusts AudioRouteManager as AudioRouteBase reports connect and disconnect phases. A disconnect
 * adds audio state 2 and switches the route to 2. A connect removes state 2 and, if the route is
 * still 2 at the end, moves it to 5.
 */
package valnorel;

import android.content.Context;

import com.valnorel.android.phone.ValnorelApp;

public class AudioRouteController extends AudioRouteBase {
    private static AudioRouteController instance;

    private AudioRouteController(Context context) {
        super(context);
    }

    @Override
    public void onConnectStart() {
        AudioRouteManager.getInstance().removeAudioState(2);
    }

    @Override
    public void onConnectEnd() {
        if (AudioRouteManager.getInstance().getAudioRoute() == 2) {
            AudioRouteManager.getInstance().setAudioRoute(ValnorelApp.getContext(),
                    5);
        }
    }

    @Override
    public void onDisconnectStart() {
        AudioRouteManager.getInstance().addAudioState(2);
    }

    @Override
    public void onDisconnectEnd() {
        AudioRouteManager.getInstance().setAudioRoute(ValnorelApp.getContext(),
                2);
    }

    /**
     * Lazily created without synchronization; the first caller's context is the one kept.
     */
    public static AudioRouteController getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRouteController(context);
        }
        return instance;
    }
}
