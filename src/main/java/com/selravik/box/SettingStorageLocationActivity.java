/*
 * Lets the user choose where downloads go: internal storage always, plus external storage when it
 * is present. Each row shows a label and the resolved path. The chosen row index is kept under the
 * "DownloadPath" key of the "PremiumBox" preferences. Choosing a different row is refused with a
 * dialog while FrameTabActivity.downloadService still holds work. Otherwise the directories are
 * created, the index is saved, the "com.selravik.box.setting.storage.location" broadcast is sent
 * and the screen closes. The adapter reads the array and index that init fills, so init runs
 * before the adapter is set.
 */
package com.selravik.box;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.navigation.FrameTabActivity;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.FileUtils;
import com.selravik.box.utils.PreferenceUtils;

public class SettingStorageLocationActivity extends BaseActivity {

    /**
     * Row index of the selected location: 0 for internal storage, 1 for external storage when that
     * row exists.
     */
    private int mCurrentDownloadPath;
    /**
     * Each inner array holds the display label at [0] and the path at [1]; the adapter binds these
     * to the title and location views.
     */
    private String[][] m_arrStorageLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_storage_location);
        init();
    }

    private void init() {
        if (FileUtils.getInstance(m_Context).isExternalStorageExist()) {
            m_arrStorageLocation = new String[2][];
            m_arrStorageLocation[0] = new String[]{getString(R.string.label_setting_contents_path_gallery), FileUtils.getInstance(m_Context).getInternalStoragePath()};
            m_arrStorageLocation[1] = new String[]{getString(R.string.label_setting_contents_path_sdcard), FileUtils.getInstance(m_Context).getExternalStoragePath()};
            // Read from preferences only when two rows exist, so the stored value is compared
            // against a list that can actually hold index 1.
            mCurrentDownloadPath = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "DownloadPath", 0);
        } else {
            m_arrStorageLocation = new String[1][];
            m_arrStorageLocation[0] = new String[]{getString(R.string.label_setting_contents_path_gallery), FileUtils.getInstance(m_Context).getInternalStoragePath()};
            // Without external storage the saved value is ignored and row 0 is checked. For
            // example, a stored 1 still shows internal storage as selected, and nothing is written
            // back unless a row is tapped.
            mCurrentDownloadPath = 0;
        }

        ListView lvStorageLocation = findViewById(R.id.lv_storage_location);
        lvStorageLocation.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < m_arrStorageLocation.length) {
                if (mCurrentDownloadPath != position) {
                    // Changing location while the download service still holds items is refused.
                    // The dialog is shown, nothing is saved and the screen stays open. A null
                    // service counts as no pending downloads.
                    if (FrameTabActivity.downloadService != null && !FrameTabActivity.downloadService.isEmpty()) {
                        showIOSStyleInformationMessageDialogWithTitle(getString(R.string.label_notification), getString(R.string.message_setting_storage_location_alert), false);
                        return;
                    }
                    // This runs while the preference still holds the previous location, before the
                    // new index is saved and broadcast.
                    FileUtils.getInstance(m_Context).createAllDirectories();
                    PreferenceUtils.saveIntPref(m_Context, "PremiumBox", "DownloadPath", position);
                    sendBroadcastStorageLocation();
                }

                // Reached when nothing changed or after a successful save. The refused case has
                // already returned above.
                gotoBackActivity(true);
            }
        });
        lvStorageLocation.setAdapter(new StorageLocationAdapter());

        mNavigationBar.setTitle(getString(R.string.label_setting_download_path));
        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.GONE);
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
        mNavigationBar.mIvLeft1.setOnClickListener((v) -> {
            gotoBackActivity(true);
        });
    }

    /**
     * The intent carries no path or index, so receivers must read "DownloadPath" themselves.
     */
    private void sendBroadcastStorageLocation() {
        Intent intent = new Intent();
        intent.setAction("com.selravik.box.setting.storage.location");
        m_Context.sendBroadcast(intent);
    }

    /**
     * View cache stored in each row's tag, holding the label, path and check views.
     */
    private static class Holder {
        TextView title;
        TextView location;
        ImageView check;
    }

    private class StorageLocationAdapter extends BaseAdapter {
        private final LayoutInflater m_Inflater;

        StorageLocationAdapter() {
            m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return m_arrStorageLocation.length;
        }

        @Override
        public Object getItem(int position) {
            return m_arrStorageLocation[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String[] item = null;
            if (position >= 0 && position < m_arrStorageLocation.length) {
                item = m_arrStorageLocation[position];
            }
            Holder holder;
            View view;
            if (convertView == null) {
                holder = new Holder();
                view = m_Inflater.inflate(R.layout.layout_setting_file_storage_location, parent, false);
                holder.title = view.findViewById(R.id.tv_title);
                holder.location = view.findViewById(R.id.tv_location);
                holder.check = view.findViewById(R.id.iv_check);
                // The check bitmap is set once per inflated row; binds only change its visibility.
                holder.check.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.btn_item_checked));
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (Holder) view.getTag();
            }

            // A recycled view whose tag is not a Holder is returned without being filled in.
            if (holder == null) {
                return view;
            }
            if (item == null) {
                return view;
            }
            holder.title.setText(item[0]);
            holder.location.setText(item[1]);
            // Recycled rows may keep a visible check from another position, so it is hidden before
            // being shown for the selected index only.
            holder.check.setVisibility(View.GONE);
            if (mCurrentDownloadPath == position) {
                holder.check.setVisibility(View.VISIBLE);
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
