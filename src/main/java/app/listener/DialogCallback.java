package app.listener;

/**
 * Receives the position and label of the action tapped in an ActionListDialog.
 */
public interface DialogCallback {
    void onItemSelected(int position, String title);
}
