package app.zalvodex.twa.iap;

/** Delivers a verification outcome for one flow generation back to
 *  {@link PaymentActivity} on the main thread. */
public final class VerifyOutcomeRunnable implements Runnable {
    public final int kind; /* 0 = approved -> consume-if-current, otherwise give up -> failUnverified-if-current */
    public final PaymentActivity activity;
    public final int generation;

    /**
     * Holds the activity strongly until it runs on the main thread.
     */
    public VerifyOutcomeRunnable(PaymentActivity activity, int generation, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.generation = generation;
    }

    @Override
    public void run() {
        // Any kind other than 0 is handled as a failure.
        switch (kind) {
            case 0:
                PaymentActivity.consumeIfCurrent(activity, generation);
                break;
            default:
                PaymentActivity.failUnverified(activity, generation);
                break;
        }
    }
}
