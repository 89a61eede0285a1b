/*
 * Builds a list dialog whose rows are plain strings chosen by an integer dialog type, and reports
 * a tapped row to a DialogCallback as its position and text. Each constructor fixes the type and
 * the data that type reads: option flags, stream entries or ClaVideoInfo entries. setUseTitle and
 * setContentItems supply more inputs and must be called before the dialog is first shown, because
 * onCreate inflates the layout and runs populateItems. populateItems refills the shared items
 * list, and the inner ItemAdapter reads that same list through itemsOf to render and color each
 * row.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selravik.box.R;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.download.StreamInfo;
import com.selravik.box.videourlextractor.common.ClaVideoInfo;

import java.util.ArrayList;

import app.listener.DialogCallback;
import app.browser2.AppUtils;

public class ActionListDialog extends AlertDialog {

    private final Context context;

    private final String title;

    private final DialogCallback listener;

    /**
     * Row texts in display order. A row's index here is the position handed to the callback, so
     * adding or reordering rows in a case shifts the indices the listener sees.
     */
    private final ArrayList<String> items = new ArrayList<>();
    /**
     * Read only by type 1; null or empty falls back to a single download row.
     */
    private ArrayList<StreamInfo> streamInfos = null;
    /**
     * Read only by type 7; null or empty produces no rows for that type.
     */
    private ArrayList<ClaVideoInfo> clavideoInfos = null;

    private final int dialogType;

    /**
     * Bit set read only by type 2. It stays 0 with the constructors that take no flags, and 0
     * shows open-at, rename, delete and share.
     */
    private int flags;

    /**
     * Created on the first populateItems call and reused afterwards.
     */
    private ItemAdapter adapter = null;

    /**
     * When true, type 1 skips the stream rows even if streamInfos has entries.
     */
    private boolean ignoreStreams = false;
    /**
     * Only type 3 looks at this, to decide whether to add the playlist and delete rows.
     */
    private ArrayList<ContentItemData> contentItems = null;

    /**
     * Switches type 7 between the alternate-URL-plus-format label and the size-bearing label. It
     * is read in populateItems, so it must be set before onCreate.
     */
    private boolean useTitle = false;

    public ActionListDialog(final Context context, int theme, int dialogType, String title, final DialogCallback listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.dialogType = dialogType;
        this.listener = listener;
    }

    public ActionListDialog(final Context context, int theme, int dialogType, int flags, String title, final DialogCallback listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.dialogType = dialogType;
        this.flags = flags;
        this.listener = listener;
    }

    public ActionListDialog(final Context context, int theme, int dialogType, boolean ignoreStreams, String title, ArrayList<StreamInfo> streamInfos, final DialogCallback listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.dialogType = dialogType;
        this.streamInfos = streamInfos;
        this.ignoreStreams = ignoreStreams;
        this.listener = listener;
    }

    public ActionListDialog(final Context context, int theme, int dialogType, String title, ArrayList<ClaVideoInfo> clavideoInfos, final DialogCallback listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.dialogType = dialogType;
        this.clavideoInfos = clavideoInfos;
        this.listener = listener;
    }

    /**
     * Passes the row position and its text to the listener. Nothing here dismisses the dialog, so
     * closing it after a choice is left to the listener.
     */
    private void onItemClicked(final AdapterView parent, final View v, final int position, final long id) {
        listener.onItemSelected(position, items.get(position));
    }

    private void onCancelClicked(final View v) {
        dismiss();
    }

    /**
     * Wires the list and the cancel row, sets the title, then refills items for the current
     * dialogType. An unknown type leaves the list empty, and types 3, 5 and 6 hide the title and
     * its divider.
     */
    protected void populateItems() {
        final ListView listView = ((ListView) findViewById(R.id.lv_buttons));
        listView.setOnItemClickListener((parent, v, position, id) -> onItemClicked(parent, v, position, id));

        final TextView titleText = ((TextView) findViewById(R.id.tv_title));
        titleText.setText(title);

        final TextView cancelText = ((TextView) findViewById(R.id.tv_cancel));
        cancelText.setOnClickListener(v -> onCancelClicked(v));

        // Clearing first keeps a repeated call from appending duplicate rows.
        items.clear();

        final View titleDivider = (View) findViewById(R.id.v_title_divider);
        boolean hasContentItems = contentItems !=null && contentItems.size() > 0;

        switch (dialogType) {
            case 1: {
                // Adds one row per stream. A copy-link row is appended after either the stream
                // rows or the download fallback.
                if (streamInfos != null && streamInfos.size() > 0 && !ignoreStreams) {
                    for (int i = 0; i < streamInfos.size(); i++) {
                        StreamInfo info = streamInfos.get(i);
                        String name = info.getName();
                        if (name == null) {
                            name = context.getString(R.string.label_download);
                        }

                        // The container value is parsed as a float and shown as a file size; a
                        // non-numeric string makes Float.parseFloat throw NumberFormatException.
                        String capacity = info.getContainer();
                        if (capacity != null) {
                            capacity = AppUtils.formatFileSize(Float.parseFloat(capacity));
                        }

                        // The URL value is parsed as a long, divided by 1000 and formatted as
                        // elapsed time, so 90000 becomes 90 before formatting. A non-numeric
                        // string throws NumberFormatException.
                        String duration = info.getUrl();
                        if (duration != null) {
                            duration = AppUtils.formatElapsedTime(context, Long.parseLong(duration) / 1000);
                        }

                        // The detailed row needs both values; if either is missing, the row is
                        // just the name.
                        if (duration != null && capacity != null) {
                            items.add(name + " " + context.getString(R.string.label_duration) + " : "
                                    + duration + "  " + context.getString(R.string.label_capacity) + " : " + capacity);
                        } else {
                            items.add(name);
                        }
                    }
                } else {
                    items.add(context.getResources().getString(R.string.label_download));
                }

                items.add(context.getResources().getString(R.string.label_copy_link));
                break;
            }

            case 7: {
                if (clavideoInfos != null && clavideoInfos.size() > 0) {
                    for (int i = 0; i < clavideoInfos.size(); i++) {
                        ClaVideoInfo info = clavideoInfos.get(i);
                        // Title mode: the name comes from the first alternate URL only when the
                        // list holds exactly one entry, and the format is then appended after a
                        // comma.
                        if (useTitle) {
                            String name = "";
                            if (info.getAlternateUrls() != null && !info.getAlternateUrls().isEmpty()
                                    && info.getAlternateUrls().size() <= 1) {
                                if (!TextUtils.isEmpty(info.getAlternateUrls().get(0))) {
                                    name = String.valueOf(info.getAlternateUrls().get(0));
                                }
                            }

                            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(info.getFormat())) {
                                name = name + ", " + info.getFormat();
                            }

                            // Fallback uses the zero-based index, so the third entry reads "2"
                            // plus two spaces before the download label.
                            if (TextUtils.isEmpty(name)) {
                                name = i + "  " + context.getResources().getString(R.string.label_download);
                            }

                            String namex = name;

                            items.add(namex);
                        } else {
                            // Size mode: two alternate URLs are joined with an asterisk, one is
                            // used as is, and any other count gives no text.
                            String alternateText = "";
                            if (info.getAlternateUrls() != null) {
                                if (info.getAlternateUrls().size() == 2) {
                                    alternateText = info.getAlternateUrls().get(0) + "*" + info.getAlternateUrls().get(1);
                                } else if (info.getAlternateUrls().size() == 1) {
                                    alternateText = info.getAlternateUrls().get(0);
                                }
                            }

                            String name;
                            // Without alternate text the label is the one-based index, so the
                            // first entry starts as "1".
                            if (!TextUtils.isEmpty(alternateText)) {
                                name = "" + alternateText;
                            } else {
                                name = "" + (i + 1);
                            }

                            // The format follows a colon, e.g. alternate texts A and B with format
                            // F give "A*B : F".
                            if (!TextUtils.isEmpty(info.getFormat())) {
                                if (!TextUtils.isEmpty(name)) {
                                    name = name + " : " + info.getFormat();
                                } else {
                                    name = name + info.getFormat();
                                }
                            }

                            if (TextUtils.isEmpty(name)) {
                                name = context.getResources().getString(R.string.label_download) + " : " + info.getPageUrl();
                            }

                            // The size suffix is added only when alternate text exists and
                            // getDuration is non-zero. That value is divided by 1024 twice and
                            // tagged MB.
                            if (!TextUtils.isEmpty(alternateText) && info.getDuration() != 0) {
                                name = name + " : " + info.getDuration() / 1024 / 1024 + "MB";
                            }

                            items.add(name);
                        }
                    }
                }

                break;
            }

            case 4: {
                items.add(context.getResources().getString(R.string.label_rename));
                items.add(context.getResources().getString(R.string.label_delete));
                break;
            }

            case 5: {
                items.add(context.getResources().getString(R.string.label_clear_all_downloading));
                titleText.setVisibility(View.GONE);
                titleDivider.setVisibility(View.GONE);
                break;
            }

            case 2: {
                // flag bits: 2 = MP4 conversion, 1 = MP3 conversion, 4 = no "open at", 8 = no sharing
                if ((flags & 2) != 0) {
                    items.add(context.getResources().getString(R.string.label_convert_to_mp4));
                }

                if ((flags & 1) != 0) {
                    items.add(context.getResources().getString(R.string.label_convert_to_mp3));
                }

                if ((flags & 4) == 0) {
                    items.add(context.getResources().getString(R.string.label_open_at));
                }

                // Rename and delete appear for every flag value. For example, flags 3 gives MP4,
                // MP3, open at, rename, delete and share, while flags 12 leaves only rename and
                // delete.
                items.add(context.getResources().getString(R.string.label_rename));
                items.add(context.getResources().getString(R.string.label_delete));

                if ((flags & 8) == 0) {
                    items.add(context.getResources().getString(R.string.label_share));
                }
                break;
            }

            case 6: {
                items.add(context.getResources().getString(R.string.label_delete_video));
                titleText.setVisibility(View.GONE);
                titleDivider.setVisibility(View.GONE);
                break;
            }

            case 9: {
                items.add(context.getResources().getString(R.string.label_delete));
                items.add(context.getResources().getString(R.string.label_keep));
                break;
            }

            case 0: {
                items.add(context.getResources().getString(R.string.label_delete_all_history));
                items.add(context.getResources().getString(R.string.label_delete_one_hours_history));
                items.add(context.getResources().getString(R.string.label_delete_today_history));
                items.add(context.getResources().getString(R.string.label_delete_today_yesterday_hostory));
                break;
            }

            case 3: {
                titleText.setVisibility(View.GONE);
                titleDivider.setVisibility(View.GONE);

                items.add(context.getResources().getString(R.string.label_content_reload_all));
                items.add(context.getResources().getString(R.string.label_content_reload_missing));
                items.add(context.getResources().getString(R.string.label_read_from_gallery));

                // The playlist and delete rows appear only when setContentItems supplied a
                // non-empty list before population.
                if (hasContentItems) {
                    items.add(context.getResources().getString(R.string.label_add_to_playlist));
                    items.add(context.getResources().getString(R.string.label_delete));
                }

                break;
            }

            case 10: {
                items.add(context.getResources().getString(R.string.label_play));
                items.add(context.getResources().getString(R.string.label_rename));
                items.add(context.getResources().getString(R.string.label_delete));
                break;
            }

            case 8: {
                items.add(context.getResources().getString(R.string.label_content_reload_all));
                items.add(context.getResources().getString(R.string.label_content_reload_missing));
                break;
            }
        }

        // The adapter reads items live, so after the first call a refresh only needs
        // notifyDataSetChanged.
        if (adapter == null) {
            adapter = new ItemAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void setUseTitle(boolean useTitle) {
        this.useTitle = useTitle;
    }

    public void setContentItems(ArrayList<ContentItemData> contentItems) {
        this.contentItems = contentItems;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // populateItems looks up views in this layout, so it must run after setContentView.
        setContentView(R.layout.layout_iosstyle_dialog);
        populateItems();
    }

    /**
     * Renders each entry of items as one text row and recycles row views through ViewHolder; an
     * item's id is simply its position.
     */
    public class ItemAdapter extends BaseAdapter {
        public int getCount() {
            return itemsOf(ActionListDialog.this).size();
        }

        public Object getItem(int position) {
            return itemsOf(ActionListDialog.this).get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;

            // A row is inflated only when no recycled view is offered, and the holder caching its
            // title view is stored in the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(contextOf(ActionListDialog.this));
                view = inflater.inflate(R.layout.layout_iosstyle_dialog_item, parent, false);

                holder.titleView = (TextView) view.findViewById(R.id.tv_title);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            String item = (String) itemsOf(ActionListDialog.this).get(position);

            holder.titleView.setText(item);

            // Coloring compares the row text with the delete, delete-video and convert-to-MP4
            // labels. Any row with the same text is drawn red, and every other row uses the blue
            // color.
            if (item.equals(contextOf(ActionListDialog.this).getResources().getString(R.string.label_delete))
                || item.equals(contextOf(ActionListDialog.this).getResources().getString(R.string.label_delete_video))
                || item.equals(contextOf(ActionListDialog.this).getResources().getString(R.string.label_convert_to_mp4))) {
                holder.titleView.setTextColor(ContextCompat.getColor(contextOf(ActionListDialog.this), R.color.holo_red_light));
            } else {
                holder.titleView.setTextColor(ContextCompat.getColor(contextOf(ActionListDialog.this), R.color.COLOR_FF007aff));
            }

            return view;
        }
    }

    private static class ViewHolder {
        TextView titleView;
    }

    /**
     * Static accessors let the inner adapter reach the outer instance's context and items.
     */
    static Context contextOf(ActionListDialog self) {
        return self.context;
    }

    static ArrayList itemsOf(ActionListDialog self) {
        return self.items;
    }
}
