package valnorel;

/**
 * The app's one registry of running accounts (ValnorelApp.core). The first account added becomes
 * the active (default) one.
 */
public class AccountRegistry extends SessionRegistry {

    private static final AccountRegistry instance = new AccountRegistry();

    protected AccountRegistry() {
    }

    public static AccountRegistry getInstance() {
        return instance;
    }
}
