/*
 * Keeps one Play Billing client connection and shares it among callers who ask through connect.
 * Waiting callbacks are queued, and a single attempt runs at a time, guarded by a timeout. Failed
 * attempts with retryable codes back off and retry up to a limit, and an unexpected disconnect
 * triggers a few automatic reconnects. A generation counter makes results from closed clients, old
 * timeouts and old attempts be ignored. All state changes run as scheduler tasks without locking,
 * so the scheduler must run them one at a time, as the main looper does. After destroy, every
 * later request fails.
 */
package cc.ixroro;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import java.util.ArrayList;
import java.util.List;

final class BillingConnection {

	private static final String TAG = "CordovaPurchase";
	/**
	 * Counts start calls per cycle, including the first: a failed first try retries after 1000 ms,
	 * the second after 2000 ms, and a third failure is delivered.
	 */
	static final int MAX_ATTEMPTS = 3;
	/**
	 * Automatic reconnects after a disconnect wait 1000, 2000 and then 4000 ms; only a new connect
	 * cycle resets the count.
	 */
	static final int MAX_DISCONNECT_RETRIES = 3;
	static final long TIMEOUT_MS = 30_000L;

	interface Factory {
		BillingClient create();
	}

	interface Callback {
		void complete(BillingClient client, BillingResult result);
	}

	interface Scheduler {
		void post(Runnable task);
		void postDelayed(Runnable task, long delayMillis);
		void removeCallbacks(Runnable task);
	}

	private final Factory factory;
	private final Scheduler scheduler;
	/**
	 * Queued callbacks all receive the same result when the current cycle succeeds or gives up.
	 */
	private final List<Callback> pending = new ArrayList<>();

	private BillingClient client;
	private int generation;
	private int attempts;
	private int disconnectRetries;
	private boolean connecting;
	private boolean connected;
	private boolean destroyed;
	/**
	 * A non-null value means a backoff is scheduled, which counts as in progress for connect.
	 */
	private Runnable retry;
	private Runnable timeout;

	BillingConnection(Factory factory) {
		this(factory, mainScheduler());
	}

	BillingConnection(Factory factory, Scheduler scheduler) {
		this.factory = factory;
		this.scheduler = scheduler;
	}

	private static Scheduler mainScheduler() {
		Handler handler = new Handler(Looper.getMainLooper());
		return new Scheduler() {
			public void post(Runnable task) {
				handler.post(task);
			}
			public void postDelayed(Runnable task, long delayMillis) {
				handler.postDelayed(task, delayMillis);
			}
			public void removeCallbacks(Runnable task) {
				handler.removeCallbacks(task);
			}
		};
	}

	void connect(Callback callback) {
		// The work is posted, so callbacks never run inside the connect call itself, even when the
		// client is already ready.
		scheduler.post(() -> {
			if (destroyed) {
				if (callback != null) {
					callback.complete(null, failure("Billing connection closed"));
				}
				return;
			}
			if (connected && client != null && client.isReady()) {
				if (callback != null) {
					callback.complete(
						client,
						BillingResult.newBuilder()
							.setResponseCode(BillingClient.BillingResponseCode.OK)
							.build()
					);
				}
				return;
			}
			// A null callback still starts a connection but is not queued.
			if (callback != null) {
				pending.add(callback);
			}
			// The running attempt or scheduled retry will serve the queued callback, so no second
			// attempt starts.
			if (connecting || retry != null) {
				return;
			}
			// A fresh request restores both budgets, even after automatic reconnects ran out.
			attempts = 0;
			disconnectRetries = 0;
			start();
		});
	}

	private void start() {
		if (destroyed) {
			return;
		}
		connecting = true;
		connected = false;
		// Each attempt gets its own generation so callbacks from older clients are ignored
		int current = ++generation;
		attempts++;
		Log.d(TAG, "Billing reconnect attempt " + attempts + "/" + MAX_ATTEMPTS);
		try {
			closeClient();
			client = factory.create();
			// The timeout captures this generation, so finish drops it if it fires after a result
			// or a newer attempt.
			timeout = () -> finish(current, failure("Billing connection timeout after " + TIMEOUT_MS + "ms"));
			scheduler.postDelayed(timeout, TIMEOUT_MS);
			client.startConnection(new BillingClientStateListener() {
				public void onBillingSetupFinished(BillingResult result) {
					// Listener results are reposted through the scheduler, so finish and
					// disconnected share the thread of all other state changes.
					scheduler.post(() -> finish(current, result));
				}

				public void onBillingServiceDisconnected() {
					scheduler.post(() -> disconnected(current));
				}
			});
		} catch (RuntimeException error) {
			finish(current, failure("Billing connection exception: " + error.getMessage()));
		}
	}

