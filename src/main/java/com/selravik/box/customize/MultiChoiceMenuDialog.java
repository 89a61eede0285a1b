/*
 * Shows an alert titled with the notification label, the caller's message and a two-row menu for
 * confirming now or cancelling. In onCreate, init adds the two labels to the shared list and binds
 * that list to the list view through the inner adapter. Tapping a row reports the construction
 * type and the row position to the listener, so position 0 means confirm and position 1 means
 * cancel. The adapter has no data of its own and reads the outer list directly.
 */
package com.selravik.box.customize;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selravik.box.R;
import com.selravik.box.listener.OnMultiChoiceMenuClickListener;

import java.util.ArrayList;

public class MultiChoiceMenuDialog extends AlertDialog {
    public static final int DIALOG_TYPE_INQUIRY = 0;
    public static final int DIALOG_TYPE_OWN_AD_BONUS = 1;
    public static final int DIALOG_TYPE_POINT_BONUS = 2;

    private final Context m_context;
    private final OnMultiChoiceMenuClickListener m_listener;
    /**
     * This value is handed back unchanged as the first argument of onMenuClick.
     */
    private final int m_nType;
    private final String m_message;
    /**
     * The adapter reads the rows from this list, and init is what fills it.
     */
    private final ArrayList<String> m_menu_title_list = new ArrayList<>();

    private MultiChoiceMenuAdapter m_multichoice_menu_adapter = null;

    public MultiChoiceMenuDialog(Context context, int themeResId, int type, String message, OnMultiChoiceMenuClickListener listener) {
        super(context, themeResId);
        m_context = context;
        m_nType = type;
        m_listener = listener;
        m_message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_multichoice_menu_dialog);
        init();
    }

    protected void init() {
        ListView lv_menus = findViewById(R.id.lv_menus);
        lv_menus.setOnItemClickListener((parent, view, position, id) -> m_listener.onMenuClick(m_nType, position));

        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvMessage = findViewById(R.id.tv_message);

        // The order of adding sets the positions the listener receives: confirm is 0 and cancel is
        // 1.
        m_menu_title_list.add(m_context.getResources().getString(R.string.message_confirm_now));
        m_menu_title_list.add(m_context.getResources().getString(R.string.label_cancel));
        String title = m_context.getResources().getString(R.string.label_notification);
        // On the first run the adapter is created and attached; later runs only tell the existing
        // adapter that the list changed.
        if (m_multichoice_menu_adapter == null) {
            m_multichoice_menu_adapter = new MultiChoiceMenuAdapter();
            lv_menus.setAdapter(m_multichoice_menu_adapter);
        } else {
            m_multichoice_menu_adapter.notifyDataSetChanged();
        }

        tvTitle.setText(title);
        tvMessage.setText(m_message);
    }

    /**
     * As an inner class, the adapter shares the dialog's list and context, so its count follows
     * whatever init has added.
     */
    public class MultiChoiceMenuAdapter extends BaseAdapter {

        public MultiChoiceMenuAdapter() {

        }

        @Override
        public int getCount() {
            return m_menu_title_list.size();
        }

        @Override
        public Object getItem(int position) {
            return m_menu_title_list.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            ItemHolder holder;

            // A new row is inflated only when none can be reused; a recycled row reuses the title
            // view stored in its tag.
            if (convertView == null) {
                holder = new ItemHolder();
                row = LayoutInflater.from(m_context).inflate(R.layout.layout_multichoice_menu_item, parent, false);
                holder.title = row.findViewById(R.id.tv_title);

                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ItemHolder) row.getTag();
            }

            String title = m_menu_title_list.get(position);

            holder.title.setText(title);

            return row;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id because the rows have no separate key.
            return position;
        }
    }

    /**
     * Caches the row's title view so recycled rows skip a findViewById lookup.
     */
    private static class ItemHolder {
        TextView title;
    }

}
