package valnorel;

/**
 * The broadcast that closes the app's open screens when the user exits the app.
 */
public final class ExitIntent {

    private static final String ACTION_EXIT = "com.valnorel.android.ui.EXIT_VALNOREL";

    private ExitIntent() {
    }

    /**
     * The action sent by AppUtils.exitApp and received by the screens that finish on exit.
     */
    public static String getExitAction() {
        return ACTION_EXIT;
    }
}
