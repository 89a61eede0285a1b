package app.listener;

/**
 * Receives taps and long presses on a list row by position.
 */
public interface MenuActionListener {
    void onItemClick(int position);

    void onItemLongClick(int position);
}
