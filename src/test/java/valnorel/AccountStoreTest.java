/*
 * Checks the account store through the AccountDatabase singleton, the AccountCache it refreshes
 * after each write, and the content provider at AccountConfig.CONTENT_URI. Each test builds fresh
 * accounts with newAccount, inserts them, and uses the row id that insertAccount returns, narrowed
 * to int, as the account id for every later lookup. Reads that go through the cache poll with
 * cached, because the cache reloads off the test thread. Each test reads back only the ids it
 * inserted itself.
 */
package valnorel;

import android.content.ContentResolver;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account store: a saved account gets its codecs and dial settings, the cache follows every
 * write, and the content provider serves the account table.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    private static AccountConfig newAccount(String username, Protocol protocol) {
        return new AccountBuilder("sip.example", "secret", protocol, TransportType.E_TRANSPORT_UDP, username)
                .createAccount(RuntimeEnvironment.getApplication());
    }

    /** The cache reloads on its own thread: waits until it shows what is expected of the id. */
    private static AccountConfig cached(int accountId, boolean present) throws InterruptedException {
        AccountConfig config = null;
        for (int i = 0; i < 50; i++) {
            config = AccountCache.getInstance().getAccount(accountId);
            // Comparing presence with the expected flag lets the one loop serve both cases:
            // waiting for a new id to appear, and waiting for a deleted one to vanish.
            if ((config != null) == present) {
                break;
            }
            Thread.sleep(50);
        }
        // After 50 tries of 50 ms each (about 2.5 seconds), the last read is returned whether it
        // matched or not, so the caller's assertion is what reports the timeout.
        return config;
    }

    @Test
    public void savedAccountGetsCodecsAndDialSettings() {
        AccountDatabase store = AccountDatabase.getInstance();
        int sip = (int) store.insertAccount(newAccount("carol", Protocol.PROTO_SIP));
        int iax = (int) store.insertAccount(newAccount("dave", Protocol.PROTO_IAX));

        AccountConfig saved = store.getAccountById(sip);
        assertEquals("carol@sip.example", saved.getName());
        assertEquals(Protocol.PROTO_SIP, saved.getType());
        // A new account gets as many audio and video codecs as the general lists hold.
        assertEquals(store.getGeneralAudioCodecs().size(), store.getAudioCodecsForAccount(sip).size());
        assertEquals(store.getGeneralVideoCodecs().size(), store.getVideoCodecsForAccount(sip).size());
        // Video is for SIP accounts only.
        assertEquals(store.getGeneralAudioCodecs().size(), store.getAudioCodecsForAccount(iax).size());
        assertTrue(store.getVideoCodecsForAccount(iax).isEmpty());
        // Both protocols get a number prefix row, whether or not they get video.
        assertNotNull(store.getNumberPrefix(sip));
        assertNotNull(store.getNumberPrefix(iax));
    }

    @Test
    public void cacheFollowsWritesAndDefault() throws Exception {
        AccountDatabase store = AccountDatabase.getInstance();
        AccountConfig config = newAccount("erin", Protocol.PROTO_SIP);
        int id = (int) store.insertAccount(config);
        assertEquals("erin@sip.example", cached(id, true).getName());

        // The config is given the id insertAccount returned so that updateAccount addresses the
        // inserted row.
        config.setAccountId(id);
        config.setName("Erin at work");
        store.updateAccount(config);
        for (int i = 0; i < 50 && !"Erin at work".equals(AccountCache.getInstance().getAccount(id).getName()); i++) {
            Thread.sleep(50);
        }
        assertEquals("Erin at work", AccountCache.getInstance().getAccount(id).getName());

        store.setDefaultAccount(store.getAccountById(id));
        assertEquals(id, AccountCache.getInstance().getDefaultAccount().getAccountId());
        assertTrue(store.getAccountById(id).isDefault());

        store.deleteAccount(store.getAccountById(id));
        // The deleted id must drop out of the cache, so cached waits for absence here.
        assertNull(cached(id, false));
    }

    @Test
    public void providerServesAccountTable() {
        int id = (int) AccountDatabase.getInstance().insertAccount(newAccount("frank", Protocol.PROTO_IAX));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The provider is queried with a bound account_id parameter, so exactly the row just
        // inserted comes back.
        Cursor cursor = resolver.query(AccountConfig.CONTENT_URI, AccountConfig.ACCOUNT_COLUMNS,
                "account_id = ?", new String[]{String.valueOf(id)}, null);
        assertNotNull(cursor);
        assertTrue(cursor.moveToFirst());
        AccountConfig read = new AccountConfig();
        read.readCursor(cursor);
        cursor.close();
        assertEquals("frank", read.getUsername());
        assertEquals(Protocol.PROTO_IAX, read.getType());
        // A freshly inserted account reads back as inactive.
        assertFalse(read.isActive());
    }

    @Test
    public void deletingDefaultAccountPassesDefaultOn() {
        AccountDatabase store = AccountDatabase.getInstance();
        int first = (int) store.insertAccount(newAccount("gina", Protocol.PROTO_SIP));
        int second = (int) store.insertAccount(newAccount("hank", Protocol.PROTO_SIP));
        store.setDefaultAccount(store.getAccountById(first));

        store.deleteAccount(store.getAccountById(first));

        AccountConfig now = store.getDefaultAccount();
        assertNotNull(now);
        assertTrue(now.getAccountId() != first);
        // The test asserts only that the default moved off the deleted account to an id no higher
        // than second. Any other account with a lower id also qualifies.
        assertTrue(now.getAccountId() <= second);
    }
}
