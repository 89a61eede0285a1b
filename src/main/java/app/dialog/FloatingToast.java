/*
 * Shows a Toast with a custom text layout, centred horizontally just above an anchor view.
 * makeText builds the instance and requestShow posts message 1 to a handler running on one shared
 * background HandlerThread. That handler computes the position from the anchor's window location.
 * If the anchor still reports (0,0), it reposts the same message after 100 ms, and it keeps doing
 * so until the anchor has a location.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selravik.box.R;

public class FloatingToast {
    private TextView messageView;
    private View anchor;
    private Toast toast;
    private ToastHandler handler;
    private int width;
    private int height;
    private static HandlerThread sThread;

    /**
     * synchronized so that concurrent first calls create a single thread. The thread is started
     * once and kept for the life of the process.
     */
    private static synchronized Looper sharedLooper() {
        if (sThread == null) {
            sThread = new HandlerThread("FloatTextToast");
            sThread.start();
        }
        return sThread.getLooper();
    }

    private FloatingToast(Context context, View anchor) {
        this.anchor = anchor;
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService("layout_inflater");
        View view = layoutInflater.inflate(R.layout.layout_download_video_toast, null);
        this.toast = new Toast(context);
        this.messageView = (TextView)view.findViewById(R.id.tv_message);
        this.toast.setView(view);
        // All instances share one HandlerThread, and showing runs on that looper rather than on
        // the caller's thread.
        this.handler = new ToastHandler(sharedLooper());
        this.width = context.getResources().getDimensionPixelSize(R.dimen.download_video_toast_width);
        this.height = context.getResources().getDimensionPixelSize(R.dimen.download_video_toast_height);
    }

    static void showOnHandler(FloatingToast floatingToast) {
        floatingToast.showAtAnchor();
    }

    // Places the toast horizontally centered above the anchor view.
    private Rect computeToastPosition(int[] lo) {
        // Example: the anchor is at x=200 and is 100 px wide, and the toast is 80 px wide, so left
        // = 200 + 50 − 40 = 210.
        View anchor = this.anchor;
        Rect rect = new Rect();
        anchor.getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        Rect pos = new Rect();
        pos.left = (lo[0] + anchor.getWidth() / 2 - this.width / 2);
        // Example: the anchor is at y=500, the toast is 60 px tall and the visible frame starts at
        // 24, so top = 500 − 60 − 24 = 416. This puts the toast's bottom at the anchor's top, less
        // the frame offset.
        pos.top = (lo[1] - this.height - statusBarHeight);
        return pos;
    }

    private int[] getAnchorLocation() {
        int[] loc = new int[2];
        this.anchor.getLocationInWindow(loc);
        return loc;
    }

    public static FloatingToast makeText(Context context, View anchorView, String text, int duration) {
        FloatingToast ft = new FloatingToast(context, anchorView);
        ft.messageView.setText(text);
        ft.toast.setDuration(duration);
        return ft;
    }

    private void showAtAnchor() {
        int[] loc = this.getAnchorLocation();
        // A location of exactly (0,0) is treated as not laid out, so an anchor that really sits at
        // the window origin keeps being retried.
        if(loc[0] == 0 && loc[1] == 0) {
            // Anchor not laid out yet, retry later.
            this.handler.sendEmptyMessageDelayed(1, 100);
        }
        else {
            Rect pos = this.computeToastPosition(loc);
            this.toast.setGravity(0x33, pos.left, pos.top);
            this.toast.show();
        }
    }

    /**
     * Returns at once; measuring and showing happen later on the shared handler thread.
     */
    public void requestShow() {
        this.handler.sendEmptyMessage(1);
    }

    private class ToastHandler extends Handler {
        ToastHandler(Looper looper) {
            super(looper);
        }

        /**
         * Message 1 is the only one handled, and it is used both for the first show and for each
         * delayed retry.
         */
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                FloatingToast.showOnHandler(FloatingToast.this);
            }
        }
    }
}
