package app.listener;

/**
 * Told when the user cancels a running operation from its progress dialog.
 */
public interface Cancellable {
    void cancel();
}
