package valnorel;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.SparseArray;

/**
 * A cache for account records.
 */
public final class AccountCache {

    /** The singleton instance */
    private static AccountCache instance = null;

    /** The content resolver for this cache */
    private final ContentResolver resolver;

    /** The account ID to object map */
    private SparseArray<AccountConfig> accounts;

    /** An object for locking */
    private final Object lock = new Object();

    /** The default account id */
    private int defaultAccountId = -1;

    /**
     * Creates an instance of this cache.
     */
    private AccountCache(ContentResolver resolver) {
        this.resolver = resolver;
        accounts = new SparseArray<AccountConfig>();
    }

    /**
     * Reloads the accounts cache on a background thread.
     */
    public void refresh() {
        // The LoadThread constructor starts its own thread, so this returns before the reload is
        // finished.
        new LoadThread();
    }

    /**
     * Returns the account object with the given id.
     *
     * @param accountId
     *            The ID of the account
     * @return The account
     */
    public AccountConfig getAccount(int accountId) {
        synchronized (lock) {
            return accounts.get(accountId);
        }
    }

    /**
     * Returns all accounts in the cache.
     *
     * @return All accounts in the cache
     */
    public SparseArray<AccountConfig> getAccounts() {
        synchronized (lock) {
            // Returns a copy of the cache's map, so later reloads do not affect the caller's
            // view.
            return accounts.clone();
        }
    }

    /**
     * Sets the active flag of the account with the given ID, or reloads the cache when the
     * account is not cached.
     *
     * @param accountId
     *            The ID of the account
     * @param active
     *            The active value
     */
    public void setActive2(int accountId, boolean active) {
        synchronized (lock) {
            AccountConfig account = accounts.get(accountId);
            if (account == null) {
                // On a miss, the whole cache is reloaded on the calling thread while the lock is
                // held. The active value is not applied afterwards.
                loadAccounts();
            } else {
                account.setActive(active);
            }
        }
    }

    /**
     * Deactivates all accounts.
     */
    public void deactivateAll() {
        synchronized (lock) {
            for (int i = 0; i < accounts.size(); i++) {
                int accountId = accounts.keyAt(i);
                AccountConfig account = accounts.get(accountId);
                account.setActive(false);
            }
        }
    }

    /**
     * Sets the default flag of the account with the given id.
     *
     * @param accountId
     *            The ID of the account
     */
    public void setDefault(int accountId) {
        synchronized (lock) {
            // The old default loses its flag first, so at most one cached account is marked
            // default.
            if (defaultAccountId != -1) {
                AccountConfig existingDefaultAccount = accounts.get(defaultAccountId);
                if (existingDefaultAccount != null) {
                    existingDefaultAccount.setDefault(false);
                }
            }

            AccountConfig account = accounts.get(accountId);
            if (account == null) {
                loadAccounts();
                account = accounts.get(accountId);
            }

            account.setDefault(true);
            defaultAccountId = accountId;
        }
    }

    /**
     * Gets the account with default flag.
     *
     * @return The account
     */
    public AccountConfig getDefaultAccount() {
        synchronized (lock) {
            // With no known default, the id is -1, and the result is null unless an account uses
            // that id.
            return accounts.get(defaultAccountId);
        }
    }

    /**
     * Gets the size of the cache
     *
     * @return The cache size
     */
    public int size() {
        synchronized (lock) {
            return accounts.size();
        }
    }

    /** Loads the accounts cursor into memory. */
    private void loadAccounts() {
        Cursor cursor = resolver.query(AccountConfig.CONTENT_URI, AccountConfig.ACCOUNT_COLUMNS, null, null,
                null);
        accounts.clear();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AccountConfig account = new AccountConfig();
                    account.readCursor(cursor);
                    // append is fastest when ids arrive in ascending order, and otherwise behaves
                    // like put.
                    accounts.append(account.getAccountId(), account);

                    if (account.isDefault()) {
                        defaultAccountId = account.getAccountId();
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Initializes and instance for use.
     *
     * @param resolver
     *            The content resolver
     */
    public static void init(ContentResolver resolver) {
        // Only the first resolver is kept, and later calls do nothing. getInstance returns null
        // until this runs.
        if (instance == null) {
            instance = new AccountCache(resolver);
        }
    }

    /**
     * Returns an instance.
     */
    public static AccountCache getInstance() {
        return instance;
    }

    /** A <code>Runnable</code> used for loading the database into the cache */
    class LoadThread implements Runnable {
        /** Creates an instance of this thread. */
        LoadThread() {
            final Thread thread = new Thread(this, "AccountCache");
            // Lowest priority, so the reload yields to the UI thread.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        @Override
        public void run() {
            synchronized (lock) {
                loadAccounts();
            }
        }
    }
}
