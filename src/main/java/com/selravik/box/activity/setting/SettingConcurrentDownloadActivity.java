/*
 * Activity that lists concurrent-download counts from 1 to 10 and checks the one saved under
 * "ConcurrentDownload" in "PremiumBox", which defaults to "5". onCreate inflates the binding and
 * calls init, which builds the list, loads the saved value, attaches the adapter and sets up the
 * toolbar. Tapping a row saves its count as a string, sends a broadcast limited to this package,
 * and closes the activity.
 */
package com.selravik.box.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.SettingConcurrentDownloadBinding;
import app.browser2.PrefsUtils;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.data.ConcurrentDownload;

import java.util.ArrayList;

public class SettingConcurrentDownloadActivity extends BaseActivity {

    private SettingConcurrentDownloadBinding binding;

    /**
     * Each entry's label is the decimal string of its value, so labels can be compared directly
     * with the stored string.
     */
    private ArrayList<ConcurrentDownload> downloads = new ArrayList<>();

    /**
     * Saved count as a string, such as "5"; rows are checked by comparing their label with it.
     */
    private String currentValue = "";

    private void init()
    {
        // Runs for i from 1 to 10, giving ten rows labelled "1" through "10".
        for (int i = 1; i < 11; i++)
            downloads.add(new ConcurrentDownload(i, "" + i));
        currentValue = PrefsUtils.getString2(appContext, "PremiumBox", "ConcurrentDownload", "5");
        binding.rvConcurrentDownload.setLayoutManager(new LinearLayoutManager(appContext));
        binding.rvConcurrentDownload.setItemAnimator(new DefaultItemAnimator());
        binding.rvConcurrentDownload.setAdapter(new DownloadAdapter());
        // The toolbar is set up here, after the adapter, rather than in onCreate.
        setupToolbar();
    }

    private void onNavigationClick(View view) {
        finish();
    }

    /**
     * The broadcast has no extras, so a receiver has to read the "ConcurrentDownload" preference
     * again; setPackage keeps delivery inside this app's package.
     */
    private void broadcastSimulDownloadsChanged()
    {
        Intent intent = new Intent();
        intent.setAction("com.selravik.box.change.simul.downloads");
        intent.setPackage("com.selravik.box");
        appContext.sendBroadcast(intent);
    }

    public void setupToolbar() {

        toolbarTitle.setText(getString(R.string.label_concurrent_download));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(view-> onNavigationClick(view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SettingConcurrentDownloadBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class DownloadAdapter extends  RecyclerView.Adapter<DownloadViewHolder>
    {
        private final LayoutInflater inflater;

        DownloadAdapter()
        {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Ignores invalid positions and null entries; otherwise it saves, broadcasts and closes,
         * in that order.
         */
        private void selectItem(int position)
        {
            if ((downloads == null) || (position < 0) || (position >= downloads.size()))
                return;

            ConcurrentDownload download = downloads.get(position);
            if (download == null)
                return;

            // For example, position 2 holds value 3 and is stored as "3".
            currentValue = "" + download.getValue();

            PrefsUtils.setString(appContext, "PremiumBox", "ConcurrentDownload", currentValue);

            broadcastSimulDownloadsChanged();

            finish();
        }

        private void onItemClicked(int position, View view)
        {
            selectItem(position);
        }

        @Override
        public void onBindViewHolder(@NonNull DownloadViewHolder downloadViewHolder, int position) {
            ConcurrentDownload download;
            if ((downloads == null) || (position < 0) || (position >= downloads.size())) {
                download = null;

            } else {
                download = downloads.get(position);
            }
            if (download == null)
                return;

            // The lambda keeps the position it was bound with, which stays valid because the list
            // does not change after init.
            downloadViewHolder.rootView.setOnClickListener(view-> onItemClicked(position,view));
            downloadViewHolder.titleView.setText(download.getLabel());
            downloadViewHolder.checkView.setImageResource(R.drawable.ic_item_checked);
            // Reset before the check below because recycled holders could still show an earlier
            // row's check.
            downloadViewHolder.checkView.setVisibility(View.GONE);
            // A string comparison with no parsing: the label "3" matches a stored "3".
            if (download.getLabel().equals(currentValue))
                downloadViewHolder.checkView.setVisibility(View.VISIBLE);
        }

        @NonNull
        @Override
        public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // Inflated with attachToRoot false, so the RecyclerView adds the row itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_setting_concurrent_download, viewGroup, false);
            DownloadViewHolder downloadViewHolder = new DownloadViewHolder(view);
            return downloadViewHolder;
        }

        @Override
        public int getItemCount() {
            if (downloads == null) {
                for (int i = 1; i < 11; i++) {
                    downloads = new ArrayList<>();
                    downloads.add(new ConcurrentDownload(i, "" + i));
                }
            }
            // After init this is 10.
            return downloads.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions because the list order is fixed once it is built.
            return position;
        }
    }

    /**
     * Holds the row's root, title and check views so they are looked up only once per holder.
     */
    private static class DownloadViewHolder extends RecyclerView.ViewHolder
    {
        View rootView;
        TextView titleView;
        ImageView checkView;

        public DownloadViewHolder(@NonNull View itemView) {
            super(itemView);

            rootView = itemView;
            titleView = itemView.findViewById(R.id.tv_title);
            checkView = itemView.findViewById(R.id.iv_check);

        }
    }
}
