/*
 * Shows a titled list of action labels chosen by a dialog type constant, plus a cancel control
 * that only dismisses. Each constructor stores the type and whatever payload that type reads: a
 * file flag mask, a stream list or a video info list. The URL flag and content list setters take
 * effect only if called before init runs from onCreate, since init reads them then. init fills the
 * shared label list, and the inner adapter renders that same list. A row tap reports its position
 * and label to the listener without closing the dialog.
 */
package com.selravik.box.customize;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selravik.box.R;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.download.StreamInfo;
import com.selravik.box.listener.OnIOSStyleDialogButtonClickListener;
import com.selravik.box.utils.UIUtils;
import com.selravik.box.videourlextractor.common.ClaVideoInfo;

import java.util.ArrayList;

public class IOSStyleDialog extends AlertDialog {

    /**
     * Type constants pick the button set built in init; a value matching none of them leaves the
     * list empty, so only the title and cancel control appear.
     */
    public static final int DIALOG_TYPE_HISTORY_DELETE = 0;
    public static final int DIALOG_TYPE_MEDIA_DOWNLOAD = 1;
    public static final int DIALOG_TYPE_FILE_EDIT = 2;
    public static final int DIALOG_TYPE_FILE_TO_PLAYLIST = 3;
    public static final int DIALOG_TYPE_PLAYLIST_OPERATION = 4;
    public static final int DIALOG_TYPE_DOWNLOADING_ALL_DELETE = 5;
    public static final int DIALOG_TYPE_DELETE_CONTENT = 6;
    public static final int DIALOG_TYPE_URL_EXTRACT_DOWNLOAD = 7;
    public static final int DIALOG_TYPE_CONTENT_RELOAD = 8;
    public static final int DIALOG_TYPE_CONVERT_TO_MP3 = 9;
    public static final int DIALOG_TYPE_PLAYLIST_DETAIL_CONTENT = 10;

    /**
     * Used for string resources, colours and row inflation.
     */
    private final Context m_Context;
    private final String m_strTitle;
    private final OnIOSStyleDialogButtonClickListener m_listenerOnIOSStyleDialogButton;
    private final int m_nDialogType;

    /**
     * Labels in display order. The position sent to the listener indexes this list, so callers
     * must read a tap against the order each case adds labels.
     */
    private final ArrayList<String> m_lstButtonTitle = new ArrayList<>();
    /**
     * Created on the first init call; a later init call reuses it and only notifies the list of
     * the change.
     */
    private IOSStyleDialogAdapter m_adapterIOSStyleDialog = null;

    /**
     * Only read by the media download case.
     */
    private ArrayList<StreamInfo> m_lstStreamInfo = null;
    /**
     * Only read by the URL extract case.
     */
    private ArrayList<ClaVideoInfo> m_lstVideoInfo = null;
    /**
     * Stays 0 unless the file type constructor is used. For the file edit type, 0 gives open at,
     * rename, delete and share.
     */
    private int m_nFileType;
    /**
     * When true, the media download case shows one generic download row even if streams were
     * supplied.
     */
    private boolean m_bDefault = false;
    /**
     * Only its emptiness matters: the file to playlist case adds its extra rows when this is
     * non-empty.
     */
    private ArrayList<ContentItemData> m_lstContent = null;
    /**
     * Switches the URL extract case between its two label formats.
     */
    private boolean m_bIsYoutube = false;


    /**
     * For types that need no payload.
     */
    public IOSStyleDialog(Context context, int theme, int type, String title, OnIOSStyleDialogButtonClickListener listenerOnIOSStyleDialogButtonClick) {
        super(context, theme);
        m_Context = context;
        m_strTitle = title;
        m_nDialogType = type;
        m_listenerOnIOSStyleDialogButton = listenerOnIOSStyleDialogButtonClick;
    }

