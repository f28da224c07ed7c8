/*
 * Supplies the module's BillingGateway, always as a new IabBillingGateway.
 */
package app.zalvodex.twa.iap;

import android.content.Context;

/**
 * Creates the concrete {@link BillingGateway}.
 */
public final class BillingGatewayFactory {

    private BillingGatewayFactory() {}

    /**
     * Each call builds a separate gateway with its own vendor helper.
     */
    public static BillingGateway create(Context context) {
        return new IabBillingGateway(context);
    }
}
