package app.listener;

/**
 * Two-button dialog callback. ConfirmDialog calls onConfirm/onCancel, which fall back to
 * onPositive/onNegative.
 */
public interface ButtonListener {
    default void onPositive() {
    }

    default void onNegative() {
    }

    default void onConfirm() {
        onPositive();
    }

    default void onCancel() {
        onNegative();
    }
}
