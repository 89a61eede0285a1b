/*
 * Binds a list of SettingInfo rows into a RecyclerView and turns taps, switch flips and text edits
 * on those rows into actions. A negative id marks a section header. Other rows show one of three
 * things, chosen by switch state and content type: a switch, an inline editable value, or a text
 * value with a forward arrow. Row taps go through onItemClick, which handles a few ids itself and
 * passes the rest to handleItemClick. Switch flips go through toggleSetting, which stores a
 * boolean preference and updates the row's switch state. setActionHandler has to be called before
 * any row is tapped, because the click paths call the listener directly.
 */
package app.setting.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.selravik.box.R;
import com.selravik.box.activity.setting.SettingConcurrentDownloadActivity;
import com.selravik.box.activity.setting.SettingGestureActivity;
import com.selravik.box.activity.setting.SettingInfoActivity;
import com.selravik.box.activity.setting.SettingStorageLocationActivity;
import com.selravik.box.activity.setting.SettingUserAgentActivity;
import com.selravik.box.activity.setting.SettingWebViewActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.data.SettingInfo;
import com.selravik.box.passcode.PasscodeManagePasswordActivity;

import app.listener.SettingActionListener;

import security.PasscodeHelper;

import java.util.ArrayList;

import language.LanguageDialog;
import app.theme.ThemeColors;

import app.browser2.AppUtils;
import app.browser2.PrefsUtils;
import app.browser2.StorageHelper;

