package app.listener;

/**
 * Receives the buttons of an EditTextDialog: cancel, or confirm with the entered text.
 */
public interface EditDialogListener {
    void onCancel();

    void onConfirm(String text);
}