	private void finish(int expectedGeneration, BillingResult result) {
		// Because of !connecting, a second result for the same attempt, such as a late timeout
		// after setup, is dropped.
		if (destroyed || expectedGeneration != generation || !connecting) {
			Log.d(TAG, "Billing reconnect ignored stale setup callback");
			return;
		}
		connecting = false;
		cancelTimeout();
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			connected = true;
			attempts = 0;
			Log.d(TAG, "Billing reconnect connected");
			deliver(result);
			return;
		}

		// Bumping the generation makes late callbacks from the client closed below stale.
		generation++;
		connected = false;
		Log.w(TAG, "Billing reconnect failed: " + result.getDebugMessage() + " (code " + result.getResponseCode() + ")");
		// The client is closed before delivery, so failure callbacks receive a null client.
		closeClient();
		if (attempts < MAX_ATTEMPTS && retryable(result.getResponseCode())) {
			scheduleRetry();
		} else {
			Log.w(TAG, "Billing reconnect stopped; completing pending requests with error");
			deliver(result);
		}
	}

	private void disconnected(int expectedGeneration) {
		if (destroyed || expectedGeneration != generation) {
			return;
		}
		Log.w(TAG, "Billing reconnect disconnected");
		// A disconnect during setup counts as a failed attempt and follows the normal retry rules.
		if (connecting) {
			finish(expectedGeneration, failure("Billing disconnected during setup"));
			return;
		}
		generation++;
		connected = false;
		closeClient();
		attempts = 0;
		// After three automatic reconnects, the connection stays down until the next connect call.
		if (disconnectRetries >= MAX_DISCONNECT_RETRIES) {
			Log.w(TAG, "Billing reconnect auto disconnect retries exhausted; waiting for request/foreground");
			return;
		}
		disconnectRetries++;
		scheduleRetry(1000L << (disconnectRetries - 1));
	}

	private void scheduleRetry() {
		scheduleRetry(1000L << Math.max(0, attempts - 1));
	}

	private void scheduleRetry(long delayMillis) {
		Log.d(TAG, "Billing reconnect retry in " + delayMillis + "ms");
		retry = () -> {
			// Clearing retry before start lets a later failure schedule another backoff and lets
			// connect see the true state.
			retry = null;
			start();
		};
		scheduler.postDelayed(retry, delayMillis);
	}

	private void deliver(BillingResult result) {
		// Pending is copied and cleared before any callback runs, and each callback is isolated so
		// one throwing does not skip the rest.
		List<Callback> callbacks = new ArrayList<>(pending);
		pending.clear();
		for (Callback callback : callbacks) {
			try {
				callback.complete(client, result);
			} catch (RuntimeException error) {
				Log.e(TAG, "Billing reconnect callback failed: " + error.getMessage());
			}
		}
	}

	void destroy() {
		// Posting orders destroy after tasks already queued; the destroyed flag then makes start,
		// finish and disconnected return early.
		scheduler.post(() -> {
			destroyed = true;
			generation++;
			connected = false;
			connecting = false;
			cancelTimeout();
			if (retry != null) {
				scheduler.removeCallbacks(retry);
			}
			retry = null;
			closeClient();
			deliver(failure("Billing connection closed"));
		});
	}

	private void cancelTimeout() {
		if (timeout != null) {
			scheduler.removeCallbacks(timeout);
		}
		timeout = null;
	}

	private void closeClient() {
		if (client != null) {
			try {
				client.endConnection();
			} catch (RuntimeException error) {
				Log.w(TAG, "Billing reconnect close failed: " + error.getMessage());
			}
			client = null;
		}
	}

	private static BillingResult failure(String message) {
		// SERVICE_UNAVAILABLE is a retryable code, so timeouts, setup disconnects and exceptions
		// all get retries.
		return BillingResult.newBuilder()
			.setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
			.setDebugMessage(message)
			.build();
	}

	/**
	 * Any other code, for example BILLING_UNAVAILABLE, ends the cycle after the attempt that
	 * produced it.
	 */
	private static boolean retryable(int responseCode) {
		return responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
			|| responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
			|| responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR
			|| responseCode == BillingClient.BillingResponseCode.ERROR;
	}
}
