/*
 * Drives PaymentActivity, the handler of zalvodex-pay links, against BackendStandIn and IabHelper.
 * Each test checks the final toast, what the backend credited, and whether IabHelper still holds
 * the purchase. Each link carries a request id, sku and verify token. The test starts the activity
 * the manifest resolves the link to, then spins the main looper until the activity finishes,
 * because verification runs on another thread. setUp installs the store package, so the store
 * check passes unless a test removes it.
 */
package app.zalvodex.twa.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import backend.BackendStandIn;

import ir.myket.billingclient.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        PackageInfo myket = new PackageInfo();
        // The package the flow checks for; once it is deleted, the flow ends with the
        // not-installed message.
        myket.packageName = "ir.mservices.market";
        shadowOf(app.getPackageManager()).installPackage(myket);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void paidPurchaseIsCreditedConsumedAndConfirmed() {
        BackendStandIn.PaymentRequest request = backend.createPaymentRequest("coins_100");
        // Without this call, the store step fails, as the third link in the failures test shows.
        IabHelper.payNextPurchase();

        // A market parameter naming this build's store lets the flow go on; the other value is
        // rejected in the failures test.
        runUntilFinished(start(link(request, "coins_100", "&market=myket")));

        assertEquals("پرداخت با موفقیت تأیید شد.", ShadowToast.getTextOfLatestToast());
        // Credited on the backend and no longer held by IabHelper: the purchase was verified, then
        // consumed.
        assertNotNull(backend.creditedPurchaseToken(request.id));
        assertNull(IabHelper.heldPurchase("coins_100"));
    }

    @Test
    public void linkAndStoreFailuresEndWithTheirMessage() {
        BackendStandIn.PaymentRequest request = backend.createPaymentRequest("coins_200");

        // The link has no vt, so it is rejected as invalid before any purchase.
        runUntilFinished(start("zalvodex-pay://iap?request_id=" + request.id + "&sku=coins_200"));
        assertEquals("درخواست پرداخت نامعتبر است.", ShadowToast.getTextOfLatestToast());

        runUntilFinished(start(link(request, "coins_200", "&market=bazaar")));
        assertEquals("این نسخه از برنامه برای پرداخت از مایکت ساخته شده است.",
                ShadowToast.getTextOfLatestToast());

        // A missing market parameter is accepted, but no purchase was set up with payNextPurchase,
        // so the store step fails and nothing is credited.
        runUntilFinished(start(link(request, "coins_200", "")));
        assertEquals("خرید از مایکت انجام نشد.", ShadowToast.getTextOfLatestToast());
        assertNull(backend.creditedPurchaseToken(request.id));

        // With the store package removed, even a well-formed link ends with the not-installed
        // message.
        shadowOf(app.getPackageManager()).deletePackage("ir.mservices.market");
        runUntilFinished(start(link(request, "coins_200", "")));
        assertEquals("برنامه مایکت روی این گوشی نصب نیست. اول مایکت را نصب کن.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseCreditedToAnotherRequestIsConsumedWithTheBackendsMessage() {
        BackendStandIn.PaymentRequest first = backend.createPaymentRequest("gems_5");
        BackendStandIn.PaymentRequest second = backend.createPaymentRequest("gems_5");
        IabHelper.payNextPurchase();

        // A second link arrives while the first purchase is being verified: the first flow's
        // outcome is dropped, and the second recovers the same, still unconsumed purchase.
        ActivityController<PaymentActivity> controller =
                Robolectric.buildActivity(PaymentActivity.class, view(link(first, "gems_5", ""))).setup();
        controller.newIntent(view(link(second, "gems_5", "")));
        runUntilFinished(controller.get());

        // The backend's 409 message: the purchase token is already credited to first.id, so the
        // second request is refused, yet the purchase is still consumed.
        assertEquals("این خرید پیش‌تر برای درخواست دیگری ثبت شده است.",
                ShadowToast.getTextOfLatestToast());
        assertNotNull(backend.creditedPurchaseToken(first.id));
        assertNull(backend.creditedPurchaseToken(second.id));
        assertNull(IabHelper.heldPurchase("gems_5"));
    }

    @Test
    public void unverifiedPurchaseIsKeptAndRecoveredOnTheNextStart() throws Exception {
        BackendStandIn.PaymentRequest request = backend.createPaymentRequest("coins_500");
        // With the backend down, verification fails and IabHelper keeps the paid purchase.
        backend.stop();
        IabHelper.payNextPurchase();

        runUntilFinished(start(link(request, "coins_500", "")));
        assertEquals("تأیید پرداخت انجام نشد. اتصال اینترنت را بررسی کن و "
                + "دوباره صفحه پرداخت را باز کن؛ خرید تو محفوظ است.", ShadowToast.getTextOfLatestToast());
        assertNotNull(IabHelper.heldPurchase("coins_500"));

        // The new server knows no requests, so a new one is made for it; its ids start again at 1.
        BackendStandIn restarted = BackendStandIn.start();
        try {
            BackendStandIn.PaymentRequest again = restarted.createPaymentRequest("coins_500");
            // This start picks up the held purchase and verifies it against the new request.
            runUntilFinished(start(link(again, "coins_500", "")));
            assertEquals("پرداخت با موفقیت تأیید شد.", ShadowToast.getTextOfLatestToast());
            assertNotNull(restarted.creditedPurchaseToken(again.id));
            assertNull(IabHelper.heldPurchase("coins_500"));
        } finally {
            restarted.stop();
            // Reassigned so that tearDown stops a running server rather than the one stopped
            // above.
            backend = BackendStandIn.start();
        }
    }

    private static String link(BackendStandIn.PaymentRequest request, String sku, String extra) {
        return "zalvodex-pay://iap?request_id=" + request.id + "&sku=" + sku
                + "&vt=" + request.verifyToken + extra;
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /** Starts the activity that the manifest gives the link to, as the system would. */
    private PaymentActivity start(String link) {
        Intent intent = view(link);
        // Fails if the manifest does not route the link to PaymentActivity.
        assertEquals(PaymentActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the activity finishes; verification runs on its own thread. */
    private static void runUntilFinished(PaymentActivity activity) {
        // A one-minute cap, so a flow that never ends fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!activity.isFinishing()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("flow did not end");
            // idle runs the main-thread work the verification thread has posted; the sleep gives
            // that thread time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
