/*
 * Fixed codes for telling notification and storage permission requests apart.
 */
package app.constant;

public final class RequestCodes {
    public static final int REQUEST_NOTIFICATION_PERMISSION = 1001;
    public static final int REQUEST_STORAGE_PERMISSION = 1002;

    private RequestCodes() {
    }
}