import com.selravik.box.database.DatabaseManager;
import com.selravik.box.utils.NetworkUtils;

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.SettingViewHolder> {
    private final Context context;
    /**
     * Stays null until setSettings is called; getItemCount then reports 0, so no rows are bound.
     */
    private ArrayList<SettingInfo> settings = null;
    /**
     * Receives row clicks, review, share and invitation requests, and per-row update notices; set
     * through setActionHandler.
     */
    private SettingActionListener actionHandler = null;

    public SettingAdapter(Context context) {
        this.context = context;
    }

    /**
     * Handles a switch flip made by the user. Disabled rows (enable state 0) are ignored. The row
     * id picks a preference key and any broadcast to send; the boolean is then stored under that
     * key. The row's switch state becomes 2 for on or 1 for off, which is how onBindViewHolder
     * reads it back on the next bind.
     */
    private void toggleSetting(SettingInfo item, boolean isChecked) {
        if (item == null) {
            return;
        }

        if (item.getEnableState() == 0) {
            return;
        }

        // An empty key means the id has nothing to persist: id 2 and any id not listed leave it
        // empty, and the check before saving returns early.
        String key = "";

        switch (item.getId()) {
            case 2:
                // The passcode screen gets type 1 when a passcode already exists and 0 when none
                // does. This case sets no key, so nothing is saved and the row's switch state is
                // left unchanged.
                int passcodeType = PasscodeHelper.getInstance().getSettings().isPasscodeSet() ? 1 : 0;
                Intent ite = new Intent(context, PasscodeManagePasswordActivity.class);
                ite.putExtra("type", passcodeType);
                context.startActivity(ite);
                break;
            case 4:
                // setPackage limits delivery of the broadcast to components in this app's own
                // package. The broadcast is sent before the preference is written below.
                context.sendBroadcast(new Intent("com.selravik.box.refresh.content.list").setPackage("com.selravik.box"));
                key = "VideoThumbDisplay";
                break;
            case 6:
                // Both branches use the same key. Only switching off adds a step: if the device
                // has nothing but a mobile connection at that moment, a broadcast asks all
                // download tasks to pause.
                if (!isChecked) {
                    key = "3GDownload";

                    if (NetworkUtils.hasOnlyMobileConnection(context)) {
                        context.sendBroadcast(new Intent("com.selravik.box.downloadtask.all.pause").setPackage("com.selravik.box"));
                    }
                } else {
                    key = "3GDownload";
                }
                break;
            case 7:
                key = "ThumbDisplayOnDownloading";
                break;
            case 12:
                key = "FinishTimeMemo";
                break;
            case 13:
                // Switching background playback off also broadcasts a finished signal; switching
                // it on only stores the preference.
                if (!isChecked) {
                    context.sendBroadcast(new Intent("com.selravik.box.player.finished").setPackage("com.selravik.box"));
                    key = "PlayingBackground";
                } else {
                    key = "PlayingBackground";
                }
                break;
            case 37:
                context.sendBroadcast(new Intent("com.selravik.box.webpage.addbtn.show").setPackage("com.selravik.box"));
                key = "WebPageAddShow";
                break;
            case 38:
                key = "DownloadFileRename";
                break;
        }

        if (TextUtils.isEmpty(key)) {
            return;
        }

        PrefsUtils.setBoolean(context, "PremiumBox", key, isChecked);

        // Example: a flip to on stores true and sets switch state 2, so a later rebind checks the
        // switch.
        item.setSwitchState((isChecked) ? 2 : 1);
    }

    /**
     * Handles a click on a setting item.
     *
     * @param info Information of setting-item.
     */
    private void handleItemClick(SettingInfo info) {
        if (info == null) {
            return;
        }

        if (info.getEnableState() == 0) {
            return;
        }

        // Negative ids are section headers, so they never trigger an action.
        if (info.getId() < 0) {
            return;
        }

        // The id selects the action. Ids 0, 19 and 20 open the purchase screen with 0, 1 and 2.
        // Other ids start setting screens, call the listener or send broadcasts. Ids 26 and 39,
        // and any unlisted id, do nothing here; 39 is already caught by onItemClick.
        switch (info.getId()) {
            case 0:
                PremiumBoxApplication.getInstance().getMainActivity().openPurchaseScreen(0);
                break;
            case 1:
                Intent ii = new Intent(context, SettingInfoActivity.class);
                context.startActivity(ii);
                break;
            case 3:
                Intent intent = new Intent(context, PasscodeManagePasswordActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("message", context.getString(R.string.passcode_enter_old_passcode));

                context.startActivity(intent);
                break;
            case 5:
                // Start activity.(SettingConcurrentDownloadActivity)
                Intent intent1 = new Intent(context, SettingConcurrentDownloadActivity.class);
                context.startActivity(intent1);
                break;
            case 11:
                // Start activity.(SettingUserAgentActivity)
                Intent intent2 = new Intent(context, SettingUserAgentActivity.class);
                context.startActivity(intent2);
                break;
            case 14:
                // Start activity.(SettingGestureActivity)
                Intent intent3 = new Intent(context, SettingGestureActivity.class);
                context.startActivity(intent3);
                break;
            case 16:
                // Start activity.(SettingWebViewActivity)
                Intent intent4 = new Intent(context, SettingWebViewActivity.class);
                // Ids 16, 17, 29, 35 and 36 all open SettingWebViewActivity and differ only by
                // this WebViewType extra: 0, 1, 2, 3 and 4.
                intent4.putExtra("WebViewType", 0);
                context.startActivity(intent4);
                break;
            case 17:
                // Start activity.(SettingWebViewActivity)
                Intent intent5 = new Intent(context, SettingWebViewActivity.class);
                intent5.putExtra("WebViewType", 1);
                context.startActivity(intent5);
                break;
            case 18:
                actionHandler.onRequestReview();
                break;
            case 19:
                PremiumBoxApplication.getInstance().getMainActivity().openPurchaseScreen(1);
                break;
            case 20:
                PremiumBoxApplication.getInstance().getMainActivity().openPurchaseScreen(2);
                break;
            case 22:
                actionHandler.onShareTweetText();
                break;
            case 23:
                // The ad is shown only when one is pending; otherwise the tap does nothing.
                if (PremiumBoxApplication.getInstance().adHelper.pendingAd != null) {
                    PremiumBoxApplication.getInstance().adHelper.showAd();
                }
                break;
            case 24:
                // Enables debug mode only once.
                if (!PremiumBoxApplication.getInstance().debugEnabled) {
                    actionHandler.onRequestReview();
                    // The flag is set before onReviewRefresh and updateBadgeCounts run, so both
                    // already see it as true. Later taps skip the whole block.
                    PremiumBoxApplication.getInstance().debugEnabled = true;
                    actionHandler.onReviewRefresh();
                    PremiumBoxApplication.getInstance().getMainActivity().updateBadgeCounts();
                }
                break;
            case 25:
                Intent iStorageLocation = new Intent(context, SettingStorageLocationActivity.class);
                context.startActivity(iStorageLocation);
                break;
            case 27:
                // Falls back to an empty string, which is still copied. The toast is shown even
                // when no clipboard service is available.
                String twitId = PremiumBoxApplication.getInstance().getConfigString("twit_id", "");

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("invitation", twitId);
                    clipboard.setPrimaryClip(clip);
                }

                AppUtils.showToast(context, context.getString(R.string.message_twit_id_copy), Toast.LENGTH_SHORT);
                break;
            case 28:
                actionHandler.onInvitationRequested();
                break;
            case 29:
                Intent iFeedBack = new Intent(context, SettingWebViewActivity.class);
                iFeedBack.putExtra("WebViewType", 2);
                context.startActivity(iFeedBack);
                break;
            case 30:
                // This entry sends an in-app broadcast instead of starting an activity.
                Intent iAdFreePayment = new Intent("com.selravik.box.show.ad.webview");
                iAdFreePayment.setPackage("com.selravik.box");
                context.sendBroadcast(iAdFreePayment);
                break;
            case 35:
                Intent iAppDevNotice = new Intent(context, SettingWebViewActivity.class);
                iAppDevNotice.putExtra("WebViewType", 3);
                context.startActivity(iAppDevNotice);
                break;
            case 36:
                // A null or empty URL does nothing. A URL ending in the external-target marker
                // opens outside the app; any other URL loads in the web view screen under the
                // row's title.
                if (!TextUtils.isEmpty(info.getUrl())) {
                    if (info.getUrl().endsWith("target=_external")) {
                        AppUtils.openExternalLink(context, info.getUrl());
                    } else {
                        Intent iAppNotice = new Intent(context, SettingWebViewActivity.class);
                        iAppNotice.putExtra("WebViewType", 4);
                        iAppNotice.putExtra("WebViewTitle", info.getTitle());
                        iAppNotice.putExtra("WebViewUrl", info.getUrl());
                        context.startActivity(iAppNotice);
                    }
                }
                break;
            case 40:
                actionHandler.onShareTweet();
                break;
            case 41:
                actionHandler.onShareLine();
                break;
            case 26:
            case 39:
            default:
                break;
        }
    }

    /**
     * Clear cookies.
     *
     * @param context The context of current activity.
     */
    private void clearCookies(Context context) {
        // From API 22 on, cookies are removed asynchronously with no callback, and flush writes
        // the cleared state to storage.
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            // Before API 22, removal is wrapped in CookieSyncManager start, stop and sync calls so
            // the cleared state reaches persistent storage.
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }

        // The toast uses the adapter's own context field, not the parameter passed in.
        AppUtils.showToast(this.context, this.context.getString(R.string.label_ok), 200);
    }

    /**
     * Clear cache.
     */
    private void clearCache() {
        // Clearing here means calling deleteAllHistoryItem on the DatabaseManager singleton, then
        // confirming with a toast.
        DatabaseManager.getInstance(context).deleteAllHistoryItem();

        AppUtils.showToast(context, context.getString(R.string.label_ok), 200);
    }

    /**
     * Only stores the reference; RecyclerView shows the new list only after the caller triggers a
     * notify.
     */
    public void setSettings(ArrayList<SettingInfo> settings) {
        this.settings = settings;
    }

    @Override
    public int getItemCount() {
        // Returns 0 for both a null list and an empty list.
        if (settings == null || settings.size() <= 0) {
            return 0;
        } else {
            return settings.size();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SettingViewHolder holder, int position) {
        // Ignores binds outside the list bounds or before setSettings, leaving the holder as it
        // was.
        if (settings == null || position < 0 || position >= settings.size()) {
            return;
        }

        SettingInfo info = settings.get(position);

        // The listener receives the position captured at bind time.
        holder.rootView.setOnClickListener(view -> actionHandler.onItemClicked(position));

        // Section header: grey background and padding, with every control hidden. Top and bottom
        // dividers are shown, and the badge is made invisible.
        if (info.getId() < 0) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.COLOR_FFefeff4));
            holder.titleText.setText(info.getTitle());
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.COLOR_FF6d6d72));
            holder.titleText.setPadding(AppUtils.dpToPx(context, 10.0F), AppUtils.dpToPx(context, 10.0F), 0, AppUtils.dpToPx(context, 10.0F));
            holder.contentEdit.setVisibility(View.GONE);
            holder.clearIcon.setVisibility(View.GONE);
            holder.gotoIcon.setVisibility(View.GONE);
            holder.contentText.setVisibility(View.GONE);
            holder.enableSwitch.setVisibility(View.GONE);
            holder.dividerTop.setVisibility(View.VISIBLE);
            holder.dividerTop.setBackgroundColor(ContextCompat.getColor(context, R.color.COLOR_FFc7c7cc));
            holder.dividerBottom.setVisibility(View.VISIBLE);
            holder.badgeView.setVisibility(View.INVISIBLE);
            holder.dividerBottom.setBackgroundColor(ContextCompat.getColor(context, R.color.COLOR_FFc7c7cc));

            // Headers use a bottom divider with no margin, so it spans the full width; normal rows
            // indent theirs by 20dp.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
            rlp.setMargins(0, 0, 0, 0);
            holder.dividerBottom.setLayoutParams(rlp);

            // Section headers swallow clicks.
            holder.itemLayout.setOnClickListener(view -> {
            });
        } else {
            // A disabled row greys its texts and disables the switch. toggleSetting and
            // handleItemClick also ignore it.
            if (info.getEnableState() == 0) {
                holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.COLOR_FF6d6d72));
                holder.contentText.setTextColor(ContextCompat.getColor(context, R.color.COLOR_FF6d6d72));
                holder.enableSwitch.setEnabled(false);
                holder.badgeView.setVisibility(View.INVISIBLE);
            } else {
                // A text color of 0 means black is used; any other value is read as a color
                // resource id.
                if (info.getTextColor() != 0) {
                    holder.contentText.setTextColor(ContextCompat.getColor(context, info.getTextColor()));
                } else {
                    holder.contentText.setTextColor(ContextCompat.getColor(context, R.color.BLACK));
                }

                // The badge is visible only when the badge value is exactly 1.
                if (info.getBadge() == 1) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeView.setVisibility(View.INVISIBLE);
                }

                holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.BLACK));
                holder.enableSwitch.setEnabled(true);
            }

            // Holders are recycled, so every control is first reset to its normal-row state. The
            // switch-state and content-type branches below then hide what this row does not use.
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
            holder.titleText.setText(info.getTitle());
            holder.titleText.setPadding(AppUtils.dpToPx(context, 20.0F), AppUtils.dpToPx(context, 10.0F), 0, AppUtils.dpToPx(context, 10.0F));
            holder.contentEdit.setVisibility(View.VISIBLE);
            holder.clearIcon.setVisibility(View.VISIBLE);
            holder.gotoIcon.setVisibility(View.VISIBLE);
            holder.contentText.setVisibility(View.VISIBLE);
            holder.enableSwitch.setVisibility(View.VISIBLE);
            holder.dividerTop.setVisibility(View.GONE);
            holder.dividerBottom.setVisibility(View.VISIBLE);

            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
            rlp.setMargins(AppUtils.dpToPx(context, 20.0F), 0, 0, 0);
            holder.dividerBottom.setLayoutParams(rlp);

            // Taps on the item layout go through onItemClick with this row's info, separately from
            // the root view listener above.
            holder.itemLayout.setOnClickListener(view -> onItemClick(info, view));

            // Switch state 0 means the row has no switch. 1 and 2 show only the switch, unchecked
            // or checked; the value, arrow and editor are hidden.
            switch (info.getSwitchState()) {
                case 0:
                    holder.enableSwitch.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.contentEdit.setVisibility(View.GONE);
                    holder.clearIcon.setVisibility(View.GONE);
                    holder.gotoIcon.setVisibility(View.GONE);
                    holder.contentText.setVisibility(View.GONE);
                    holder.enableSwitch.setVisibility(View.VISIBLE);
                    holder.enableSwitch.setChecked(false);
                    break;
                case 2:
                    holder.contentEdit.setVisibility(View.GONE);
                    holder.clearIcon.setVisibility(View.GONE);
                    holder.gotoIcon.setVisibility(View.GONE);
                    holder.contentText.setVisibility(View.GONE);
                    holder.enableSwitch.setVisibility(View.VISIBLE);
                    holder.enableSwitch.setChecked(true);
                    break;
            }

            if (info.getSwitchState() > 0) {
                // setChecked during binding also fires this listener. The isPressed check lets
                // only a real touch reach toggleSetting, so rebinding a recycled holder never
                // saves a preference.
                holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (buttonView.isPressed()) {
                            toggleSetting(info, isChecked);
                        }
                    }
                });
            } else {
                // Content type 0 shows the value in an inline EditText. Any other type shows it as
                // plain text with a forward arrow.
                if (info.getContentType() == 0) {
                    holder.gotoIcon.setVisibility(View.GONE);
                    holder.contentText.setVisibility(View.GONE);
                    String text = info.getValue();

                    // An empty value hides both the editor and the clear icon.
                    if (!TextUtils.isEmpty(text)) {
                        holder.contentEdit.setVisibility(View.VISIBLE);
                        holder.contentEdit.setText(text);

                        if (info.getTextColor() != 0) {
                            holder.contentEdit.setTextColor(ContextCompat.getColor(context, info.getTextColor()));
                        } else {
                            holder.contentEdit.setTextColor(ContextCompat.getColor(context, R.color.BLACK));
                        }

                        holder.clearIcon.setVisibility(View.GONE);

                        // Ids 21 and 26 show their value read-only; only the right margin is set,
                        // and no listeners are attached.
                        if (info.getId() == 21 || info.getId() == 26) {
                            holder.contentEdit.setEnabled(false);
                            RelativeLayout.LayoutParams editLp = (RelativeLayout.LayoutParams)
                                    holder.contentEdit.getLayoutParams();
                            editLp.setMargins(0, 0,
                                    context.getResources().getDimensionPixelSize(R.dimen.margin_10dp), 0);
                            holder.contentEdit.setLayoutParams(editLp);
                        } else {
                            holder.contentEdit.setEnabled(true);

                            RelativeLayout.LayoutParams edlp = (RelativeLayout.LayoutParams)
                                    holder.contentEdit.getLayoutParams();
                            edlp.setMargins(0, 0,
                                    context.getResources().getDimensionPixelSize(R.dimen.margin_10dp), 0);
                            holder.contentEdit.setLayoutParams(edlp);

                            holder.contentEdit.setOnEditorActionListener((v, actionId, event) -> onEditorDone(holder, info, position, v, actionId, event));

                            // A hardware Enter key arrives through the key listener, and keyboard
                            // actions through the editor-action listener. Both paths hide the
                            // keyboard and, for id 8, validate and save the text.
                            holder.contentEdit.setOnKeyListener((v, keyCode, event) -> onEnterKey(holder, info, position, v, keyCode, event));

                            holder.contentEdit.setOnEditorActionListener((v, actionId, event) -> onUrlEditorAction(holder, info, position, v, actionId, event));

                            // Shows the clear icon and widens the right margin while the field has
                            // text. Example: typing one character gives a 36dp margin, which
                            // leaves room for the icon; deleting it gives 10dp and hides the icon.
                            TextWatcher watcher = new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) holder.contentEdit.getLayoutParams();

                                    if (holder.contentEdit.getText().toString().length() > 0) {
                                        holder.clearIcon.setVisibility(View.VISIBLE);
                                        rlp.setMargins(0, 0,
                                                context.getResources().getDimensionPixelSize(R.dimen.margin_36dp), 0);
                                    } else {
                                        holder.clearIcon.setVisibility(View.GONE);
                                        rlp.setMargins(0, 0,
                                                context.getResources().getDimensionPixelSize(R.dimen.margin_10dp), 0);
                                    }

                                    holder.contentEdit.setLayoutParams(rlp);
                                }
                            };

                            // Removes the watcher a recycled holder got from its last bind before
                            // adding the new one. Otherwise old watchers would pile up on the same
                            // EditText.
                            if (holder.textWatcher != null) {
                                holder.contentEdit.removeTextChangedListener(holder.textWatcher);
                            }
                            holder.textWatcher = watcher;
                            holder.contentEdit.addTextChangedListener(watcher);

                            // Emptying the field fires the watcher, which then hides the clear
                            // icon and resets the margin.
                            holder.clearIcon.setOnClickListener(view -> clearInput(holder, view));
                        }
                    } else {
                        holder.contentEdit.setVisibility(View.GONE);
                        holder.clearIcon.setVisibility(View.GONE);
                    }
                } else {
                    // Non-editable content: the forward arrow is shown, and the value text is
                    // shown only when it is non-empty.
                    holder.gotoIcon.setVisibility(View.VISIBLE);
                    holder.contentEdit.setVisibility(View.GONE);
                    holder.clearIcon.setVisibility(View.GONE);
                    String text = info.getValue();

                    if (!TextUtils.isEmpty(text)) {
                        holder.contentText.setVisibility(View.VISIBLE);

                        if (info.getId() == 5) {
                            holder.contentText.setText(info.getValue());
                        } else {
                            holder.contentText.setText(text);
                        }
                    } else {
                        holder.contentText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public SettingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent's context and attachToRoot false, because RecyclerView adds the
        // view itself.
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View contentView = layoutInflater.inflate(R.layout.layout_setting_child_item, parent, false);

        return new SettingViewHolder(contentView);
    }

    /**
     * Treats Go, Done, Next, Send, Search or an Enter key event as completion and hides the
     * keyboard. For id 8 it stores the text as DefaultUrl without validating it, then reports the
     * row as updated. Returns true to consume the event; other actions return false so default
     * handling goes on.
     */
    private boolean onEditorDone(SettingViewHolder holder, SettingInfo info, int position, TextView view, int actionId, KeyEvent event) {
        if ((actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_DONE) ||
                (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_SEND) ||
                (actionId == EditorInfo.IME_ACTION_SEARCH) ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        ) {
            PremiumBoxApplication.getInstance().getMainActivity().hideSoftKeyboard(holder.contentEdit);

            if (info.getId() == 8) {
                PrefsUtils.setString(context, "PremiumBox", "DefaultUrl", holder.contentEdit.getText().toString());
                actionHandler.onItemUpdated(position);
            }
            return true;
        }
        return false;
    }

    private boolean onEnterKey(SettingViewHolder holder, SettingInfo info, int position, View v, int keyCode, KeyEvent event) {
        // Matches only on the key code, so any Enter key event is consumed here. Other keys return
        // false and reach the EditText normally.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            PremiumBoxApplication.getInstance().getMainActivity().hideSoftKeyboard(holder.contentEdit);

            // Invalid URLs fall back to the default home page.
            if (info.getId() == 8) {
                // Example: "abc" fails isValidUrl, so both the field and the stored DefaultUrl are
                // set to the fixed fallback address. A valid URL is stored as typed.
                if (AppUtils.isValidUrl(holder.contentEdit.getText().toString())) {
                    PrefsUtils.setString(context, "PremiumBox", "DefaultUrl", holder.contentEdit.getText().toString());
                } else {
                    holder.contentEdit.setText("http://www.google.com");
                    PrefsUtils.setString(context, "PremiumBox", "DefaultUrl", "http://www.google.com");
                }
                actionHandler.onItemUpdated(position);
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts the same keyboard actions as onEditorDone but checks the URL before storing it. The
     * listener then gets onItemUpdated with the bound position, so the row can be rebound with the
     * saved value.
     */
    private boolean onUrlEditorAction(SettingViewHolder holder, SettingInfo info, int position, TextView view, int actionId, KeyEvent event) {
        if ((actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_DONE) ||
                (actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_SEND) ||
                (actionId == EditorInfo.IME_ACTION_SEARCH) ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
        ) {
            PremiumBoxApplication.getInstance().getMainActivity().hideSoftKeyboard(holder.contentEdit);

            // Invalid URLs fall back to the default home page.
            if (info.getId() == 8) {
                if (AppUtils.isValidUrl(holder.contentEdit.getText().toString())) {
                    PrefsUtils.setString(context, "PremiumBox", "DefaultUrl", holder.contentEdit.getText().toString());
                } else {
                    holder.contentEdit.setText("http://www.google.com");
                    PrefsUtils.setString(context, "PremiumBox", "DefaultUrl", "http://www.google.com");
                }

                actionHandler.onItemUpdated(position);
            }
            return true;
        }
        return false;
    }

    /**
     * Only empties the text; the watcher reacts to the change.
     */
    private static void clearInput(SettingViewHolder holder, View view) {
        holder.contentEdit.setText("");
    }

    /**
     * Does nothing when the chosen language equals the saved one. Otherwise it saves and applies
     * the locale, then recreates the main activity, if one exists, so its screens reload in the
     * new language.
     */
    private static void applyLanguage(String currentLanguage) {
        if (TextUtils.equals(currentLanguage, ThemeColors.getLanguage(PremiumBoxApplication.getInstance()))) {
            return;
        }

        ThemeColors.saveLanguage(PremiumBoxApplication.getInstance(), currentLanguage);
        ThemeColors.applyLocale(PremiumBoxApplication.getInstance(), currentLanguage);

        if (PremiumBoxApplication.getInstance().getMainActivity() != null) {
            PremiumBoxApplication.getInstance().getMainActivity().recreate();
        }
    }

    private void showLanguageDialog() {
        // The dialog gets applyLanguage as its callback, so a selection runs the compare, save and
        // recreate steps.
        LanguageDialog.show(PremiumBoxApplication.getInstance().getMainActivity(), SettingAdapter::applyLanguage);
    }

    /**
     * Ids 9, 10 and 39 are handled here. For 9, temporary directories are cleared and then
     * recreated so later writes find them, and cookies are removed. Id 10 clears history and id 39
     * opens the language dialog. Every other id goes to handleItemClick, which applies its own
     * enable and header checks.
     */
    private void onItemClick(SettingInfo info, View view) {
        if (info.getId() == 9) {
            StorageHelper.getInstance(context).clearTempDirs();
            StorageHelper.getInstance(context).ensureTempDirs();
            clearCookies(context);
        } else if (info.getId() == 10) {
            clearCache();
        } else if (info.getId() == 39) {
            showLanguageDialog();
        } else {
            handleItemClick(info);
        }
    }

    /**
     * Looks up each row view once when the holder is created, so binding only changes visibility,
     * text and listeners.
     */
    public static class SettingViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        RelativeLayout itemLayout;
        TextView titleText;
        EditText contentEdit;
        RecycleExceptionImageView clearIcon;
        RecycleExceptionImageView gotoIcon;
        TextView contentText;
        SwitchMaterial enableSwitch;
        View dividerTop;
        View dividerBottom;
        View badgeView;
        /**
         * Remembers the watcher added on the last bind so the next bind can remove it first.
         */
        TextWatcher textWatcher;

        public SettingViewHolder(View v) {
            super(v);

            rootView = v;
            itemLayout = (RelativeLayout) v.findViewById(R.id.rlyt_setting_item);
            titleText = (TextView) rootView.findViewById(R.id.tv_setting_title);
            contentEdit = (EditText) rootView.findViewById(R.id.et_setting_content);
            clearIcon = (RecycleExceptionImageView) rootView.findViewById(R.id.iv_clear);
            gotoIcon = (RecycleExceptionImageView) rootView.findViewById(R.id.iv_setting_goto1);
            // The forward icon is set once here, since binding only changes its visibility.
            gotoIcon.setImageResource(R.drawable.forward_small_normal);
            contentText = (TextView) rootView.findViewById(R.id.tv_setting_content);
            enableSwitch = (SwitchMaterial) rootView.findViewById(R.id.btn_switch_enable_disable);
            dividerTop = rootView.findViewById(R.id.v_divider_top);
            dividerBottom = rootView.findViewById(R.id.v_divider_bottom);
            badgeView = rootView.findViewById(R.id.tv_setting_badge);
        }
    }

    /**
     * Replaces the listener used by every click, edit and toggle path that calls it.
     */
    public void setActionHandler(SettingActionListener aActionHandler) {
        actionHandler = aActionHandler;
    }
}
