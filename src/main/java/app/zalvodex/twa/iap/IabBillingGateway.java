package app.zalvodex.twa.iap;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.ComponentActivity;

import ir.myket.billingclient.IabHelper;
import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Inventory;
import ir.myket.billingclient.util.Purchase;

/**
 * Wires the two-stage {@link IabHelper} flow:
 *
 * <ul>
 *   <li><b>Watchdog</b>: if setup and the inventory query do not finish in
 *       time, an error is reported so the caller is not left waiting. It is
 *       cancelled once the inventory query answers.</li>
 *   <li><b>One-shot after dispose</b>: after dispose or a fired watchdog,
 *       late vendor callbacks are ignored.</li>
 *   <li><b>Recovery</b>: a purchase of the same SKU still held unconsumed by
 *       Myket is found by querying inventory first and reported again instead
 *       of starting another flow.</li>
 * </ul>
 */
public class IabBillingGateway implements BillingGateway {

    private static final String TAG = "ZalvodexIap";

    private static final String MYKET_PACKAGE = "ir.mservices.market";

    /**
     * How long setup and the inventory query may take before the watchdog
     * reports an error.
     */
    private static final long STAGE_TIMEOUT_MS = 15_000L;

    private final IabHelper helper;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by dispose() or a fired watchdog and never cleared, so one instance serves a single
     * purchase attempt. Vendor callbacks check it first.
     */
    private boolean disposed;

    private Listener listener;
    private Purchase pendingPurchase;

    public IabBillingGateway(Context context) {
        // Uses the application context so the helper does not keep the activity alive.
        helper = new IabHelper(context.getApplicationContext(), "MYKET_RSA_PUBLIC_KEY_PLACEHOLDER");
        // Vendor debug logging is always off.
        helper.enableDebugLogging(false);
    }

    @Override
    public void start(ComponentActivity activity, String sku, String developerPayload, String purchaseType,
            Listener listener) {
        // Stored for the watchdog, which has no other way to reach the caller.
        this.listener = listener;

        if (!isMyketInstalled(activity)) {
            listener.onError(
                "برنامه مایکت روی این گوشی نصب نیست. اول مایکت را نصب کن.", false);
            return;
        }

        // First stage: the timer covers setup only.
        armWatchdog();
        helper.startSetup(new IabResultForwarder(this, listener, sku, activity, developerPayload));
    }

    /** Used by {@link IabResultForwarder} when setup has finished. */
    public static void onSetupFinished(IabBillingGateway gateway, Listener listener, String sku,
            ComponentActivity activity, String developerPayload, IabResult result) {
        gateway.setupFinished(listener, sku, activity, developerPayload, result);
    }

    /** Used by {@link IabResultForwarder} when the inventory query has answered. */
    public static void onInventoryQueried(IabBillingGateway gateway, String sku, Listener listener,
            ComponentActivity activity, String developerPayload, IabResult queryResult,
            Inventory inventory) {
        gateway.inventoryQueried(sku, listener, activity, developerPayload, queryResult, inventory);
    }

    private void setupFinished(Listener listener, String sku, ComponentActivity activity,
            String developerPayload, IabResult result) {
        if (disposed) return;
        if (!result.isSuccess()) {
            cancelWatchdog();
            Log.w(TAG, "IAB setup failed: " + result);
            listener.onError(
                "اتصال به مایکت برقرار نشد. برنامه مایکت باید نصب و به‌روز باشد.", false);
            return;
        }

        // Re-armed so the inventory query gets a full 15 s of its own, not what remains after
        // setup.
        armWatchdog();
        // Confirm what is already sitting unconsumed on this account before
        // starting a new flow against the same SKU.
        helper.queryInventoryAsync(false,
                new IabResultForwarder(this, sku, listener, activity, developerPayload));
    }

