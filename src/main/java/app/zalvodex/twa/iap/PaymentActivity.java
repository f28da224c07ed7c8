package app.zalvodex.twa.iap;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Runs an in-app purchase started from a deep link: launches the store flow
 * through a {@link BillingGateway}, verifies the resulting purchase with the
 * backend and consumes it only once the backend approves it (or explicitly
 * asks for it to be consumed).
 */
public class PaymentActivity extends ComponentActivity {

    private static final String TAG = "ShopIap";

    private static final String VERIFY_URL = "https://api.shop.example/api/packages/payment/iap/verify/";

    /** Verification retries back off 2s, 4s, 8s between the attempts. */
    private static final int MAX_VERIFY_ATTEMPTS = 4;
    private static final long VERIFY_BACKOFF_BASE_MS = 2000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs verification loops one at a time, so a newer flow's loop waits until an
     * older loop ends, which only happens after that loop's current attempt or sleep.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private BillingGateway gateway;
    /**
     * Makes finish() run once and lets only the first failure message be shown.
     */
    private boolean finished = false;
    /** Set once the current flow has reported back (or the activity was
     *  paused); the watchdog does nothing after that. Reset in
     *  {@link #onNewIntent}. */
    private boolean flowSignalled = false;
    /** Bumped by every {@link #startPaymentFlow}. Callbacks capture the
     *  generation they were started for and do nothing once a newer flow
     *  has replaced it. */
    private int flowGeneration = 0;

