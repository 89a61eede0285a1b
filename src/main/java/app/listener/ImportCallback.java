package app.listener;

/**
 * Progress of a media import or folder scan: start, total count, current file, each finished
 * item, and the end.
 */
public interface ImportCallback {
    void onImportStart();

    void onTotal(int total);

    void onFileName(String name);

    void onItemProcessed();

    void onFinished(boolean success);
}
