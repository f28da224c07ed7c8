/*
 * Stand-in for the Myket billing client's Purchase: one purchase the account holds until it is
 * consumed. The stand-in store signs nothing, so the signature is empty.
 */
package ir.myket.billingclient.util;

public class Purchase {
    private final String token;
    private final String originalJson;

    public Purchase(String token, String originalJson) {
        this.token = token;
        this.originalJson = originalJson;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return "";
    }
}
