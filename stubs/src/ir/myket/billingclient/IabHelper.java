/*
 * Stand-in for the Myket billing client's IabHelper (a billing service, not served by the package
 * registries used here). It keeps the account's unconsumed purchases across helpers and answers
 * every call on the main looper. It answers unpaid: a purchase flow fails unless a test's own call
 * to payNextPurchase() has made the next one pay.
 */
package ir.myket.billingclient;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Inventory;
import ir.myket.billingclient.util.Purchase;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final String STORE_PACKAGE = "ir.mservices.market";

    /** Purchases the account holds and has not consumed, by SKU. */
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static boolean payNext;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        IabResult result;
        try {
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            result = new IabResult(0, "Setup successful.");
        } catch (PackageManager.NameNotFoundException e) {
            result = new IabResult(3, "Billing service unavailable on device.");
        }
        IabResult answer = result;
        mainHandler.post(() -> listener.onIabSetupFinished(answer));
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        Inventory inventory;
        synchronized (OWNED) {
            inventory = new Inventory(OWNED);
        }
        mainHandler.post(() -> listener.onQueryInventoryFinished(
                new IabResult(0, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity activity, String sku,
            OnIabPurchaseFinishedListener listener, String developerPayload) {
        IabResult result;
        Purchase purchase = null;
        synchronized (OWNED) {
            if (OWNED.containsKey(sku)) {
                result = new IabResult(7, "Item already owned.");
            } else if (!payNext) {
                result = new IabResult(6, "Payment was not completed.");
            } else {
                payNext = false;
                String token = UUID.randomUUID().toString();
                try {
                    purchase = new Purchase(token, new JSONObject()
                            .put("productId", sku)
                            .put("purchaseToken", token)
                            .put("developerPayload", developerPayload)
                            .put("purchaseTime", System.currentTimeMillis())
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                OWNED.put(sku, purchase);
                result = new IabResult(0, "Success");
            }
        }
        Purchase paid = purchase;
        mainHandler.post(() -> listener.onIabPurchaseFinished(result, paid));
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean owned;
        synchronized (OWNED) {
            owned = OWNED.values().remove(purchase);
        }
        IabResult result = owned
                ? new IabResult(0, "Successful consume of sku.")
                : new IabResult(8, "Item not owned.");
        mainHandler.post(() -> listener.onConsumeFinished(purchase, result));
    }

    /** Nothing is bound to the store here, so there is nothing to release. */
    public void dispose() {
    }

    /** For tests only: the next purchase flow is paid. */
    public static void payNextPurchase() {
        synchronized (OWNED) {
            payNext = true;
        }
    }

    /** For tests: the purchase of this SKU that the account holds unconsumed, or null. */
    public static Purchase heldPurchase(String sku) {
        synchronized (OWNED) {
            return OWNED.get(sku);
        }
    }
}
