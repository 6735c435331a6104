package app.callback;

/**
 * Receives the result of an operation that completed successfully.
 *
 * @param <TResult> type of the result
 */
public interface SuccessCallback<TResult> {

    /**
     * This interface declares no failure path, so errors must be reported some other way.
     */
    void onSuccess(TResult result);
}
