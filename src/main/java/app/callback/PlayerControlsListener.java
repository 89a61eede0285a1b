package app.callback;

/**
 * What the sleep-timer popup (TimePickerPopup) tells the player screen.
 */
public interface PlayerControlsListener {
    /**
     * @param type    the type the popup was opened with: 0 starts a timer, 1 stops the running one
     * @param seconds the chosen time in seconds
     */
    void onTimeSet(int type, int seconds);

    void onCancel();
}