    /**
     * nFileType is a bit mask read by the file edit case. Bit 1 adds convert to MP3, bit 2 adds
     * convert to MP4, bit 4 hides open at and bit 8 hides share.
     */
    public IOSStyleDialog(Context context, int theme, int type, int nFileType, String title, OnIOSStyleDialogButtonClickListener listenerOnIOSStyleDialogButtonClick) {
        super(context, theme);
        m_Context = context;
        m_strTitle = title;
        m_nDialogType = type;
        m_nFileType = nFileType;
        m_listenerOnIOSStyleDialogButton = listenerOnIOSStyleDialogButtonClick;
    }

    /**
     * For the media download type; bDefault forces the single generic download row.
     */
    public IOSStyleDialog(Context context, int theme, int type, boolean bDefault, String title, ArrayList<StreamInfo> lstStreamInfo, OnIOSStyleDialogButtonClickListener listenerOnIOSStyleDialogButtonClick) {
        super(context, theme);
        m_Context = context;
        m_strTitle = title;
        m_nDialogType = type;
        m_lstStreamInfo = lstStreamInfo;
        m_bDefault = bDefault;
        m_listenerOnIOSStyleDialogButton = listenerOnIOSStyleDialogButtonClick;
    }

    /**
     * For the URL extract type; the video list gives one row per entry.
     */
    public IOSStyleDialog(Context context, int theme, int type, String title, ArrayList<ClaVideoInfo> lstVideoInfo, OnIOSStyleDialogButtonClickListener listenerOnIOSStyleDialogButtonClick) {
        super(context, theme);
        m_Context = context;
        m_strTitle = title;
        m_nDialogType = type;
        m_lstVideoInfo = lstVideoInfo;
        m_listenerOnIOSStyleDialogButton = listenerOnIOSStyleDialogButtonClick;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_iosstyle_dialog);

