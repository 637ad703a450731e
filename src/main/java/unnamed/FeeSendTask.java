package unnamed;

/**
 * One fee request, run on its own thread by FeeSentStore.sendFeeAsync. The answer of the billing
 * service is recorded as the cached state and reported once to the listener.
 */
final class FeeSendTask implements Runnable {
    private final int amount;
    private final StatusListener listener;

    FeeSendTask(int amount, StatusListener listener) {
        this.amount = amount;
        this.listener = listener;
    }

    public void run() {
        boolean paid = SmsBilling.send(this.amount);
        FeeSentStore.setCached(paid ? FeeSentStore.STATE_IDLE : FeeSentStore.STATE_SENT);
        if (paid) {
            this.listener.onFinish();
        } else {
            this.listener.onError();
        }
    }
}
