/*
 * Shows a read-only summary of storage and version details: total and free space as reported by
 * FileUtils, the space taken by the app, and the app version. All values are computed once in init
 * during onCreate, so they do not refresh while the screen stays open.
 */
package com.selravik.box;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.utils.FileUtils;
import com.selravik.box.utils.UIUtils;

import java.io.File;

public class SettingInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_info);
        init();
    }

    /**
     * The app usage figure adds the installed app size to the size of the file storage folder
     * before formatting. The version line shows the version name followed by the version code in
     * parentheses.
     */
    private void init() {
        mNavigationBar.setTitle(getString(R.string.label_info));
        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.GONE);
        mNavigationBar.mIvLeft1.setVisibility(View.VISIBLE);
        mNavigationBar.mIvLeft1.setImageDrawable(new ClickedEffectDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.header_btn_back, getTheme()), null, null));
        mNavigationBar.mIvLeft1.setOnClickListener((v) -> {
            gotoBackActivity(true);
        });
        ((TextView)findViewById(R.id.tv_capacity)).setText(UIUtils.makeCapacityFormat(FileUtils.getInstance(m_Context).SDCardTotal()));
        ((TextView)findViewById(R.id.tv_usable_capacity)).setText(UIUtils.makeCapacityFormat(FileUtils.getInstance(m_Context).SDCardFree()));
        ((TextView)findViewById(R.id.tv_app_use_capacity)).setText(UIUtils.makeCapacityFormat(FileUtils.getInstance(m_Context).InstalledAppSize() + FileUtils.getInstance(m_Context).getFolderSize(new File(FileUtils.getInstance(m_Context).getFileStoragePath()))));
        ((TextView)findViewById(R.id.tv_version)).setText(PremiumBoxApplication.getContext().getVersion() + " (" + PremiumBoxApplication.getContext().getVersionCode() + ")");
    }
}
