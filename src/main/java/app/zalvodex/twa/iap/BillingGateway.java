package app.zalvodex.twa.iap;

import androidx.activity.ComponentActivity;

/**
 * A small seam in front of the Myket in-app-billing SDK, so the rest of the
 * module never touches the vendor API directly.
 */
public interface BillingGateway {

    /**
     * Callbacks for one start() call; after dispose() or a timeout, later vendor results never
     * reach them.
     */
    interface Listener {

        /** Purchase token from {@code Purchase.getToken()}, with the raw JSON and signature. */
        void onPurchaseReady(String token, String originalJson, String signature);

        /**
         * When userCancelled is true, message may be null, so callers should not show it.
         */
        void onError(String message, boolean userCancelled);
    }

    interface ConsumeCallback {

        /** Called once the consume attempt settles, whatever its outcome. */
        void onConsumeDone();
    }

    /** Begins setup, then opens the purchase flow for the given developer payload. */
    void start(ComponentActivity activity, String sku, String developerPayload, String purchaseType,
            Listener listener);

    /** Requests consumption of the last purchase reported via {@link Listener#onPurchaseReady}. */
    void consume(ConsumeCallback callback);

    /** Releases any bound services / pending work. */
    void dispose();
}
