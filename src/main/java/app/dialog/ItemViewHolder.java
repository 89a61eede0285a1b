/*
 * Finds and keeps the child views of one list row, located by their fixed child positions rather
 * than by id. The constructor reads the row's first child container and picks one of two layouts
 * depending on whether its first child is a RelativeLayout. It then types the status slot to
 * decide which of the status, badge or frame fields to fill. Fields it can't map stay null.
 */
package app.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ItemViewHolder {
    public TextView titleView;
    public TextView subtitleView;
    public TextView statusView;
    public ImageView iconView;
    public ImageView arrowView;
    public ImageView badgeView;
    public LinearLayout rootLayout;
    public FrameLayout frameView;

    public ItemViewHolder(LinearLayout layout) {
        super();
        // With a null layout every field stays null, so setSubtitle and setVisibility would throw.
        if(layout == null) {
            return;
        }

        this.rootLayout = layout;
        LinearLayout cview = (LinearLayout)layout.getChildAt(0);
        try {
            View v = cview.getChildAt(0);
            View statusViewTemp;
            // Layout one: a RelativeLayout holds the icon, arrow and title at 0 to 2, with the
            // subtitle and status slot at 1 and 2 of the container. Layout two: the title,
            // subtitle and status slot sit at 1 to 3, and child 0 is not kept.
            if(v instanceof RelativeLayout) {
                this.iconView = (ImageView)((RelativeLayout) v).getChildAt(0);
                this.arrowView = (ImageView)((RelativeLayout) v).getChildAt(1);
                this.titleView = (TextView)((RelativeLayout) v).getChildAt(2);
                this.subtitleView = (TextView)cview.getChildAt(1);
                statusViewTemp = cview.getChildAt(2);
            }
            else {
                this.titleView = (TextView)cview.getChildAt(1);
                this.subtitleView = (TextView)cview.getChildAt(2);
                statusViewTemp = cview.getChildAt(3);
            }

            // A missing status slot gives null from getChildAt, matches none of these checks and
            // leaves all three fields null.
            if(statusViewTemp instanceof TextView) {
                this.statusView = (TextView)statusViewTemp;
            }

            if(statusViewTemp instanceof ImageView) {
                this.badgeView = (ImageView)statusViewTemp;
            }

            // Status text is child 1 and the frame is child 0 of this nested LinearLayout.
            if(statusViewTemp instanceof LinearLayout) {
                this.statusView = (TextView)((LinearLayout) statusViewTemp).getChildAt(1);
                this.frameView = (FrameLayout)((LinearLayout) statusViewTemp).getChildAt(0);
            }
        }
        catch(Exception e) {
            // A cast that doesn't match the expected layout is only logged, and it leaves the
            // fields after it unset.
            e.printStackTrace();
        }
    }

    public void setSubtitle(String text) {
        this.subtitleView.setText(text);
    }

    public void setVisibility(int visibility) {
        this.rootLayout.setVisibility(visibility);
    }
}
