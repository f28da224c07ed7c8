/*
 * Stand-in for the two backends the app calls, which can't be had here: the web app's notification
 * API (https://app.example/api/v1/notification) and the shop's purchase verification
 * (https://api.shop.example/api/packages/payment/iap/verify/). One in-process HTTPS server on
 * 127.0.0.1:443 does their work from each request; the test JVM maps both host names to
 * 127.0.0.1 (hosts) and trusts the certificate in backend.p12. Notifications come by slot from
 * notifications.json; payment requests are made the way the web app makes them before it opens
 * the payment deep link, with createPaymentRequest.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {

    private static final String DIR = "stubs/backend/";
    private static final char[] PASSWORD = "standin".toCharArray();

    /** A payment request as the web app creates it before opening the deep link. */
    public static final class PaymentRequest {
        public final long id;
        public final String verifyToken;
        final String sku;
        String creditedToken;

        PaymentRequest(long id, String verifyToken, String sku) {
            this.id = id;
            this.verifyToken = verifyToken;
            this.sku = sku;
        }
    }

    private final HttpsServer server;
    private final JSONObject notifications;
    private final Map<Long, PaymentRequest> requests = new HashMap<>();
    /** Which request each purchase token was credited to. */
    private final Map<String, Long> creditedTokens = new HashMap<>();
    private long lastRequestId;

    private BackendStandIn() throws Exception {
        notifications = new JSONObject(new String(
                Files.readAllBytes(Paths.get(DIR + "notifications.json")), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "backend.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/v1/notification", exchange -> handle(exchange, this::notification));
        server.createContext("/api/packages/payment/iap/verify/", exchange -> handle(exchange, this::verify));
    }

    public static BackendStandIn start() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The switch the notification answers carry, as the web app's admin sets it. */
    public synchronized void setNotificationEnabled(boolean enabled) throws JSONException {
        notifications.put("notification_enabled", enabled);
    }

    public synchronized PaymentRequest createPaymentRequest(String sku) {
        PaymentRequest request = new PaymentRequest(++lastRequestId, UUID.randomUUID().toString(), sku);
        requests.put(request.id, request);
        return request;
    }

    /** The purchase token credited to the request, or null while it is unpaid. */
    public synchronized String creditedPurchaseToken(long requestId) {
        PaymentRequest request = requests.get(requestId);
        return request != null ? request.creditedToken : null;
    }

    private interface Endpoint {
        Reply answer(JSONObject body) throws JSONException;
    }

    private static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }

        static Reply error(int status, String message) throws JSONException {
            return new Reply(status, new JSONObject().put("error", message));
        }
    }

    private void handle(HttpExchange exchange, Endpoint endpoint) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply = Reply.error(405, "POST only");
            } else {
                JSONObject body;
                try {
                    body = new JSONObject(text);
                } catch (JSONException e) {
                    body = null;
                }
                synchronized (this) {
                    reply = body != null ? endpoint.answer(body) : Reply.error(400, "malformed body");
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply notification(JSONObject body) throws JSONException {
        JSONObject answer = new JSONObject()
                .put("notification_enabled", notifications.getBoolean("notification_enabled"));
        JSONObject slot = notifications.getJSONObject("slots").optJSONObject(body.optString("hours"));
        if (slot != null) answer.put("notification", slot);
        return new Reply(200, answer);
    }

    private Reply verify(JSONObject body) throws JSONException {
        long requestId = body.optLong("request_id", -1);
        String verifyToken = body.optString("verify_token", null);
        String purchaseToken = body.optString("purchase_token", null);
        if (requestId < 0 || verifyToken == null || purchaseToken == null) {
            return Reply.error(400, "request_id, verify_token and purchase_token are required");
        }
        PaymentRequest request = requests.get(requestId);
        if (request == null) {
            return Reply.error(404, "درخواست پرداخت پیدا نشد.");
        }
        if (!request.verifyToken.equals(verifyToken)) {
            return Reply.error(403, "درخواست پرداخت معتبر نیست.");
        }
        Long creditedTo = creditedTokens.get(purchaseToken);
        if (creditedTo != null && creditedTo != requestId) {
            return Reply.error(409, "این خرید پیش‌تر برای درخواست دیگری ثبت شده است.");
        }
        JSONObject purchase;
        try {
            purchase = new JSONObject(body.optString("original_json", ""));
        } catch (JSONException e) {
            purchase = new JSONObject();
        }
        if (!request.sku.equals(purchase.optString("productId"))
                || !purchaseToken.equals(purchase.optString("purchaseToken"))) {
            return Reply.error(400, "خرید با این درخواست پرداخت نمی‌خواند.");
        }
        request.creditedToken = purchaseToken;
        creditedTokens.put(purchaseToken, requestId);
        return new Reply(200, new JSONObject().put("status", "credited"));
    }
}
