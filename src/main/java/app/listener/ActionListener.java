package app.listener;

/**
 * Called with the dialog's request code and the position of the tapped row.
 */
public interface ActionListener {
    void onAction(int code, int position);
}
