/*
 * Drives BillingConnection with a factory whose clients are Mockito mocks that report ready and
 * record the listener passed to startConnection. Clients and listeners therefore line up by
 * attempt index. connect queues a caller that records the delivered client and result. answer
 * feeds a setup result to one attempt's listener, and idle advances the paused main looper. The
 * tests trace retries, timeouts, reconnects after drops and destroy by counting clients, since
 * every new attempt makes exactly one.
 */
package cc.ixroro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play billing is absent here, so each client that the Factory makes is a mock, driven by hand. */
@RunWith(RobolectricTestRunner.class)
public class BillingConnectionTest {
    private final List<BillingClient> clients = new ArrayList<>();
    private final List<BillingClientStateListener> listeners = new ArrayList<>();
    private final List<BillingClient> deliveredClients = new ArrayList<>();
    private final List<BillingResult> delivered = new ArrayList<>();
    /**
     * Each attempt calls this factory once, so clients.size() is the number of attempts so far.
     * isReady is fixed to true for every mock.
     */
    private final BillingConnection connection = new BillingConnection(() -> {
        BillingClient client = mock(BillingClient.class);
        when(client.isReady()).thenReturn(true);
        // Keeps each startConnection listener so a test can answer or drop that attempt later:
        // listeners.get(n) belongs to clients.get(n).
        doAnswer(call -> listeners.add(call.getArgument(0))).when(client).startConnection(any());
        clients.add(client);
        return client;
    });

    private void connect() {
        connection.connect((client, result) -> {
            deliveredClients.add(client);
            delivered.add(result);
        });
        // idle(0) runs only tasks already due, so whatever connect posts to the main looper has
        // run before the test checks anything.
        idle(0);
    }

    private void answer(int attempt, int code) {
        listeners.get(attempt).onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(code).build());
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets ms - 1 pass without a new attempt, then one more millisecond for it. */
    private void expectAttemptAfter(long ms) {
        int attempts = clients.size();
        // For example, with 1000 this idles 999 ms and sees no new client, then idles 1 ms more
        // and sees exactly one. This pins the delay to the millisecond.
        idle(ms - 1);
        assertEquals(attempts, clients.size());
        idle(1);
        assertEquals(attempts + 1, clients.size());
    }

    @Test
    public void oneReadyClientServesEveryQueuedCaller() {
        connect();
        // Both callers queued before the answer and the one arriving after it get the first
        // client, and no second client is ever made.
        connect();
        answer(0, BillingResponseCode.OK);
        connect();
        assertEquals(1, clients.size());
        assertEquals(3, delivered.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(BillingResponseCode.OK, delivered.get(i).getResponseCode());
            assertSame(clients.get(0), deliveredClients.get(i));
        }
    }

    @Test
    public void retryableFailuresRetryAfterOneAndTwoSecondsAndTheThirdIsDelivered() {
        connect();
        answer(0, BillingResponseCode.SERVICE_DISCONNECTED);
        // The delays double: 1000 ms after the first failure and 2000 ms after the second. The
        // third failure ends retrying, so ERROR is delivered with a null client and that client's
        // connection is ended.
        expectAttemptAfter(1000);
        answer(1, BillingResponseCode.NETWORK_ERROR);
        expectAttemptAfter(2000);
        assertEquals(0, delivered.size());
        answer(2, BillingResponseCode.ERROR);
        assertEquals(BillingResponseCode.ERROR, delivered.get(0).getResponseCode());
        assertNull(deliveredClients.get(0));
        verify(clients.get(2)).endConnection();
        // Ten more seconds bring no fourth attempt, so three attempts is the limit for setup
        // failures.
        idle(10_000);
        assertEquals(3, clients.size());
    }

    @Test
    public void aCodeThatIsNotRetryableIsDeliveredAtOnce() {
        connect();
        // BILLING_UNAVAILABLE is not retried. It reaches the caller on the first answer, and no
        // second client follows.
        answer(0, BillingResponseCode.BILLING_UNAVAILABLE);
        assertEquals(BillingResponseCode.BILLING_UNAVAILABLE, delivered.get(0).getResponseCode());
        idle(10_000);
        assertEquals(1, clients.size());
    }

    @Test
    public void aTimeoutIsAFailedAttemptAndTheReplacedClientsLateAnswerIsIgnored() {
        connect();
        // Waiting the full TIMEOUT_MS counts as a failed attempt, so the first retry comes after
        // the same 1000 ms as after an answered failure.
        idle(BillingConnection.TIMEOUT_MS);
        expectAttemptAfter(1000);
        // The first client's late OK arrives after that client was replaced and delivers nothing.
        // Only the second client's answer reaches the caller.
        answer(0, BillingResponseCode.OK);
        assertEquals(0, delivered.size());
        answer(1, BillingResponseCode.OK);
        assertSame(clients.get(1), deliveredClients.get(0));
    }

    @Test
    public void aDroppedConnectionReconnectsAfterOneTwoAndFourSecondsThreeTimesAtMost() {
        connect();
        answer(0, BillingResponseCode.OK);
        for (int drop = 0; drop < 3; drop++) {
            listeners.get(drop).onBillingServiceDisconnected();
            // 1000L << drop gives 1000, 2000 and 4000 ms for drops 0, 1 and 2.
            expectAttemptAfter(1000L << drop);
            answer(drop + 1, BillingResponseCode.OK);
        }
        // A fourth drop starts no attempt even after a minute, leaving four clients: the first one
        // plus three reconnects. Reconnects that succeed do not reset the count.
        listeners.get(3).onBillingServiceDisconnected();
        idle(60_000);
        assertEquals(4, clients.size());
    }

    @Test
    public void destroyFailsPendingAndLaterCallers() {
        connect();
        // destroy before the answer fails the queued caller, and a caller arriving after destroy
        // fails too. The late OK on attempt 0 changes neither, and both get SERVICE_UNAVAILABLE.
        connection.destroy();
        idle(0);
        connect();
        answer(0, BillingResponseCode.OK);
        assertEquals(2, delivered.size());
        for (BillingResult result : delivered) {
            assertEquals(BillingResponseCode.SERVICE_UNAVAILABLE, result.getResponseCode());
            assertEquals("Billing connection closed", result.getDebugMessage());
        }
        verify(clients.get(0)).endConnection();
    }
}
