/*
 * Shows an AlertDialog with a custom layout holding a fixed title, the given message and a two-row
 * list. initViews fills the list with a confirm string and a cancel string and binds it through
 * the inner adapter. A tap reports the request code and the tapped row (0 for confirm, 1 for
 * cancel) to the callback. Selecting a row does not close the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selravik.box.R;

import app.listener.ActionListener;

import java.util.ArrayList;

public class MultiChoiceMenuDialog extends AlertDialog {
    private MenuAdapter adapter;
    private final String message;
    private final int requestCode;
    private final ActionListener callback;
    private final ArrayList<String> items;
    private final Context context;

    /**
     * The adapter is created lazily in initViews, and the item list starts empty.
     */
    public MultiChoiceMenuDialog(Context context, int theme, int requestCode, String message, ActionListener callback) {
        super(context, theme);
        this.adapter = null;
        this.items = new ArrayList<>();
        this.context = context;
        this.requestCode = requestCode;
        this.callback = callback;
        this.message = message;
    }

    /**
     * The row position is passed through as the action, together with the code given at
     * construction.
     */
    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        callback.onAction(this.requestCode, position);
    }

    protected void initViews() {
        ListView listView = this.findViewById(R.id.lv_menus);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));
        TextView titleView = this.findViewById(R.id.tv_title);

        TextView messageView = this.findViewById(R.id.tv_message);
        // Rows are appended on every call, so each run of initViews adds two more.
        this.items.add(this.context.getResources().getString(R.string.message_confirm_now));
        this.items.add(this.context.getResources().getString(R.string.label_cancel));
        String title = context.getResources().getString(R.string.label_notification);
        // The first run creates and attaches the adapter. Any later run only tells the existing
        // adapter that the list changed.
        if(this.adapter == null) {
            this.adapter = new MenuAdapter();
            listView.setAdapter(this.adapter);
        }
        else {
            this.adapter.notifyDataSetChanged();
        }

        titleView.setText(title);
        messageView.setText(this.message);
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.layout_multichoice_menu_dialog);
        this.initViews();
    }

    /**
     * The adapter reads the dialog's items list directly, so changes to it appear after
     * notifyDataSetChanged.
     */
    public class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return MultiChoiceMenuDialog.this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return MultiChoiceMenuDialog.this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            // New rows are inflated with their title view stored in the tag. Recycled rows reuse
            // that holder, so findViewById runs once per row view.
            if(convertView == null) {
                holder = new ViewHolder();
                v = LayoutInflater.from(MultiChoiceMenuDialog.this.context).inflate(R.layout.layout_multichoice_menu_item, parent, false);
                holder.titleView = (TextView)v.findViewById(R.id.tv_title);

                v.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
                v = convertView;
            }

            String text = items.get(position);
            holder.titleView.setText(text);
            return v;
        }
    }

    /**
     * Keeps a row's title view so recycled rows skip the lookup.
     */
    private static class ViewHolder {
        TextView titleView;

        ViewHolder() {
            super();
        }
    }
}
