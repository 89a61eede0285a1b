package app.listener;

/**
 * Result callback of ads, bonus requests and message dialogs.
 */
public interface AdCallback {
    void onSuccess(String eventKey, String extra);

    void onFailure(String error);

    void onPointEarned(String id, int earnedPoint);

    void onCancel();

    default void onAdClosed() {
    }

    default void onConfirm() {
    }
}
