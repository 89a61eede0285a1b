/*
 * Lists five user-agent choices and stores the picked index under "UserAgent". Positions 0 to 3
 * behave like a simple picker: store the index when it changed, broadcast, and close. Position 4,
 * the custom entry, opens SettingUserAgentEditActivity through editLauncher instead. That screen
 * stores the index and the custom string itself. When it returns RESULT_OK this list closes too;
 * any other result leaves the list open.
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selravik.box.R;
import com.selravik.box.activity.BaseActivity;

import java.util.ArrayList;

import app.browser2.PrefsUtils;

public class SettingUserAgentActivity extends BaseActivity {

    private int selectedIndex;

    private final ArrayList<String> userAgents = new ArrayList<>();

    /**
     * Registered as a field initializer, so it is in place before the activity starts, which the
     * Activity Result API requires.
     */
    ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onEditResult(result));


    private void init() {
        this.selectedIndex = PrefsUtils.getInt2(appContext, "PremiumBox", "UserAgent", 0);

        this.userAgents.add(getString(R.string.label_setting_user_agent_default));
        this.userAgents.add(getString(R.string.label_setting_user_agent_standard));
        this.userAgents.add(getString(R.string.label_setting_user_agent_firefox));
        this.userAgents.add(getString(R.string.label_setting_user_agent_chrome_pc));
        // The custom entry must stay fifth, because selectItem and the edit screen both use 4 for
        // it.
        this.userAgents.add(getString(R.string.label_setting_user_agent_custom));

        RecyclerView recyclerView = findViewById(R.id.rv_user_agent);
        recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new UserAgentAdapter());
        setupToolbar();
    }

    /**
     * Trace: with 0 stored, tapping 2 stores 2, broadcasts and finishes. Tapping 4 launches the
     * editor and writes nothing here. Out-of-range positions do nothing.
     */
    private void selectItem(int position) {
        if(position>=0 && position<this.userAgents.size()) {
            if(position==4) {
                Intent intent = new Intent(appContext, SettingUserAgentEditActivity.class);
                // The list is not finished here, so backing out of the editor returns to it.
                editLauncher.launch(intent);
            } else {
                int currentIndex = this.selectedIndex;
                if(currentIndex!=position) {
                    PrefsUtils.setInt(appContext, "PremiumBox", "UserAgent", position);
                    sendUserAgentBroadcast();
                }
                this.finish();
            }
        }
    }

    private void onBackClicked(View v) {
        this.finish();
    }

    /**
     * Any result other than RESULT_OK, such as backing out of the editor, keeps this list open.
     */
    private void onEditResult(ActivityResult result) {
        if(result.getResultCode()==RESULT_OK) {
            finish();
        }
    }

    /**
     * Same action as the edit screen's broadcast, so receivers handle preset and custom changes
     * alike.
     */
    private void sendUserAgentBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.selravik.box.setting.user.agent");
        intent.setPackage("com.selravik.box");
        this.appContext.sendBroadcast(intent);
    }

    public void setupToolbar() {
        toolbarTitle.setText(getString(R.string.label_setting_user_agent));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_user_agent);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class UserAgentAdapter extends RecyclerView.Adapter<UserAgentViewHolder> {

        private final LayoutInflater inflater;

        UserAgentAdapter() {
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void onBindViewHolder(@NonNull UserAgentViewHolder holder, int position) {
            String userAgent = null;
            if(position>=0 && position<userAgents.size()) {
                userAgent = userAgents.get(position);
            }
            if(userAgent==null) {
                return;
            }
            // The listener captures the bound position, and a tap on row 4 opens the editor.
            holder.container.setOnClickListener(view -> selectItem(position));
            holder.titleView.setText(userAgent);
            holder.checkIcon.setImageResource(R.drawable.ic_item_checked);
            // Reset first because recycled holders may show the check from another row.
            holder.checkIcon.setVisibility(View.GONE);
            if(selectedIndex ==position) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            }
        }

        @NonNull
        @Override
        public UserAgentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_setting_concurrent_download, parent, false);
            return new UserAgentViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // An empty list gives zero rows.
            if(userAgents!=null && userAgents.size()>0) {
                return userAgents.size();
            }
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }


    private static class UserAgentViewHolder extends RecyclerView.ViewHolder {

        View container;
        TextView titleView;
        ImageView checkIcon;

        public UserAgentViewHolder(@NonNull View itemView) {
            super(itemView);

            this.container = itemView;
            this.titleView = itemView.findViewById(R.id.tv_title);
            this.checkIcon = itemView.findViewById(R.id.iv_check);
        }
    }
}