    private void inventoryQueried(String sku, Listener listener, ComponentActivity activity,
            String developerPayload, IabResult queryResult, Inventory inventory) {
        if (disposed) return;
        // Cancelled before the purchase flow opens, so a user taking longer than 15 s in the
        // flow is not reported as a stall.
        cancelWatchdog();

        if (queryResult.isSuccess() && inventory != null && inventory.hasPurchase(sku)) {
            // Stored so consume() targets the recovered purchase.
            pendingPurchase = inventory.getPurchase(sku);
            Log.i(TAG, "Recovered unconsumed purchase for " + sku);
            reportPurchase(pendingPurchase, listener);
            return;
        }

        try {
            helper.launchPurchaseFlow(
                activity, sku,
                (purchaseResult, purchase) ->
                    purchaseFinished(listener, purchaseResult, purchase),
                developerPayload);
        } catch (Exception e) {
            Log.e(TAG, "launchPurchaseFlow threw", e);
            listener.onError("خرید از مایکت انجام نشد.", false);
        }
    }

    private void purchaseFinished(Listener listener, IabResult purchaseResult, Purchase purchase) {
        if (disposed) return;

        if (purchaseResult.isFailure() || purchase == null) {
            // -1005: the user cancelled the purchase flow.
            boolean cancelled = purchaseResult.getResponse() == -1005;
            Log.w(TAG, "Purchase failed: " + purchaseResult);
            listener.onError(
                cancelled ? null : "خرید از مایکت انجام نشد.", cancelled);
            return;
        }

        pendingPurchase = purchase;
        reportPurchase(purchase, listener);
    }

    /**
     * The listener never receives null JSON or a null signature; missing values arrive as empty
     * strings.
     */
    private static void reportPurchase(Purchase purchase, Listener listener) {
        listener.onPurchaseReady(
            purchase.getToken(),
            emptyIfNull(purchase.getOriginalJson()),
            emptyIfNull(purchase.getSignature()));
    }

    @Override
    public void consume(ConsumeCallback callback) {
        // With nothing to consume, or after dispose, the callback still fires so the caller is not
        // left waiting.
        if (pendingPurchase == null || disposed) {
            callback.onConsumeDone();
            return;
        }

        try {
            helper.consumeAsync(pendingPurchase,
                (purchase, consumeResult) -> consumeFinished(callback, purchase, consumeResult));
        } catch (Exception e) {
            Log.w(TAG, "Consume threw", e);
            callback.onConsumeDone();
        }
    }

    private static void consumeFinished(ConsumeCallback callback, Purchase purchase,
            IabResult result) {
        if (!result.isSuccess()) {
            // A failed consume leaves the purchase in inventory, where the
            // next start() reports it again.
            Log.w(TAG, "Consume failed: " + result);
        }
        callback.onConsumeDone();
    }

    @Override
    public void dispose() {
        // Set before helper.dispose() so callbacks that arrive during or after teardown are
        // dropped.
        disposed = true;
        cancelWatchdog();
        try {
            helper.dispose();
        } catch (Exception e) {
            Log.w(TAG, "Dispose threw", e);
        }
    }

    private void armWatchdog() {
        // Removing first keeps at most one watchdog pending, so arming again restarts the 15 s.
        mainHandler.removeCallbacks(watchdog);
        mainHandler.postDelayed(watchdog, STAGE_TIMEOUT_MS);
    }

    private void cancelWatchdog() {
        mainHandler.removeCallbacks(watchdog);
    }

    /**
     * Runs on the main looper and marks the instance disposed, so a late setup or inventory answer
     * cannot follow this error.
     */
    private final Runnable watchdog = () -> {
        if (disposed) return;
        Log.w(TAG, "Myket flow stalled before the purchase flow launched");
        disposed = true;
        if (listener != null) {
            listener.onError(
                "اتصال به مایکت برقرار نشد. برنامه مایکت را به‌روز کن و دوباره تلاش کن.", false);
        }
    };

    /**
     * Only the package's presence is checked; any installed version passes.
     */
    private static boolean isMyketInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(MYKET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

}
