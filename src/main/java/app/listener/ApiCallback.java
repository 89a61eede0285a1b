package app.listener;

/**
 * Result of an ApiRequest: the server's reply, an HTTP error status, or a failure to reach it.
 */
public interface ApiCallback {
    void onSuccess(String code, String message);

    void onError(String error, int type);

    void onFailure(String error);
}
