/*
 * Read-only screen listing device storage totals, the space the app uses and the app version. All
 * values are read once in init when the activity is created, and nothing refreshes them while the
 * screen stays open.
 */
package com.selravik.box.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;
import com.selravik.box.application.PremiumBoxApplication;

import java.io.File;

import app.browser2.AppUtils;
import app.browser2.StorageHelper;

public class SettingInfoActivity extends BaseActivity {


    private void onBackClicked(View v) {
        this.finish();
    }


    private void init() {

        setupToolbar();

        TextView capacityView = findViewById(R.id.tv_capacity);
        // Byte counts from StorageHelper are turned into readable text by AppUtils.formatFileSize.
        capacityView.setText(AppUtils.formatFileSize(StorageHelper.getInstance(appContext).getTotalSpace()));

        TextView usableCapacityView = findViewById(R.id.tv_usable_capacity);
        usableCapacityView.setText(AppUtils.formatFileSize(StorageHelper.getInstance(appContext).getAvailableSpace()));

        TextView appUseCapacityView = findViewById(R.id.tv_app_use_capacity);
        // App usage is the APK size plus the size reported for the current download folder, added
        // before formatting.
        appUseCapacityView.setText(AppUtils.formatFileSize(StorageHelper.getInstance(appContext).getApkSize()+ StorageHelper.getInstance(appContext).getFolderSize(new File(StorageHelper.getInstance(appContext).getDownloadPath()))));

        TextView versionView = findViewById(R.id.tv_version);
        // Shown as the version name followed by the version code in parentheses.
        versionView.setText(PremiumBoxApplication.getInstance().getVersionName()+" (" + PremiumBoxApplication.getInstance().getVersionCode()+")");
    }

    public void setupToolbar() {
        toolbarTitle.setText(getString(R.string.label_info));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_info);
        init();
    }
}
