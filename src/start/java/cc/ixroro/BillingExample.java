package cc.ixroro;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PendingPurchasesParams;

import biz.arrowstar.funnyfood2.Page;
import biz.arrowstar.funnyfood2.Start;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * An example of BillingConnection as a purchase plugin uses it, on a real BillingClient for the
 * app: two callers connect, then the connection is destroyed and a third one connects. Each caller
 * prints what it got. Run it with: mvn -q test-compile exec:exec -Dstart.class=cc.ixroro.BillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    private final AtomicInteger answered = new AtomicInteger();

    public static void main(String[] args) {
        Start.run(BillingExample.class);
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        Page page = Page.launch();
        BillingConnection connection = new BillingConnection(() -> BillingClient.newBuilder(page.activity)
                .setListener((result, purchases) -> { })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build());

        connection.connect(caller("first caller"));
        connection.connect(caller("second caller"));
        waitFor(2, page);
        connection.destroy();
        connection.connect(caller("caller after destroy"));
        waitFor(3, page);
    }

    private BillingConnection.Callback caller(String name) {
        return (client, result) -> {
            System.out.println(name + " got response code " + result.getResponseCode() + ": " + result.getDebugMessage());
            answered.incrementAndGet();
        };
    }

    /** Lets the app run until this many callers have been answered. */
    private void waitFor(int callers, Page page) {
        while (answered.get() < callers) {
            page.idle(100);
        }
    }
}
