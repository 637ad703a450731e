/*
 * Callbacks for finish and error, passed through sendFeeAsync to FeeSendTask.
 */
package unnamed;

public interface StatusListener {
    void onFinish();

    void onError();
}