    /** If the gateway reports nothing this long after the flow was started,
     *  give up instead of showing the spinner forever. */
    private static final long FLOW_START_TIMEOUT_MS = 20_000L;
    private final Runnable flowWatchdog = new Runnable() {
        @Override
        public void run() {
            if (finished || flowSignalled) return;
            Log.w(TAG, "payment flow never started — giving up");
            failAndFinish("پرداخت شروع نشد. دوباره تلاش کن.");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showProgressUi();
        startPaymentFlow(getIntent());
    }

    /**
     * Always creates a fresh {@link BillingGateway} for the flow described
     * by the intent's data URI.
     */
    private void startPaymentFlow(Intent startIntent) {
        /* Bumped first, before any early return, so that callbacks of an
         * earlier flow are ignored from now on. */
        final int generation = ++flowGeneration;
        // A missing intent or data URI leaves every parameter null, which ends in the
        // invalid-request failure below.
        Uri data = startIntent != null ? startIntent.getData() : null;
        final String requestId = data != null ? data.getQueryParameter("request_id") : null;
        final String skuParam = data != null ? data.getQueryParameter("sku") : null;
        final String verifyToken = data != null ? data.getQueryParameter("vt") : null;
        String marketParam = data != null ? data.getQueryParameter("market") : null;
        final String dp = data != null ? data.getQueryParameter("dp") : null;
        // Blank values count as missing. market and dp are optional.
        if (isEmpty(requestId) || isEmpty(skuParam) || isEmpty(verifyToken)) {
            failAndFinish("درخواست پرداخت نامعتبر است.");
            return;
        }
        /* This build only pays through Myket. */
        if (marketParam != null && !marketParam.equals("myket")) {
            failAndFinish("این نسخه از برنامه برای پرداخت از "
                    + marketName() + " ساخته شده است.");
            return;
        }
        // Stored before start so that onNewIntent and onDestroy can dispose it. A null ends the
        // flow with a message.
        gateway = BillingGatewayFactory.create(this);
        if (gateway == null) {
            failAndFinish("پرداخت درون\u200cبرنامه\u200cای در این نسخه در دسترس نیست.");
            return;
        }
        // Armed only after every check passes, so the early failures above finish without it.
        mainHandler.postDelayed(flowWatchdog, FLOW_START_TIMEOUT_MS);
        // Handed to the gateway as the purchase payload. For example, request_id 42 and vt abc
        // give "42:abc".
        final String payload = requestId + ":" + verifyToken;
        /* Every callback below first checks that this flow is still the current one. */
        gateway.start(this, skuParam, payload, dp,
                new BillingGateway.Listener() {
            @Override
            public void onPurchaseReady(
                    String purchaseToken, String originalJson, String signature) {
                if (generation != flowGeneration) return;
                // From here the watchdog can no longer fail a flow that has already answered.
                flowSignalled = true;
                mainHandler.removeCallbacks(flowWatchdog);
                verifyWithBackend(generation, requestId, verifyToken,
                        purchaseToken, originalJson, signature);
            }

            @Override
            public void onError(String messageFa, boolean userCancelled) {
                if (generation != flowGeneration) return;
                flowSignalled = true;
                mainHandler.removeCallbacks(flowWatchdog);
                // A user cancel finishes without a message.
                if (userCancelled) {
                    finishSafely();
                } else {
                    failAndFinish(messageFa);
                }
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return the latest deep link.
        setIntent(intent);
        /* Drop the previous flow's gateway and watchdog before starting the new flow. */
        if (gateway != null) {
            gateway.dispose();
        }
        gateway = null;
        mainHandler.removeCallbacks(flowWatchdog);
        // startPaymentFlow bumps the generation itself, so only the watchdog state needs resetting
        // here.
        flowSignalled = false;
        startPaymentFlow(intent);
    }

    private void showSuccessAndFinish() {
        Toast.makeText(this, "پرداخت با موفقیت تأیید شد.", Toast.LENGTH_LONG).show();
        finishSafely();
    }

    private void showError(String messageFa) {
        if (messageFa == null) return;
        Toast.makeText(this, messageFa, Toast.LENGTH_LONG).show();
    }

    private void failAndFinish(String messageFa) {
        // Once finished, any later failure is silent.
        if (!finished) {
            showError(messageFa);
        }
        finishSafely();
    }

    private void finishSafely() {
        if (finished) return;
        finished = true;
        finish();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private String marketName() {
        return "مایکت";
    }

    public static class VerifyResult {
        final boolean approved;
        /** true = backend rejected this purchase (not worth retrying) →
         *  finish with a message; false = could not reach the backend or was
         *  told to back off → retry per the backoff schedule above. */
        final boolean permanent;
        /** Only set alongside {@code permanent}: the backend asked for this
         *  purchase to be consumed anyway (always on 409, otherwise when the
         *  error body says {@code consume: true}). */
        final boolean consumePurchase;
        final String errorMessage;

        public VerifyResult(boolean approved, boolean permanent, boolean consumePurchase, String errorMessage) {
            this.approved = approved;
            this.permanent = permanent;
            this.consumePurchase = consumePurchase;
            this.errorMessage = errorMessage;
        }
    }

    private VerifyResult postVerify(String requestId, String verifyToken, String purchaseToken, String originalJson, String signature) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            // request_id is sent as a number. A non-numeric value throws, lands in the catch below
            // and is retried like a network error until the attempts run out.
            body.put("request_id", Long.parseLong(requestId));
            body.put("verify_token", verifyToken);
            body.put("purchase_token", purchaseToken);
            if (originalJson != null && !originalJson.isEmpty()) {
                body.put("original_json", originalJson);
            }
            if (signature != null && !signature.isEmpty()) {
                body.put("signature", signature);
            }
            // Encoded once, so the fixed length below is the UTF-8 byte count and not the
            // character count.
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(VERIFY_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }

            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                return new VerifyResult(true, false, false, null);
            }
            if (code == 429) {
                /* Throttled: treat like a transient failure and retry later. */
                Log.w(TAG, "verify throttled (429)");
                return new VerifyResult(false, false, false, null);
            }
            if (code == 409) {
                // 409 is permanent and always consumes, whatever the body says. A missing or
                // unreadable body only leaves the message null.
                Log.w(TAG, "verify conflict (409) — purchase already credited elsewhere");
                JSONObject err = readErrorBody(connection);
                return new VerifyResult(false, true, true,
                        err != null ? err.optString("error", null) : null);
            }
            if (code >= 400 && code < 500) {
                Log.w(TAG, "verify rejected with HTTP " + code);
                JSONObject err = readErrorBody(connection);
                /* Consume only when the backend explicitly says so. */
                boolean consumeFlag = err != null && err.optBoolean("consume", false);
                return new VerifyResult(false, true, consumeFlag,
                        err != null ? err.optString("error", null) : null);
            }
            /* 5xx / anything else: transient, retry. */
            Log.w(TAG, "verify transient failure HTTP " + code);
            return new VerifyResult(false, false, false, null);
        } catch (Exception e) {
            Log.w(TAG, "verify network error", e);
            return new VerifyResult(false, false, false, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private JSONObject readErrorBody(HttpURLConnection connection) {
        try {
            InputStream stream = connection.getErrorStream();
            if (stream == null) return null;
            try (InputStream in = stream) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                // The length is checked before each line, so the text can run past 4096 characters
                // by one line. Lines are joined without separators.
                while ((line = reader.readLine()) != null && sb.length() < 4096) {
                    sb.append(line);
                }
                // Empty or invalid JSON throws and yields null.
                return new JSONObject(sb.toString());
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** A centred spinner while the store flow and verification run. */
    private void showProgressUi() {
        FrameLayout root = new FrameLayout(this);
        ProgressBar spinner = new ProgressBar(this);
        root.addView(spinner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    /**
     * The backend never approved the purchase after all attempts; the
     * purchase is left unconsumed.
     */
    private void failUnverified(int generation) {
        if (generation != flowGeneration) return; /* a newer flow has replaced this one */
        failAndFinish("تأیید پرداخت انجام نشد. اتصال اینترنت را بررسی کن و "
                + "دوباره صفحه پرداخت را باز کن؛ خرید تو محفوظ است.");
    }

    /**
     * The backend approved the purchase: consume it and report success once
     * the consume has completed.
     */
    private void consumeIfCurrent(int generation) {
        if (generation != flowGeneration) return; /* a newer flow has replaced this one */
        // Once the activity has finished, the purchase is left unconsumed.
        if (finished) return;
        // Success is reported only from the consume callback.
        gateway.consume(() -> showSuccessAndFinish());
    }

    private void verifyWithBackend(int generation, String requestId, String verifyToken, String purchaseToken, String originalJson, String signature) {
        /* Network calls run on the single worker thread; outcomes are posted back to the main thread. */
        executor.execute(() -> {
            for (int attempt = 1; attempt <= MAX_VERIFY_ATTEMPTS; attempt++) {
                VerifyResult result = postVerify(requestId, verifyToken, purchaseToken, originalJson, signature);
                /* a newer flow has replaced this one */
                if (generation != flowGeneration) return;
                if (result.approved) {
                    // Kind 0 means approved.
                    mainHandler.post(new VerifyOutcomeRunnable(this, generation, 0));
                    return;
                }
                if (result.permanent) {
                    // Falls back to a generic message when the backend gave no error text.
                    String msg = result.errorMessage != null ? result.errorMessage : "تأیید پرداخت ناموفق بود.";
                    mainHandler.post(() -> {
                        if (generation != flowGeneration) return; /* superseded */
                        if (result.consumePurchase) {
                            /* The backend asked for this purchase to be consumed;
                             * report the failure once that is done. */
                            gateway.consume(() -> failWithMessage(msg));
                        } else {
                            failAndFinish(msg);
                        }
                    });
                    return;
                }
                if (attempt < MAX_VERIFY_ATTEMPTS) {
                    // Attempt 1 waits 2000 ms, attempt 2 waits 4000 ms and attempt 3 waits 8000
                    // ms. No wait follows attempt 4.
                    long backoffMs = VERIFY_BACKOFF_BASE_MS * (1L << (attempt - 1));
                    try {
                        Thread.sleep(backoffMs);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and stops without posting any outcome.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            // Reached only after every attempt came back transient.
            mainHandler.post(new VerifyOutcomeRunnable(this, generation, 1));
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        flowSignalled = true; /* another window has taken over, so the flow has started — stop watching */
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacks(flowWatchdog);
        if (gateway != null) {
            gateway.dispose();
        }
        // shutdown refuses new tasks but does not interrupt a verification that is already
        // running.
        executor.shutdown();
    }

    /** Used by {@link VerifyOutcomeRunnable} for an approved purchase. */
    public static void consumeIfCurrent(PaymentActivity activity, int generation) {
        activity.consumeIfCurrent(generation);
    }

    /** Used by {@link VerifyOutcomeRunnable} once all attempts have failed. */
    public static void failUnverified(PaymentActivity activity, int generation) {
        activity.failUnverified(generation);
    }

    /**
     * Gives other classes in the package a way to reach the private method.
     */
    public static void showSuccessAndFinish(PaymentActivity activity) {
        activity.showSuccessAndFinish();
    }

    /**
     * Gives other classes in the package a way to reach the private method.
     */
    public static void failWithMessage(PaymentActivity activity, String message) {
        activity.failWithMessage(message);
    }

    private void failWithMessage(String messageFa) {
        failAndFinish(messageFa);
    }
}
