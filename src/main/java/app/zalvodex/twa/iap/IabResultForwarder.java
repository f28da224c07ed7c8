/*
 * Holds one purchase's context (gateway, listener, SKU, activity, payload) and hands IabHelper's
 * setup and inventory-query results, together with that context, to IabBillingGateway's static
 * handlers. Both listener interfaces are implemented, so one instance can serve setup and the
 * later query with the same captured values.
 */
package app.zalvodex.twa.iap;

import androidx.activity.ComponentActivity;

import ir.myket.billingclient.IabHelper;
import ir.myket.billingclient.util.IabResult;
import ir.myket.billingclient.util.Inventory;

/** Forwards {@link IabHelper}'s setup and inventory-query callbacks to
 *  {@link IabBillingGateway}. */
public final class IabResultForwarder implements IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {
    public final IabBillingGateway gateway;
    public final BillingGateway.Listener listener;
    public final String sku;
    public final ComponentActivity activity;
    public final String payload;

    public IabResultForwarder(IabBillingGateway gateway, BillingGateway.Listener listener, String sku, ComponentActivity activity, String payload) {
        this.gateway = gateway;
        this.listener = listener;
        this.sku = sku;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // onSetupFinished takes the listener before the SKU; onInventoryQueried below takes them
        // the other way round.
        IabBillingGateway.onSetupFinished(gateway, listener, sku, activity, payload, result);
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        IabBillingGateway.onInventoryQueried(gateway, sku, listener, activity, payload, result, inventory);
    }

    /**
     * Takes the SKU before the listener but fills the same fields, so either argument order gives
     * an identical forwarder.
     */
    public IabResultForwarder(IabBillingGateway gateway, String sku, BillingGateway.Listener listener, ComponentActivity activity, String payload) {
        this.gateway = gateway;
        this.sku = sku;
        this.listener = listener;
        this.activity = activity;
        this.payload = payload;
    }
}
