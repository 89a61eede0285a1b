/*
 * Lets the user choose where downloads are stored. Each choice is a label and a path, kept in
 * options. The app folder row is always present, and a secondary-storage row is added only when
 * StorageHelper reports such storage. The chosen row index is saved under "DownloadPath". A change
 * is refused with a dialog while the download manager reports it is busy. Otherwise the index is
 * saved, a broadcast is sent to the app's own package and the screen closes.
 */
package com.selravik.box.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.activity.MainActivity;
import com.selravik.box.download.ClaDownloadTaskManager;

import app.browser2.PrefsUtils;
import app.browser2.StorageHelper;

public class SettingStorageLocationActivity extends BaseActivity {

    /**
     * Each entry holds the label at [0] and the path at [1]. The array length, 1 or 2, is the
     * number of rows.
     */
    private String[][] options;

    /**
     * Without secondary storage this is forced to 0, so the first row is checked even when a 1 is
     * stored.
     */
    private int selectedIndex;




    /**
     * Trace: with 0 stored and downloads idle, tapping row 1 calls ensureDirectories, stores 1,
     * broadcasts and finishes. If downloads are busy, only the dialog appears and nothing changes.
     * Tapping the stored row just finishes.
     */
    private void onLocationSelected(AdapterView<?> parent, View view, int position, long id) {
        if(position>=0 && position<this.options.length) {
            int currentIndex = this.selectedIndex;
            if(currentIndex!=position) {
                ClaDownloadTaskManager downloadService = MainActivity.downloadService;
                // A null download manager is not checked further, so the change goes ahead.
                if(downloadService!=null && !downloadService.isIdle()) {
                    showMessageDialog(getString(R.string.label_notification), getString(R.string.message_setting_storage_location_alert), false);
                    return;
                }
                StorageHelper.getInstance(appContext).ensureDirectories();
                PrefsUtils.setInt(appContext, "PremiumBox", "DownloadPath", position);
                sendStorageLocationBroadcast();
            }
            this.finish();
        }
    }

    private void onBackClicked(View v) {
        this.finish();
    }

    private void init() {

        // This decides between one and two rows and whether the stored index is read at all.
        boolean hasSecondarySdcard = StorageHelper.getInstance(appContext).hasSecondaryStorage();
        if(hasSecondarySdcard) {
            this.options = new String[2][2];
            this.options[0] = new String[] {
                    getString(R.string.label_setting_contents_path_gallery),
                    StorageHelper.getInstance(appContext).getAppFolder()
            };
            this.options[1] = new String[] {
                    getString(R.string.label_setting_contents_path_sdcard),
                    StorageHelper.getInstance(appContext).getSecondaryDownloadPath()
            };
            this.selectedIndex = PrefsUtils.getInt2(appContext, "PremiumBox", "DownloadPath", 0);
        } else {
            this.options = new String[1][2];
            this.options[0] = new String[] {
                    getString(R.string.label_setting_contents_path_gallery),
                    StorageHelper.getInstance(appContext).getAppFolder()
            };
            this.selectedIndex = 0;
        }
        ListView listView = findViewById(R.id.lv_storage_location);
        listView.setOnItemClickListener((parent, view, position, id) -> onLocationSelected(parent, view, position, id));
        listView.setAdapter(new LocationAdapter());
        setupToolbar();
    }

    private void sendStorageLocationBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.selravik.box.setting.storage.location");
        intent.setPackage("com.selravik.box");
        this.appContext.sendBroadcast(intent);
    }

    public void setupToolbar() {
        toolbarTitle.setText(getString(R.string.label_setting_download_path));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_storage_location);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * ListView adapter that keeps a LocationViewHolder in each row view's tag to skip repeated
     * findViewById calls.
     */
    private class LocationAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        LocationAdapter() {
            this.inflater = (LayoutInflater) SettingStorageLocationActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return options.length;
        }

        @Override
        public Object getItem(int position) {
            return options[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String[] option = null;
            if(position>=0 && position<options.length) {
                option = options[position];
            }

            LocationViewHolder viewHolder;
            View view;
            // A new row is inflated only when no recycled view is offered. The check image is set
            // once here since it is the same for every row.
            if(convertView==null) {
                view = this.inflater.inflate(R.layout.layout_setting_file_storage_location, parent, false);
                viewHolder = new LocationViewHolder();
                viewHolder.titleView = view.findViewById(R.id.tv_title);
                viewHolder.locationView = view.findViewById(R.id.tv_location);
                viewHolder.checkIcon = view.findViewById(R.id.iv_check);
                viewHolder.checkIcon.setImageResource(R.drawable.ic_item_checked);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (LocationViewHolder) convertView.getTag();
            }

            // A missing holder or an out-of-range position returns the view without filling it.
            if(viewHolder==null) {
                return view;
            }

            if(option==null) {
                return view;
            }

            viewHolder.titleView.setText(option[0]);
            viewHolder.locationView.setText(option[1]);
            // Reset before showing because a recycled view may still carry the check from another
            // position.
            viewHolder.checkIcon.setVisibility(View.GONE);
            if(selectedIndex ==position) {
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    private static class LocationViewHolder {
        TextView titleView;
        TextView locationView;
        ImageView checkIcon;
    }
}
