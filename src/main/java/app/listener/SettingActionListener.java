package app.listener;

/**
 * Actions of the settings list that its host carries out: reviews, invitations, shares and row
 * refreshes.
 */
public interface SettingActionListener {
    void onRequestReview();

    void onInvitationRequested();

    void onItemUpdated(int position);

    void onShareTweet();

    void onShareTweetText();

    void onShareLine();

    void onReviewRefresh();

    void onDialogCanceled(int linkCode);

    /** A tap anywhere on a row; the host needs no action for it. */
    default void onItemClicked(int position) {
    }
}