        init();
    }

    /**
     * Wires the controls and rebuilds the labels from scratch. Clearing first stops a repeated
     * call from adding the same labels twice.
     */
    protected void init() {

        ListView listView = findViewById(R.id.lv_buttons);
        // Reads the label at tap time, so it always matches the row the adapter showed.
        listView.setOnItemClickListener((parent, view, position, id) ->
                m_listenerOnIOSStyleDialogButton.onButtonClick(position, m_lstButtonTitle.get(position))
        );

        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(m_strTitle);

        TextView tvCancel = findViewById(R.id.tv_cancel);
        tvCancel.setOnClickListener(v -> dismiss());

        m_lstButtonTitle.clear();

        View v_title_divider = findViewById(R.id.v_title_divider);

        // A null list and an empty list both count as no content.
        boolean isDataPlaylist = m_lstContent != null && m_lstContent.size() > 0;
        switch (m_nDialogType) {
            case DIALOG_TYPE_HISTORY_DELETE:
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete_all_history));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete_one_hours_history));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete_today_history));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete_today_yesterday_hostory));
                break;

            case DIALOG_TYPE_MEDIA_DOWNLOAD:
                // One row per stream unless bDefault is set. A null stream type falls back to the
                // generic download label. Duration and size are appended only when both are
                // present.
                if (m_lstStreamInfo != null && m_lstStreamInfo.size() > 0 && !m_bDefault) {
                    for (int i = 0; i < m_lstStreamInfo.size(); i++) {
                        StreamInfo info = m_lstStreamInfo.get(i);

                        String itemTitle = info.getType();
                        if (itemTitle == null) {
                            itemTitle = m_Context.getString(R.string.label_download);
                        }
                        String capacity = info.getSize();
                        if (capacity != null) {
                            // The size string is parsed as a float before formatting, so a
                            // non-numeric string throws NumberFormatException.
                            capacity = UIUtils.makeCapacityFormat(Float.parseFloat(capacity));
                        }
                        String duration = info.getDuration();

                        if (duration != null) {
                            // The duration string is parsed as a long and divided by 1000 with
                            // integer division, so "95500" is formatted as 95.
                            duration = UIUtils.makeTimeFormat(m_Context, Long.parseLong(duration) / 1000);
                        }

                        if (duration != null && capacity != null) {
                            itemTitle += " " + m_Context.getString(R.string.label_duration) + " : " + duration + "  " +
                                    m_Context.getString(R.string.label_capacity) + " : " + capacity;
                        }

                        m_lstButtonTitle.add(itemTitle);
                    }
                } else {
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_download));
                }

                // Always last, so its position equals the stream count, or 1 in the fallback
                // branch.
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_copy_link));
                break;

            case DIALOG_TYPE_FILE_EDIT:

                // With mask 3 the rows are convert to MP4, convert to MP3, open at, rename, delete
                // and share. The mask only adds or hides rows, so positions shift with it.
                if ((m_nFileType & 2) != 0)
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_convert_to_mp4));

                if ((m_nFileType & 1) != 0)
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_convert_to_mp3));

                if ((m_nFileType & 4) == 0) {
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_open_at));
                }

                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_rename));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete));

                if ((m_nFileType & 8) == 0) {
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_share));
                }
                break;

            // The title is hidden. Camera roll is always row 0; add and delete follow only when a
            // content list was set.
            case DIALOG_TYPE_FILE_TO_PLAYLIST:
                tvTitle.setVisibility(View.GONE);
                v_title_divider.setVisibility(View.GONE);
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_read_from_camera_roll));
                if (isDataPlaylist) {
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_add_to_playlist));
                    m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete));
                }
                break;

            case DIALOG_TYPE_PLAYLIST_OPERATION:
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_rename));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete));
                break;

            case DIALOG_TYPE_DOWNLOADING_ALL_DELETE:
                tvTitle.setVisibility(View.GONE);
                v_title_divider.setVisibility(View.GONE);
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_clear_all_downloading));
                break;

            case DIALOG_TYPE_DELETE_CONTENT:
                tvTitle.setVisibility(View.GONE);
                v_title_divider.setVisibility(View.GONE);
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete_video));
                break;

            // A null or empty video list produces no rows, so only cancel remains.
            case DIALOG_TYPE_URL_EXTRACT_DOWNLOAD:
                if (m_lstVideoInfo != null && m_lstVideoInfo.size() > 0) {
                    for (int i = 0; i < m_lstVideoInfo.size(); i++) {
                        ClaVideoInfo info = m_lstVideoInfo.get(i);
                        String strTitle = "";
                        // Flagged form: uses the resolution only when it has exactly one non-empty
                        // entry, with the MIME type added after a comma, as in "720, video/mp4".
                        // Otherwise the label falls back to the zero-based index plus the download
                        // label, as in "0  Download".
                        if (m_bIsYoutube) {
                            if (info.getResolution() != null && info.getResolution().size() == 1
                                    && !TextUtils.isEmpty(info.getResolution().get(0))) {
                                strTitle = info.getResolution().get(0);
                            }
                            if (!TextUtils.isEmpty(strTitle)) {
                                if (!TextUtils.isEmpty(info.getMimeType())) {
                                    strTitle += (", " + info.getMimeType());
                                }
                            }
                            if (TextUtils.isEmpty(strTitle))
                                strTitle = i + "  " + m_Context.getResources().getString(R.string.label_download);
                        } else {
                            // Unflagged form: a two-entry resolution is joined with "*", as in
                            // "1280*720", and a one-entry resolution is used as is. Without
                            // either, the one-based index is used, so the first entry reads "1".
                            String strYoutubeTitle = "";
                            if (info.getResolution() != null) {
                                if (info.getResolution().size() == 2)
                                    strYoutubeTitle = info.getResolution().get(0) + "*" + info.getResolution().get(1);
                                else if (info.getResolution().size() == 1)
                                    strYoutubeTitle = info.getResolution().get(0);
                            }

                            if (!TextUtils.isEmpty(strYoutubeTitle))
                                strTitle += strYoutubeTitle;
                            else
                                strTitle += (i + 1);

                            // The MIME type follows after " : ", as in "1280*720 : video/mp4".
                            if (!TextUtils.isEmpty(info.getMimeType())) {
                                if (TextUtils.isEmpty(strTitle))
                                    strTitle += (info.getMimeType());
                                else
                                    strTitle += " : " + (info.getMimeType());
                            }
                            if (TextUtils.isEmpty(strTitle))
                                strTitle = m_Context.getResources().getString(R.string.label_download) + " : " + info.getExt();

                            // Size is added only when a resolution was found and the size is
                            // non-zero. It is divided by 1024 twice, so 5242880 shows as "5MB".
                            if (!TextUtils.isEmpty(strYoutubeTitle) && info.getSize() != 0) {
                                strTitle += (" : " + info.getSize() / 1024 / 1024 + "MB");
                            }
                        }
                        m_lstButtonTitle.add(strTitle);
                    }
                }
                break;
            case DIALOG_TYPE_CONTENT_RELOAD:
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_content_reload_all));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_content_reload_missing));
                break;
            case DIALOG_TYPE_CONVERT_TO_MP3:
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_keep));
                break;

            case DIALOG_TYPE_PLAYLIST_DETAIL_CONTENT:
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_play));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_rename));
                m_lstButtonTitle.add(m_Context.getResources().getString(R.string.label_delete));
                break;
        }

        // setAdapter is needed only once, because the adapter reads the live label list.
        if (m_adapterIOSStyleDialog == null) {
            m_adapterIOSStyleDialog = new IOSStyleDialogAdapter();
            listView.setAdapter(m_adapterIOSStyleDialog);
        } else {
            m_adapterIOSStyleDialog.notifyDataSetChanged();
        }
    }


    /**
     * Reads the outer label list directly instead of a copy, so rebuilding the list in init and
     * notifying is enough to refresh rows.
     */
    public class IOSStyleDialogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return IOSStyleDialog.this.m_lstButtonTitle.size();
        }

        @Override
        public Object getItem(int position) {

            return IOSStyleDialog.this.m_lstButtonTitle.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // View holder pattern: a recycled row already carries its holder in its tag, so
            // findViewById runs only for newly inflated rows.
            ItemHolder holder = null;

            if (convertView == null) {
                holder = new ItemHolder();
                convertView = LayoutInflater.from(IOSStyleDialog.this.m_Context).inflate(R.layout.layout_iosstyle_dialog_item, parent, false);

                holder.title = convertView.findViewById(R.id.tv_title);

                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            String itemButtonTitle = IOSStyleDialog.this.m_lstButtonTitle.get(position);
            holder.title.setText(itemButtonTitle);
            // Colour is chosen by comparing label text with resource strings. Delete, delete video
            // and convert to MP4 get the red colour resource; every other label gets the other
            // colour resource.
            if (itemButtonTitle.equals(IOSStyleDialog.this.m_Context.getResources().getString(R.string.label_delete)) ||
                    itemButtonTitle.equals(IOSStyleDialog.this.m_Context.getResources().getString(R.string.label_delete_video)) ||
                    itemButtonTitle.equals(IOSStyleDialog.this.m_Context.getResources().getString(R.string.label_convert_to_mp4))) {
                holder.title.setTextColor(ContextCompat.getColor(IOSStyleDialog.this.m_Context, R.color.holo_red_light));
            } else {
                holder.title.setTextColor(ContextCompat.getColor(IOSStyleDialog.this.m_Context, R.color.COLOR_FF007aff));
            }

            return convertView;
        }
    }

    private static class ItemHolder {

        TextView title;
    }

    /**
     * Read only by the URL extract case in init.
     */
    public void isYoutubeUrl(boolean isYoutube) {
        m_bIsYoutube = isYoutube;
    }
    /**
     * Read only by the file to playlist case in init, and only for whether it is empty.
     */
    public void setContentList(ArrayList<ContentItemData> listContent) {
        m_lstContent = listContent;
    }
}
