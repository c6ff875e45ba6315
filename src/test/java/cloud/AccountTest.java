/*
 * Tests Account's token storage and renewal, and the backoff that follows a refused token. Each
 * test installs the keystore provider from Cloud, starts a fresh CloudServer and stops it
 * afterward. refused() sends a GET to /member with a token and returns the IOException message, or
 * null when the request succeeds. One test checks that the token is stored encrypted and renewed
 * after the server issues another. The other runs TaskRunnable with 2 against an unreachable
 * server and watches the delay double up to its cap.
 */
package cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dispatch.TaskRunnable;
import cn.elrerex.launcher.QuasanorApp;
import net.Http;
import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    CloudServer server;
    Account account = QuasanorApp.instance.account;

    @Before
    public void up() throws Exception {
        // installKeystore adds the provider only when it is absent, so calling it before every
        // test is harmless.
        Cloud.installKeystore();
        server = Cloud.start();
    }

    @After
    public void down() {
        server.stop();
    }

    static String refused(String token) {
        try {
            Http.request("GET", "/member", null, token);
            return null;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test
    public void tokenIsStoredEncryptedAndRenewedWhenRefused() throws Exception {
        assertFalse(account.isLoggedIn());
        String token = Cloud.signIn();
        assertFalse(account.prefs.getString("token", "").isEmpty());
        // The stored value is non-empty yet doesn't contain the token text, so it isn't the plain
        // token.
        assertFalse(account.prefs.getString("token", "").contains(token));
        assertEquals(token, new Account(QuasanorApp.instance).get("token")); // as at the next start
        // The server gives this device another token: the stored one is refused and renewed.
        Http.request("POST", "/token", new JSONObject().put("device_hash", account.deviceHash()), null);
        // The old token now gets HTTP 401; until waits for the Account to hold a different token.
        assertTrue(refused(token).startsWith("HTTP 401"));
        Cloud.until(() -> !token.equals(account.get("token")));
        assertNull(refused(account.get("token")));
        // A successful renewal leaves the backoff delay at 0.
        assertEquals(0L, account.backoff.delayMs);
        assertEquals(account.get("token"), new Account(QuasanorApp.instance).get("token"));
    }

    @Test
    public void refusedTokenBacksOffDoublingToTenMinutes() throws Exception {
        server.stop();
        // Nothing is expected to listen on local port 1, so renewal can't succeed and each refusal
        // grows the delay.
        Http.server = "http://127.0.0.1:1";
        account.put("token", "t1");
        // Delays double from 30000 ms per round: 480000 doubled would be 960000, so it stops at
        // 600000 (10 minutes) and stays there.
        for (long step : new long[] {30000, 60000, 120000, 240000, 480000, 600000, 600000}) {
            new TaskRunnable(2, account, "t1").run();
            new TaskRunnable(2, account, "t1").run(); // inside the window: no change
            assertEquals(step, account.backoff.delayMs);
            assertTrue(refused("t1").contains("稍后再试")); // not sent meanwhile
            // Advance the looper by the current delay so the window is over before the next round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
        account.backoff.reset();
        account.put("token", "t2"); // the refused token is no longer the stored one
        new TaskRunnable(2, account, "t1").run();
        assertEquals(0L, account.backoff.delayMs);
        account.put("token", null);
        new TaskRunnable(2, account, "t1").run();
        // With no stored token a refusal still starts the backoff at 30000.
        assertEquals(30000L, account.backoff.delayMs);
    }
}
