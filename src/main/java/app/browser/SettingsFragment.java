/*
 * Drives the settings screen. It builds a flat list of SettingInfo rows from preferences, remote
 * config and license state, shows that list through SettingAdapter, and patches or rebuilds it
 * when rows are acted on, broadcasts arrive or server replies come back. registerEvents, run from
 * onViewCreated, registers the broadcast receiver, starts a one-second countdown of the remaining
 * use time when unlicensed, fills the list and connects Play Billing to fetch prices.
 * checkServerStatus runs half a second after each resume, merges a tab-delimited server reply into
 * app config and then rebuilds the list. The share and invitation bonus requests write the new
 * remaining time to the validUseTime preference and broadcast a term-status action, which the
 * receiver turns into a list rebuild.
 */
package app.browser;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.selravik.box.R;
import com.selravik.box.activity.MainActivity;
import com.selravik.box.activity.setting.SettingWebViewActivity;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.SettingInfo;

import app.binding.FragmentSettingBinding;

import app.setting.adapter.SettingAdapter;

import app.dialog.EditTextDialog;

import app.dialog.MessageDialogWith2Buttons;

import app.api.ApiRequest;

import app.listener.ApiCallback;
import app.listener.ButtonListener;
import app.listener.EditDialogListener;
import app.listener.SettingActionListener;

import security.PasscodeHelper;

import app.browser2.AppUtils;
import app.browser2.PrefsUtils;
import app.browser2.StorageHelper;

import com.selravik.box.utils.DateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for three sources. The two-button guide dialog calls back through
 * MessageDialogWith2Buttons.Listener, SettingAdapter rows call back through SettingActionListener,
 * and the BillingClient built in connectBilling reports purchases through
 * PurchasesUpdatedListener.
 */
public class SettingsFragment
        extends BaseFragment
        implements MessageDialogWith2Buttons.Listener, SettingActionListener, PurchasesUpdatedListener {
    FragmentSettingBinding binding;
    /**
     * Drives only countdownTask; onDestroy and the licensed checks remove its callbacks, so at
     * most one countdown tick is pending at a time.
     */
    private final Handler timerHandler = new Handler();
    /**
     * Posts the delayed row refreshes, the half-second check after resume and the five-second
     * retry of checkServerStatus.
     */
    private final Handler handler = new Handler();
    /**
     * The current rows. buildSettingItems replaces this reference with a new list instead of
     * editing it, so code holding positions must look them up again after a rebuild.
     */
    private ArrayList<SettingInfo> settingItems = new ArrayList<>();
    /**
     * Kept so refreshExpirationItem and the countdown can find the expiration row with indexOf and
     * replace it in place; it stays null until an unlicensed build adds it.
     */
    private SettingInfo expirationItem;
    private final Handler deferredHandler = new Handler();
    /**
     * Asks the server for app info through MainActivity; openReviewPage schedules it one minute
     * after opening the store page when the review bonus row is present.
     */
    private final Runnable deferredTask = () -> requestAppInfo();
    /**
     * Kept open across callbacks so a new invitation dialog can dismiss the old one and the cancel
     * and confirm handlers can close it.
     */
    private EditTextDialog invitationDialog;
    private SettingInfo reviewItem;
    private SettingAdapter adapter = null;
    /**
     * Reset at the start of each buildSettingItems and set when the review bonus row is added. It
     * hides the plain write-review row and tells openReviewPage to schedule the deferred app-info
     * request.
     */
    private boolean hasReviewItem = false;
    /**
     * The two passcode rows are kept as fields so refreshPasscodeItems can swap them for rows that
     * match the current passcode setting without a full rebuild.
     */
    private SettingInfo passcodeLockItem;
    private SettingInfo passcodeChangeItem;
    /**
     * Set once an ApiRequest started by checkServerStatus is accepted and cleared in each of its
     * callbacks, so overlapping status checks are skipped.
     */
    private boolean loading = false;
    /**
     * Filled from the guide reply in showGuideDialog and opened by openLinkUrl when the guide
     * dialog's first button is pressed.
     */
    private String linkUrl = "";
    private BillingClient billingClient = null;
    private boolean billingConnected = false;
    /**
     * Passed as the request type to requestTwitterBonus. shareTweetText sets 1 and
     * shareTweetWithImage sets 6, so the bonus claimed on a tweet-success broadcast follows
     * whichever share was started last.
     */
    private int shareMode = 1;

    // Reacts to the app's own broadcasts by rebuilding the list or requesting bonuses
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The receiver switches on the action string, so a broadcast without one can't be
            // handled.
            if (intent == null || intent.getAction() == null)
                return;

            // Actions that are registered but have no case here, the video reward and tweet-failed
            // actions, fall through to default and do nothing.
            switch (intent.getAction()) {
                // Storage location, concurrent downloads, term status and user agent all change
                // values that buildSettingItems reads, so the whole list is rebuilt and the
                // adapter is handed the new list.
                case "com.selravik.box.setting.storage.location":
                case "com.selravik.box.change.simul.downloads":
                case "com.selravik.box.extension.of.term.status":
                case "com.selravik.box.setting.user.agent":
                    try {
                        buildSettingItems();
                        updateList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "com.selravik.box.setting.show.qa.view":
                    try {
                        Intent webViewIntent = new Intent(SettingsFragment.this.context, SettingWebViewActivity.class);
                        // The value 1 for WebViewType chooses which page SettingWebViewActivity
                        // shows for the Q&A action.
                        webViewIntent.putExtra("WebViewType", 1);
                        SettingsFragment.this.startActivity(webViewIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "com.selravik.box.device.regist.success":
                    try {
                        // Registration can change the license state. Unlicensed devices restart
                        // the one-second countdown, with removeCallbacks first so two ticks never
                        // run in parallel, while licensed ones stop it.
                        if (!PremiumBoxApplication.getInstance().isLicensed()) {
                            timerHandler.removeCallbacks(countdownTask);
                            timerHandler.postDelayed(countdownTask, 1000);
                        } else {
                            timerHandler.removeCallbacks(countdownTask);
                        }
                        buildSettingItems();
                        updateList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "com.selravik.box.did.purchase.hide.advertisement":
                case "com.selravik.box.did.purchase.limit.release":
                    // Purchases change the licensed and ad-off flags that several rows depend on,
                    // so every row is refreshed one millisecond later through handler.
                    refreshAllItemsDelayed();
                    break;
                case "com.selravik.box.point.refresh":
                    // A point refresh reruns the server status check, which rebuilds the list when
                    // it succeeds.
                    checkServerStatus();
                    break;
                case "com.selravik.box.line.posted":
                    // The LINE and tweet success broadcasts claim the matching time bonus from the
                    // server.
                    requestLineShareBonus();
                    break;
                case "com.selravik.box.tweet.success":
                    requestTwitterBonus();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The settings tab has no use for the activity's other menu entries, so they are hidden
        // whenever the options menu is created.
        getMainActivity().setOtherMenuVisible(false);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        binding = FragmentSettingBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws when the receiver is not registered, so the call is wrapped in
        // a try block; the countdown is stopped afterwards so it no longer writes to preferences.
        try {
            if (receiver != null)
                getMainActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        timerHandler.removeCallbacks(countdownTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the settings tab as selected before updateToolbar, which returns early unless that
        // tab is selected.
        if (PremiumBoxApplication.getInstance().getMainActivity() != null)
            PremiumBoxApplication.getInstance().getMainActivity().selectTab(MainActivity.TAB_SETTING);

        updateToolbar();

        // The passcode may have been changed on another screen, so the two passcode rows are
        // rebuilt from PasscodeHelper on every resume.
        refreshPasscodeItems();

        // The server check is posted half a second later instead of running inside onResume.
        handler.postDelayed(
                () -> checkServerStatus(),
                500);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        registerEvents();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
    }

    @Override
    public void bindToolbar() {
        super.bindToolbar();
    }

    @Override
    public void onBackKey(int keyCode, KeyEvent event) {
        super.onBackKey(keyCode, event);
    }

    public void updateToolbar() {
        // host is cast to MainActivity without a check, so this fragment has to be hosted by
        // MainActivity; the toolbar is only changed while the settings tab is selected.
        if (((MainActivity) host).getSelectedTab() != MainActivity.TAB_SETTING)
            return;

        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationIcon(null);
        titleView.setText(PremiumBoxApplication.getInstance().getString(R.string.label_setting));

        getMainActivity().setOtherMenuVisible(false);
    }

    private void shareTweetText() {
        // Mode 1 marks this as the text-only tweet, so a later tweet-success broadcast claims the
        // bonus with request type 1.
        shareMode = 1;
        String message = PremiumBoxApplication.getInstance().getString((R.string.message_app_tweet));
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Limiting the intent to the Twitter app's package means the chooser offers only that
            // app, and startTweetActivity in MainActivity launches it.
            intent.setPackage("com.twitter.android");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(intent, "Share Image");
            PremiumBoxApplication.getInstance().getMainActivity().startTweetActivity(chooserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void shareTweet() {
        // Passing null leaves out EXTRA_STREAM, so only the configured text is shared.
        shareTweetWithImage(null);
    }

    private void shareTweetWithImage(Uri imgUri) {
        // Mode 6 marks the app-promotion tweet whose text comes from the twit_app_descr config
        // value.
        shareMode = 6;
        String message = PremiumBoxApplication.getInstance().getConfigString("twit_app_descr", "");
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage("com.twitter.android");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            if (null != imgUri)
                intent.putExtra(Intent.EXTRA_STREAM, imgUri);
            intent.setType("image/*");
            Intent chooserIntent = Intent.createChooser(intent, "Share Image");
            PremiumBoxApplication.getInstance().getMainActivity().startTweetActivity(chooserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks Play Billing for details of both in-app products. The async reply goes to
     * handleProductDetails, which stores their localized prices for the store rows.
     */
    private void queryProducts() {
        try {
            List<QueryProductDetailsParams.Product> productList =
                    new ArrayList<>();
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("premiumbox_limit_key")
                            .setProductType("inapp")
                            .build()
            );
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("premiumbox_ad_hide")
                            .setProductType("inapp")
                            .build()
            );
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            // The lambda forwards the billing result and product list unchanged; setup and query
            // errors are only printed.
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    (billingResult, list) -> handleProductDetails(billingResult, list));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshItem(int position) {
        // Only redraws the row at this position; the adapter must already hold the list that the
        // position refers to.
        adapter.notifyItemChanged(position);
    }

    /**
     * Builds the client with this fragment as the purchase listener and pending purchases enabled.
     * The product query waits until the service connection reports OK.
     */
    private void connectBilling() {
        billingClient = BillingClient
                .newBuilder(PremiumBoxApplication.getInstance())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // A newly built client is not yet connected, so the product query is deferred to
        // connectBillingThen's success callback.
        if (!billingClient.isReady())
            connectBillingThen(() -> retryQueryProducts());
    }

    private void resetMainState() {
        // Called at the start of every list build, so MainActivity's badge counts are refreshed
        // each time the settings rows are rebuilt.
        PremiumBoxApplication.getInstance().getMainActivity().updateBadgeCounts();
    }

    private void showGuideDialog() {
        // The guide is requested only while the stored guide version is lower than the config's
        // guide_app_ver; with both at the default 0 nothing is requested.
        if (PrefsUtils.getInt2(context, "PremiumBox", "guide_app_version", 0)
                >= PremiumBoxApplication.getInstance().getConfigInt("guide_app_ver", 0))
            return;

        // guide_app_show is set before the request and cleared only once a well-formed guide
        // arrives, so a failed or short reply leaves it true.
        PrefsUtils.setBoolean(context, "PremiumBox", "guide_app_show", true);
        new ApiRequest(context, new ApiCallback() {
            @Override
            public void onSuccess(String code, String message) {
                // The reply uses triple tabs between top-level fields, and the guide record is the
                // third one; it splits again on double tabs.
                String[] alert_message = message.split("\t\t\t");
                if (alert_message.length < 3)
                    return;

                String guideData = alert_message[2];
                if (TextUtils.isEmpty(guideData))
                    return;

                // title, message, link, two button labels and the guide version
                String[] guideFields = guideData.split("\t\t", -1);
                // Seven fields are required: index 1 is the title, 2 the body, 3 the link, 4 and 5
                // the button labels and 6 the version. Index 0 is not read.
                if (guideFields.length < 7)
                    return;

                PrefsUtils.setBoolean(context, "PremiumBox", "guide_app_show", false);
                String title = guideFields[1];
                String body = guideFields[2];
                // The link is stored in a field because it is only used later, when
                // onFirstButtonClick calls openLinkUrl.
                linkUrl = guideFields[3];
                String version = guideFields[6];
                // A second check against the version carried in the reply itself. For example, a
                // stored version of 3 and a reply version of 3 shows nothing, while 4 shows the
                // dialog once.
                if (PrefsUtils.getInt2(context, "PremiumBox", "guide_app_version", 0) >= Integer.parseInt(version))
                    return;

                String firstButton = guideFields[4];
                String secondButton = guideFields[5];
                // The version is saved before the dialog is shown, so the same guide is not
                // offered again even if the dialog is dismissed. A version field that is not a
                // number throws NumberFormatException here.
                PrefsUtils.setInt(context, "PremiumBox", "guide_app_version", Integer.parseInt(version));
                // The link code -1 comes back in onFirstButtonClick and onSecondButtonClick, and
                // neither of them reads it.
                getMainActivity().showChoiceDialog(title, body, firstButton, secondButton, SettingsFragment.this, -1);
            }

            @Override
            public void onError(String error, int type) {
            }

            @Override
            public void onFailure(String error) {
            }
        }).requestGuideInfo();
    }

    /**
     * Despite its name, the argument is the remaining number of seconds that countdownTask counts
     * down. The format strings come from resources, so their layout varies by locale.
     */
    private String formatValidityPeriod(int elapsedSeconds) {
        // Zero gets its own text built from the seconds label, without going through any format
        // string.
        String zeroRemainingSeconds = "0" + PremiumBoxApplication.getInstance().getString(R.string.label_sec);
        if (elapsedSeconds == 0)
            return zeroRemainingSeconds;

        // Example: 3725 gives hours 1, minutes 2 and seconds 5, so the hour format is used with
        // all three values. 125 gives 0, 2 and 5 and uses the minute format, and 45 uses only the
        // seconds format.
        int hours = elapsedSeconds / 3600;
        int minutes = (elapsedSeconds / 60) % 60;
        int seconds = elapsedSeconds % 60;

        if (hours > 0)
            return String.format(PremiumBoxApplication.getInstance().getString(R.string.label_validity_period_hour), hours, minutes, seconds);
        if (minutes > 0)
            return String.format(PremiumBoxApplication.getInstance().getString(R.string.label_validity_period_min), minutes, seconds);
        return String.format(PremiumBoxApplication.getInstance().getString(R.string.label_validity_period_sec), seconds);
    }

    private void openMarket() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Opens this app's own store listing through ACTION_VIEW. If no activity can handle
            // the URI, the exception is printed and nothing happens.
            String storeUri = "market://details?id=com.selravik.box";
            intent.setData(Uri.parse(storeUri));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerEvents() {
        bindToolbar();

        // Every action is an app-internal string. Term status and the bonus actions are sent by
        // this fragment itself through sendHostBroadcast with the package set.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.selravik.box.device.regist.success");
        filter.addAction("com.selravik.box.video.reward.changed");
        filter.addAction("com.selravik.box.extension.of.term.status");
        filter.addAction("com.selravik.box.setting.storage.location");
        filter.addAction("com.selravik.box.setting.user.agent");
        filter.addAction("com.selravik.box.did.purchase.limit.release");
        filter.addAction("com.selravik.box.did.purchase.hide.advertisement");
        filter.addAction("com.selravik.box.change.simul.downloads");
        filter.addAction("com.selravik.box.setting.show.qa.view");
        filter.addAction("com.selravik.box.point.refresh");
        filter.addAction("com.selravik.box.tweet.success");
        filter.addAction("com.selravik.box.tweet.failed");
        filter.addAction("com.selravik.box.line.posted");

        // From API level 33 the receiver is registered as not exported. Older levels instead
        // require senders to hold the named permission.
        if (Build.VERSION.SDK_INT >= 33)
            getMainActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getMainActivity().registerReceiver(receiver, filter, "com.selravik.box.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

        // The countdown starts one second after registration and only when unlicensed;
        // removeCallbacks first stops a second copy from being scheduled.
        if (!PremiumBoxApplication.getInstance().isLicensed()) {
            timerHandler.removeCallbacks(countdownTask);
            timerHandler.postDelayed(countdownTask, 1000);
        }

        // The adapter has to exist before updateList hands it the rows, and the rows have to exist
        // before billing replies trigger refreshList.
        setupRecyclerView();
        buildSettingItems();
        updateList();
        connectBilling();
    }

    private void setupRecyclerView() {
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        binding.recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new SettingAdapter(context);
        binding.recyclerView.setAdapter(adapter);
        // The adapter reports row actions back to this fragment through the SettingActionListener
        // methods.
        adapter.setActionHandler(this);
    }

    /**
     * Returns true when the promoted app link has a query part whose preference flag is not yet
     * set. Cache mode or an empty app_url returns false.
     */
    private boolean isAppUrlUnvisited() {
        if (PremiumBoxApplication.getInstance().isCacheFlag())
            return false;

        String appUrl = PremiumBoxApplication.getInstance().getConfigString("app_url", "");
        if (TextUtils.isEmpty(appUrl))
            return false;

        String linkDest = "";

        // Only a query that is present and not the last character is taken. For example, a link
        // ending in ?ref=x uses ref=x as the preference key, and the text after the last question
        // mark is used when there are several.
        if (appUrl.contains("?") && appUrl.lastIndexOf("?") < appUrl.length() - 1) {
            linkDest = appUrl.substring(appUrl.lastIndexOf("?") + 1);
        }

        return !PrefsUtils.getBoolean2(context, "PremiumBox", linkDest, false);
    }

    private void requestAppInfo() {
        // Request type 2 with an empty parameter, with MainActivity as the callback; this is the
        // task that the review flow defers by one minute.
        new ApiRequest(context, getMainActivity())
                .request(2, "");
    }

    /**
     * Rebuilds the rows and then redraws just one position. A list of one row or fewer falls back
     * to a full notify.
     */
    private void refreshItemNow(int position) {
        buildSettingItems();

        if (settingItems.size() <= 1)
            adapter.notifyDataSetChanged();
        else
            refreshItem(position);
    }

    /**
     * Rebuilds the rows and then notifies each position one by one, which redraws rows in place
     * instead of resetting the whole view.
     */
    private void refreshAllItems() {
        buildSettingItems();

        if (settingItems.size() <= 1) {
            adapter.notifyDataSetChanged();
            return;
        }

        for (int pos = 0; pos < settingItems.size(); pos++)
            refreshItem(pos);
    }

    /**
     * Used after prices arrive from billing: it rebuilds and resets the whole view, so the new
     * price text shows in the store rows.
     */
    private void refreshList() {
        buildSettingItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores each product's formatted one-time price in preferences under a key per product id.
     * buildSettingItems reads these keys and falls back to fixed text until they are set.
     */
    private void handleProductDetails(BillingResult billingResult, List list) {
        // Any failed response, or a null or empty list, leaves the stored prices as they were.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null || list.size() <= 0)
            return;

        for (int index = 0; index < list.size(); index++) {
            String price = ((ProductDetails) list.get(index))
                    .getOneTimePurchaseOfferDetails()
                    .getFormattedPrice();
            // Products with other ids are ignored; the price is read before the id is checked, so
            // every entry needs one-time offer details.
            if (TextUtils.equals(((ProductDetails) list.get(index)).getProductId(), "premiumbox_ad_hide"))
                PrefsUtils.setString(PremiumBoxApplication.getInstance(), "PremiumBox", "formated_adOffPrice", price);
            else if (TextUtils.equals(((ProductDetails) list.get(index)).getProductId(), "premiumbox_limit_key")) {
                PrefsUtils.setString(PremiumBoxApplication.getInstance(), "PremiumBox", "formated_productPrice", price);
            }
        }
        // The adapter may only be touched on the UI thread, so the refresh is handed to
        // runOnUiThread.
        getMainActivity().runOnUiThread(() -> refreshList());
    }

    private void retryQueryProducts() {
        queryProducts();
    }

    @Override
    public void onDialogCanceled(int linkCode) {

    }

    @Override
    public void onRequestReview() {
        // hasReviewItem reflects the last build. When the review bonus row is shown, opening the
        // store also schedules the deferred app-info request.
        openReviewPage(hasReviewItem);
    }

    @Override
    public void onInvitationRequested() {
        showInvitationDialog();
    }

    @Override
    public void onItemUpdated(int position) {
        // The refresh is posted instead of run directly, so the list is not rebuilt inside the
        // adapter's own callback.
        refreshItemDelayed(position);
    }

    @Override
    public void onFirstButtonClick(int linkCode) {
        getMainActivity().dismissChoiceDialog();
        // The guide dialog's first button opens the link taken from the guide reply; with an empty
        // link nothing opens.
        openLinkUrl();
    }

    private void refreshItemDelayed(int position) {
        // A one-millisecond delay puts the work on a later turn of handler's message loop, after
        // the current event has finished.
        handler.postDelayed(
                () -> refreshItemNow(position),
                1);
    }

    private void refreshAllItemsDelayed() {
        handler.postDelayed(
                () -> refreshAllItems(),
                1);
    }

    /**
     * Replaces both passcode rows with new ones built from the current passcode setting and
     * redraws only those two positions.
     */
    private void refreshPasscodeItems() {
        int lockPos = settingItems.indexOf(passcodeLockItem);
        int changePos = settingItems.indexOf(passcodeChangeItem);
        // Both rows must be in the current list; if either is missing, for example before the
        // first build, nothing changes.
        if (lockPos < 0 || changePos < 0)
            return;

        // The lock row's last argument is 2 when the passcode is on and 1 when off, while the
        // change row gets the enabled flag, 1 or 0, as its third argument.
        int enabled = PasscodeHelper.getInstance().getConfig().isEnabled() ? 1 : 0;
        passcodeLockItem = new SettingInfo(2, PremiumBoxApplication.getInstance().getString(R.string.label_setting_passcode_lock), 1, "", 0, enabled != 0 ? 2 : 1);
        passcodeChangeItem = new SettingInfo(3, PremiumBoxApplication.getInstance().getString(R.string.label_setting_passcode_change), enabled, "", 1, 0);
        settingItems.set(lockPos, passcodeLockItem);
        settingItems.set(changePos, passcodeChangeItem);
        refreshItem(lockPos);
        refreshItem(changePos);
    }

    private void updateList() {
        // Hands the adapter the current list reference; it is needed after every buildSettingItems
        // that replaces the list, before positions are refreshed.
        adapter.setSettings(settingItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called by countdownTask every second. It rebuilds only the expiration row with the newest
     * remaining time and keeps it red.
     */
    private void refreshExpirationItem() {
        if (expirationItem == null)
            return;

        // The stored value is remaining seconds, so the row shows the value countdownTask just
        // wrote.
        int elapsedSeconds = PrefsUtils.getInt2(context, "PremiumBox", "validUseTime", 0);
        String value = formatValidityPeriod(elapsedSeconds);

        // The row is looked up by the kept reference; if a rebuild has dropped it, for example
        // after licensing, the update is skipped.
        int pos = settingItems.indexOf(expirationItem);
        if (pos < 0)
            return;

        expirationItem = new SettingInfo(21, PremiumBoxApplication.getInstance().getString(R.string.label_expiration_date), 1, value, 0, 0);
        expirationItem.setDetailColor(R.color.COLOR_RED);
        settingItems.set(pos, expirationItem);
        refreshItem(pos);
    }

    /**
     * The row is removed when the review bonus is switched off in config or bookmarks mode is on;
     * otherwise it is rebuilt with the current bonus duration.
     */
    private void refreshReviewItem() {
        int pos = settingItems.indexOf(reviewItem);
        if (pos < 0)
            return;

        // The same condition as in buildSettingItems, so the patched list matches what a full
        // rebuild would produce.
        if (PremiumBoxApplication.getInstance().getConfigInt("review_bonus_on_off", 0) != 1
                || PremiumBoxApplication.getInstance().isShowBookmarks())
            settingItems.remove(pos);
        else {
            // The bonus duration defaults to one day, 86400 seconds, when review_bonus_time is
            // missing.
            String suffixText = AppUtils.formatDuration(PremiumBoxApplication.getInstance().getConfigInt("review_bonus_time", 60 * 60 * 24), true);
            reviewItem = new SettingInfo(24, PremiumBoxApplication.getInstance().getString(R.string.label_setting_review_5_stars), PremiumBoxApplication.getInstance().debugEnabled ? 0 : 1, suffixText, 1, 0);
            reviewItem.setDetailColor(R.color.cell_detail_tint_color);
            reviewItem.setCellType(1);
            settingItems.set(pos, reviewItem);
        }
        // The position is notified as changed in both branches, including after a removal.
        refreshItem(pos);
    }

    /**
     * Claims the LINE share bonus with request type 7 and shows a loading dialog that every
     * callback hides.
     */
    private void requestLineShareBonus() {
        getMainActivity().showPurchaseLoading();

        new ApiRequest(context, new ApiCallback() {
            @Override
            public void onSuccess(String code, String message) {
                getMainActivity().hideLoadingDialog();

                // The reply uses triple tabs between fields: index 2 must be 0 to count as success
                // and index 4 holds the new remaining seconds.
                String[] alert_message = message.split("\t\t\t");
                if (alert_message.length < 5)
                    return;
                // A non-numeric status or time field throws NumberFormatException inside the
                // callback.
                if (Integer.parseInt(alert_message[2]) != 0)
                    return;

                PrefsUtils.setInt(context, "PremiumBox", "validUseTime", Integer.parseInt(alert_message[4]));

                // Turning the LINE flag off before the broadcast means the rebuild started by the
                // receiver drops the LINE bonus row.
                PremiumBoxApplication.getInstance().putConfigInt("line_share_on_off", 0);

                // The toast shows the configured line_share_time, three days by default, not the
                // value returned by the server.
                String alert = String.format(PremiumBoxApplication.getInstance().getString(R.string.message_extend_success),
                        AppUtils.formatDuration(PremiumBoxApplication.getInstance().getConfigInt("line_share_time", 60 * 60 * 24 * 3), false));
                AppUtils.showToast(PremiumBoxApplication.getInstance(), alert, Toast.LENGTH_SHORT);

                // The package is set so the broadcast stays inside the app, and this fragment's
                // own receiver handles term status by rebuilding the list.
                Intent request = new Intent("com.selravik.box.extension.of.term.status");
                request.setPackage("com.selravik.box");
                sendHostBroadcast(request);
            }

            @Override
            public void onError(String code, int httpCode) {
                getMainActivity().hideLoadingDialog();
            }

            @Override
            public void onFailure(String error) {
                getMainActivity().hideLoadingDialog();
            }
        }).request(7, "");
    }

    /**
     * Ticks once per second while unlicensed: it subtracts one from the validUseTime preference
     * and redraws the expiration row. It keeps polling even at zero, so a later bonus that raises
     * the value starts the countdown again.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Licensing stops the countdown for good until a registration broadcast or
            // registerEvents starts it again.
            if (PremiumBoxApplication.getInstance().isLicensed()) {
                timerHandler.removeCallbacks(countdownTask);
                return;
            }

            int elapsedSeconds = PrefsUtils.getInt2(context, "PremiumBox", "validUseTime", 0);
            // At zero or below nothing is written and the task only reschedules itself one second
            // later.
            if (elapsedSeconds <= 0) {
                timerHandler.removeCallbacks(countdownTask);
                timerHandler.postDelayed(this, 1000);
                return;
            }

            // For example, 61 becomes 60, and the next redraw switches from the minute format to
            // the seconds format once the value reaches 59.
            elapsedSeconds--;
            PrefsUtils.setInt(context, "PremiumBox", "validUseTime", Math.max(elapsedSeconds, 0));
            refreshExpirationItem();
            // Clearing pending copies before posting again keeps exactly one tick queued.
            timerHandler.removeCallbacks(countdownTask);
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Fetches license, remaining time and extra config from the server, applies them and rebuilds
     * the list. Calls made while a sync is running retry every five seconds instead.
     */
    private void checkServerStatus() {
        if (PremiumBoxApplication.getInstance().syncEnabled) {
            handler.postDelayed(
                    () -> checkServerStatus(),
                    5000);
            return;
        }
        // Only one request may be in flight; a call that arrives while loading is dropped instead
        // of queued.
        if (loading)
            return;
        // A licensed, ad-free install has nothing to refresh here, so no request is made.
        if (PremiumBoxApplication.getInstance().isLicensed() && PremiumBoxApplication.getInstance().isAdOff())
            return;

        ApiRequest apiRequest = new ApiRequest(context, new ApiCallback() {
            @Override
            public void onSuccess(String code, String message) {
                // The reply uses triple tabs between fields: index 2 is the license flag, index 3
                // the remaining seconds and index 4 a JSON object of config values.
                String[] alert_message = message.split("\t\t\t");
                loading = false;
                if (alert_message.length < 5) {
                    return;
                }

                // Only "1" grants the license; any other value leaves the current state unchanged
                // instead of revoking it.
                if (alert_message[2].equals("1")) {
                    PremiumBoxApplication.getInstance().setLicensed(true);
                }

                try {
                    // A non-numeric time throws NumberFormatException, which the JSONException
                    // catch does not handle.
                    PrefsUtils.setInt(context, "PremiumBox", "validUseTime",
                            Integer.parseInt(alert_message[3])
                    );
                    JSONObject jsonObject = new JSONObject(alert_message[4]);
                    Iterator<String> keys = jsonObject.keys();

                    Map<String, Object> configMap = PremiumBoxApplication.getInstance().getExtraConfig();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = jsonObject.get(key);
                        // The difference is taken against the stored count before this key is put
                        // into the map below. For example, a new count of 5 against a stored 3
                        // with twit_rcd_own_bonus 3600 gives 2 × 3600 = 7200 seconds in the toast.
                        if (key.equals("twit_rcd_cnt")) {
                            int diff = Integer.parseInt(value.toString())
                                    - PremiumBoxApplication.getInstance().getConfigInt("twit_rcd_cnt", 0);

                            // No toast is shown when the count is unchanged or lower.
                            if (diff >= 1) {
                                diff *= Integer.parseInt(jsonObject.get("twit_rcd_own_bonus").toString());
                                String str_res = String.format(PremiumBoxApplication.getInstance().getString(R.string.message_extend_success),
                                        AppUtils.formatDuration(diff, false));
                                if (!TextUtils.isEmpty(str_res))
                                    AppUtils.showToast(PremiumBoxApplication.getInstance(), str_res, Toast.LENGTH_SHORT);
                            }
                        }
                        // Every key in the reply, twit_rcd_cnt included, is copied into the app's
                        // extra config map, overwriting earlier values.
                        configMap.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The content types, scripts, extract sites and user agents are reloaded once the
                // new config has been merged.
                PremiumBoxApplication.getInstance().loadContentTypes();
                PremiumBoxApplication.getInstance().loadScripts();
                PremiumBoxApplication.getInstance().loadExtractSites();
                PremiumBoxApplication.getInstance().loadUserAgents();

                // The premiumActive flag on the application makes the update dialog appear only
                // once per run of the process; otherwise the guide check runs.
                if (PremiumBoxApplication.getInstance().getConfigInt("need_update", 0) == 1
                        && !PremiumBoxApplication.getInstance().premiumActive) {
                    showUpdateDialog();
                    PremiumBoxApplication.getInstance().premiumActive = true;
                } else {
                    showGuideDialog();
                }

                // hidead_flg 1 turns ads off and 0 turns them on; when the key is missing the
                // default 2 leaves the setting unchanged.
                if (PremiumBoxApplication.getInstance().getConfigInt("hidead_flg", 2) == 1)
                    PremiumBoxApplication.getInstance().setAdOff(true);
                else if (PremiumBoxApplication.getInstance().getConfigInt("hidead_flg", 2) == 0)
                    PremiumBoxApplication.getInstance().setAdOff(false);

                // Rebuilding and rebinding shows the new license, times and flags in every row.
                buildSettingItems();
                updateList();
            }

            @Override
            public void onError(String error, int type) {
                loading = false;
            }

            @Override
            public void onFailure(String error) {
                loading = false;
            }
        });

        // loading is set only when startOnce accepts the request.
        if (apiRequest.startOnce())
            loading = true;
    }

    private void requestTwitterBonus() {
        getMainActivity().showPurchaseLoading();

        // Claims the tweet bonus using the request type chosen by the last share (1 or 6). On
        // success it records the tweet, turns off both tweet bonus flags and broadcasts term
        // status so the rows disappear.
        new ApiRequest(context, new ApiCallback() {
            @Override
            public void onSuccess(String code, String message) {
                getMainActivity().hideLoadingDialog();

                String[] alert_message = message.split("\t\t\t");
                if (alert_message.length < 5)
                    return;
                if (Integer.parseInt(alert_message[2]) != 0)
                    return;

                // Index 2 must be 0, and index 4 becomes the new remaining time, the same layout
                // as the LINE and invitation replies.
                PrefsUtils.setInt(context, "PremiumBox", "validUseTime", Integer.parseInt(alert_message[4]));
                PrefsUtils.setBoolean(context, "PremiumBox", "twitter", true);

                PremiumBoxApplication.getInstance().putConfigInt("twit_bonus_on_off", 0);
                PremiumBoxApplication.getInstance().putConfigInt("twit_app_on_off", 0);

                String str_res = String.format(PremiumBoxApplication.getInstance().getString(R.string.message_extend_success),
                        AppUtils.formatDuration(PremiumBoxApplication.getInstance().getConfigInt("twit_bonus_time", 60 * 60 * 24), false));
                AppUtils.showToast(PremiumBoxApplication.getInstance(), str_res, Toast.LENGTH_SHORT);

                Intent request = new Intent("com.selravik.box.extension.of.term.status");
                request.setPackage("com.selravik.box");
                sendHostBroadcast(request);
            }

            @Override
            public void onError(String error, int type) {
                getMainActivity().hideLoadingDialog();
            }

            @Override
            public void onFailure(String error) {
                getMainActivity().hideLoadingDialog();
            }
        }).request(shareMode, "");
    }

    private void openReviewPage(boolean openReviewPage) {
        openMarket();
        // Only the review bonus path schedules the app-info request, one minute after the store
        // opens; the plain review row only opens the store.
        if (openReviewPage)
            deferredHandler.postDelayed(deferredTask, 60000);
    }

    @Override
    public void onShareTweet() {
        shareTweet();
    }

    @Override
    public void onReviewRefresh() {
        refreshReviewItem();
    }

    @Override
    public void onShareTweetText() {
        shareTweetText();
    }

    @Override
    public void onShareLine() {
        // The configured share text is appended to the share URL as-is, and newlines are removed
        // so Uri.parse receives a single line.
        String message = PremiumBoxApplication.getInstance().getConfigString("line_share_descr", "");
        try {
            String url = "https://line.me/R/share?text=" + message;
            url = url.replaceAll("\n", "");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            PremiumBoxApplication.getInstance().getMainActivity().startLineActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            Toast.makeText(PremiumBoxApplication.getInstance(), PremiumBoxApplication.getInstance().getString(R.string.share_not_install_line), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh list in display order: optional promotion and bonus sections, then store,
     * common, download, browser, animation and other sections. Its result is assigned to
     * settingItems only at the end. Rows with negative ids are added with empty details between
     * the groups.
     */
    private void buildSettingItems() {
        resetMainState();

        ArrayList<SettingInfo> items = new ArrayList<>();

        // The flag is reset here because the review bonus row is only added again when its
        // conditions still hold in this build.
        hasReviewItem = false;

        JSONArray defaultArr = new JSONArray();
        JSONArray redirectArr = PremiumBoxApplication.getInstance().getConfigArray("webpage_access_string", defaultArr);
        int currentTweetCount = PremiumBoxApplication.getInstance().getConfigInt("twit_rcd_cnt", 0);
        int totalTweetCount = PremiumBoxApplication.getInstance().getConfigInt("twit_rcd_max", 0);
        // The top section appears when the app is unlicensed or when config lists extra web pages,
        // so a licensed install can still show the web page rows.
        if (!PremiumBoxApplication.getInstance().isLicensed()
                || (redirectArr != null && redirectArr.length() > 0)) {

            items.add(new SettingInfo(-7, "", 0, "", 0, 0));

            // The expiration row is only added for unlicensed installs, so refreshExpirationItem
            // finds nothing to update once licensed.
            if (!PremiumBoxApplication.getInstance().isLicensed()) {
                // 有効期限
                int validity = PrefsUtils.getInt2(context, "PremiumBox", "validUseTime", 0);
                String value = formatValidityPeriod(validity);
                expirationItem = new SettingInfo(21, PremiumBoxApplication.getInstance().getString(R.string.label_expiration_date), 1, value, 0, 0);
                expirationItem.setDetailColor(R.color.COLOR_RED);
                items.add(expirationItem);
            }

            try {
                // Each web page entry needs title and url objects keyed by language; the device
                // language is tried first, then "en".
                if (null != redirectArr && redirectArr.length() > 0) {
                    for (int i = 0; i < redirectArr.length(); i++) {
                        JSONObject jsonObject = redirectArr.getJSONObject(i);
                        // Entries missing either key are skipped. A missing "en" fallback or a bad
                        // entry throws, which ends the loop and drops the remaining entries.
                        if (!(jsonObject.has("title") && jsonObject.has("url")))
                            continue;

                        JSONObject titleObj = jsonObject.getJSONObject("title");
                        String language = DateUtils.getCurrentLanguageDevice();
                        String title;

                        if (titleObj.has(language)) {
                            title = titleObj.getString(language);
                        } else {
                            title = titleObj.getString("en");
                        }

                        JSONObject urlObj = jsonObject.getJSONObject("url");
                        String url;
                        if (urlObj.has(language)) {
                            url = urlObj.getString(language);
                        } else {
                            url = urlObj.getString("en");
                        }

                        // The URL is stored on the row so the adapter's action for id 36 can open
                        // it.
                        SettingInfo webPageCell = new SettingInfo(36, title, 1, "", 1, 0);
                        webPageCell.setUrl(url);
                        webPageCell.setCellType(1);
                        items.add(webPageCell);
                    }
                }
            } catch (Exception ignored) {
            }

            if (!PremiumBoxApplication.getInstance().isLicensed()) {
                String twit_id = PremiumBoxApplication.getInstance().getConfigString("twit_id", "");

                // The invitation ID and tweet progress rows appear only when a twit_id is
                // configured, and both show counts from config.
                if (!TextUtils.isEmpty(twit_id)) {
                    String recommendMsg = String.format(PremiumBoxApplication.getInstance().getString(R.string.label_tweet_description), totalTweetCount);
                    items.add(new SettingInfo(-9, recommendMsg, 0, "", 0, 0));
                    SettingInfo recInvitationData = new SettingInfo(27, PremiumBoxApplication.getInstance().getString(R.string.label_tweet_id), 1, twit_id, 1, 0);
                    recInvitationData.setDetailColor(R.color.cell_detail_tint_color);
                    items.add(recInvitationData);

                    String twitterMsg = String.format(PremiumBoxApplication.getInstance().getString(R.string.label_tweet_count), currentTweetCount, totalTweetCount);
                    SettingInfo recordCount = new SettingInfo(26, PremiumBoxApplication.getInstance().getString(R.string.label_tweet_achievement), 1, twitterMsg, 0, 0);
                    recordCount.setDetailColor(R.color.COLOR_RED);
                    items.add(recordCount);
                }

                // 有効期限延長
                int twit_bonus_on_off = PremiumBoxApplication.getInstance().getConfigInt("twit_bonus_on_off", 0);
                int video_ad_play_bonus_on_off = PremiumBoxApplication.getInstance().getConfigInt("video_ad_play_bonus_on_off", 0);
                int review_bonus_on_off = PremiumBoxApplication.getInstance().getConfigInt("review_bonus_on_off", 0);
                int twit_rcd_on = PremiumBoxApplication.getInstance().getConfigInt("twit_rcd_on", 0);
                int twit_app_on_off = PremiumBoxApplication.getInstance().getConfigInt("twit_app_on_off", 0);
                int line_share_on_off = PremiumBoxApplication.getInstance().getConfigInt("line_share_on_off", 0);
                boolean app_url_flag = isAppUrlUnvisited();

                // The bonus header is added when any bonus flag is on. The other-app flag is not
                // part of this test, so its row only shows when another bonus is also on.
                if (twit_rcd_on == 1
                        || twit_bonus_on_off == 1
                        || video_ad_play_bonus_on_off == 1
                        || (review_bonus_on_off == 1 && !PremiumBoxApplication.getInstance().isShowBookmarks())
                        || twit_app_on_off == 1
                        || line_share_on_off == 1) {
                    items.add(new SettingInfo(-8, PremiumBoxApplication.getInstance().getString(R.string.label_expiration_extend), 0, "", 0, 0));

                    // tweet
                    if (twit_bonus_on_off == 1) {
                        String suffixText = AppUtils.formatDuration(PremiumBoxApplication.getInstance().getConfigInt("twit_bonus_time", 60 * 60 * 24), true);
                        SettingInfo tweetCell = new SettingInfo(22, PremiumBoxApplication.getInstance().getString(R.string.label_setting_post_on_twitter), 1, suffixText, 1, 0);
                        tweetCell.setDetailColor(R.color.cell_detail_tint_color);
                        tweetCell.setCellType(1);
                        items.add(tweetCell);
                    }

                    // google play
                    if (review_bonus_on_off == 1 && !PremiumBoxApplication.getInstance().isShowBookmarks()) {
                        String suffixText = AppUtils.formatDuration(PremiumBoxApplication.getInstance().getConfigInt("review_bonus_time", 60 * 60 * 24), true);
                        reviewItem = new SettingInfo(24, PremiumBoxApplication.getInstance().getString(R.string.label_setting_review_5_stars), PremiumBoxApplication.getInstance().debugEnabled ? 0 : 1, suffixText, 1, 0);
                        reviewItem.setDetailColor(R.color.cell_detail_tint_color);
                        reviewItem.setCellType(1);
                        items.add(reviewItem);
                        // Marking the review bonus row also leaves out the plain write-review row
                        // further down.
                        hasReviewItem = true;
                    }

                    // tweet recommend
                    if (twit_rcd_on == 1) {
                        String suffixText = AppUtils.formatDuration(PremiumBoxApplication.getInstance().getConfigInt("twit_rcd_bonus_time", 60 * 60 * 24), true);
                        SettingInfo tweetRecommendCell = new SettingInfo(28, PremiumBoxApplication.getInstance().getString(R.string.label_input_invitation_id), 1, suffixText, 1, 0);
                        tweetRecommendCell.setDetailColor(R.color.cell_detail_tint_color);
                        tweetRecommendCell.setCellType(1);
                        items.add(tweetRecommendCell);
                    }

                    // 他のアプリ
                    if (app_url_flag) {
                        String suffixText = AppUtils.formatDuration(PremiumBoxApplication.getInstance().getConfigInt("app_bonus_time", 60 * 60 * 24 * 10), true);
                        SettingInfo other_app_cell = new SettingInfo(30, PremiumBoxApplication.getInstance().getString(R.string.label_setting_recommend_app), 1, suffixText, 1, 0);
                        other_app_cell.setDetailColor(R.color.cell_detail_tint_color);
                        other_app_cell.setCellType(1);
                        items.add(other_app_cell);
                    }

                    // 特別企画
                    if (twit_app_on_off == 1) {
                        String suffixText = AppUtils.formatDuration(PremiumBoxApplication.getInstance().getConfigInt("twit_app_time", 60 * 60 * 24 * 3), true);
                        String tweetAppTitle = PremiumBoxApplication.getInstance().getConfigString("twit_app_title", PremiumBoxApplication.getInstance().getString(R.string.label_setting_special_event));
                        SettingInfo tweet_cell = new SettingInfo(40, tweetAppTitle, 1, suffixText, 1, 0);
                        tweet_cell.setDetailColor(R.color.cell_detail_tint_color);
                        tweet_cell.setCellType(1);
                        items.add(tweet_cell);
                    }

                    // 特別企画
                    if (line_share_on_off == 1) {
                        String suffixText = AppUtils.formatDuration(PremiumBoxApplication.getInstance().getConfigInt("line_share_time", 60 * 60 * 24 * 3), true);
                        String lineAppTitle = PremiumBoxApplication.getInstance().getConfigString("line_share_title", PremiumBoxApplication.getInstance().getString(R.string.label_setting_line_event));
                        SettingInfo tweet_cell = new SettingInfo(41, lineAppTitle, 1, suffixText, 1, 0);
                        tweet_cell.setDetailColor(R.color.cell_detail_tint_color);
                        tweet_cell.setCellType(1);
                        items.add(tweet_cell);
                    }
                }
            }
        }

        // [ストア]
        items.add(new SettingInfo(-1, PremiumBoxApplication.getInstance().getString(R.string.label_setting_store), 0, "", 0, 0));

        // 制限を解除
        String month_fee_format = PrefsUtils.getString2(PremiumBoxApplication.getInstance(), "PremiumBox", "formated_productPrice", "JP¥700");
        // The price text comes from the preference written by handleProductDetails and falls back
        // to a fixed string until billing reports. The third argument is 0 once licensed.
        SettingInfo recGooglePlayCell = new SettingInfo(0, PremiumBoxApplication.getInstance().getString(R.string.label_setting_limit_release),
                PremiumBoxApplication.getInstance().isLicensed() ? 0 : 1, month_fee_format, 1, 0);
        recGooglePlayCell.setDetailColor(R.color.cell_detail_tint_color);
        items.add(recGooglePlayCell);

        // The ad-off row works the same way, with its third argument 0 once ads are off.
        String adOff_fee_format = PrefsUtils.getString2(PremiumBoxApplication.getInstance(), "PremiumBox", "formated_adOffPrice", "JP¥420");
        SettingInfo adLimitData = new SettingInfo(19,
                PremiumBoxApplication.getInstance().getString(R.string.label_setting_ad_limit),
                PremiumBoxApplication.getInstance().isAdOff() ? 0 : 1,
                adOff_fee_format,
                1,
                0);
        adLimitData.setDetailColor(R.color.cell_detail_tint_color);
        items.add(adLimitData);

        // restored is 1 only when both purchases are active, so 1 ^ restored is 0 in that case and
        // 1 in every other.
        int restored = PremiumBoxApplication.getInstance().isLicensed()
                && PremiumBoxApplication.getInstance().isAdOff() ? 1 : 0;
        SettingInfo restoreData = new SettingInfo(
                20,
                PremiumBoxApplication.getInstance().getString(R.string.label_setting_restore),
                1 ^ restored,
                PremiumBoxApplication.getInstance().getString(R.string.label_restore),
                1,
                0
                );
        restoreData.setDetailColor(R.color.cell_detail_tint_color);
        items.add(restoreData);

        // [共通]
        items.add(new SettingInfo(-2, PremiumBoxApplication.getInstance().getString(R.string.label_setting_common), 0, "", 0, 0));

        // 設定情報
        items.add(new SettingInfo(1, PremiumBoxApplication.getInstance().getString(R.string.label_setting_information), 1, "", 1, 0));

        // パスコード
        int enabled = PasscodeHelper.getInstance().getConfig().isEnabled() ? 1 : 0;
        // Built the same way as in refreshPasscodeItems, so a later patch swaps in matching rows.
        passcodeLockItem =
                new SettingInfo(2, PremiumBoxApplication.getInstance().getString(R.string.label_setting_passcode_lock), 1, "", 0, enabled != 0 ? 2 : 1);
        passcodeChangeItem =
                new SettingInfo(3, PremiumBoxApplication.getInstance().getString(R.string.label_setting_passcode_change), enabled, "", 1, 0);
        items.add(passcodeLockItem);
        items.add(passcodeChangeItem);

        // サムネイル表示
        boolean thumbsDisplayOption = PrefsUtils.getBoolean2(context, "PremiumBox", "VideoThumbDisplay", true);
        // Switch rows pass 2 as the last argument when the preference is on and 1 when it is off.
        SettingInfo thumbsDisplayData = new SettingInfo(4, PremiumBoxApplication.getInstance().getString(R.string.label_setting_videothumbdisplay), 1, "", 0, thumbsDisplayOption ? 2 : 1);
        items.add(thumbsDisplayData);

        // アプリテーマ
        items.add(new SettingInfo(39, PremiumBoxApplication.getInstance().getString(R.string.label_setting_apptheme), 1, "", 0, 0));

        // [ダウンロード]
        items.add(new SettingInfo(-3, PremiumBoxApplication.getInstance().getString(R.string.label_setting_download), 0, "", 0, 0));

        // 同時ダウンロード数
        String multiDownload = PrefsUtils.getString2(context, "PremiumBox", "ConcurrentDownload", "5");
        // The concurrent download count is stored as a string preference with a default of "5" and
        // is shown as the detail text.
        SettingInfo multiDownloadData = new SettingInfo(5, PremiumBoxApplication.getInstance().getString(R.string.label_setting_concurrent_download), 1, multiDownload, 1, 0);
        items.add(multiDownloadData);

        // chk mobile download
        boolean use3GDownload = PrefsUtils.getBoolean2(context, "PremiumBox", "3GDownload", true);
        SettingInfo download3gData = new SettingInfo(6, PremiumBoxApplication.getInstance().getString(R.string.label_setting_3g_download), 1, "", 0, use3GDownload ? 2 : 1);
        items.add(download3gData);

        // ダウンロード中もサムネイルを表示
        boolean download_thumb_visible = PrefsUtils.getBoolean2(context, "PremiumBox", "ThumbDisplayOnDownloading", true);
        SettingInfo show_download_thumb_cell = new SettingInfo(7,
                PremiumBoxApplication.getInstance().getString(R.string.label_setting_thumb_display_on_downloading),
                1, "", 0, download_thumb_visible ? 0b10 : 0b01);
        items.add(show_download_thumb_cell);

        // ダウンロードファイル名変更
        boolean file_rename = PrefsUtils.getBoolean2(context, "PremiumBox","DownloadFileRename", true);
        SettingInfo downloadFileRenameData = new SettingInfo(38, PremiumBoxApplication.getInstance().getString(R.string.label_setting_download_file_rename),
                1, "", 0, file_rename ? 0b10 : 0b01);
        items.add(downloadFileRenameData);

        // ダウンロードパス
        String download_path = PremiumBoxApplication.getInstance().getString(R.string.label_setting_contents_path_gallery);
        int local_path = PrefsUtils.getInt2(context, "PremiumBox", "DownloadPath", 0);

        // The SD card label is shown only when a secondary storage exists and DownloadPath is 1;
        // in every other case, the gallery label is shown.
        if (StorageHelper.getInstance(context).hasSecondaryStorage() && local_path ==  1)
            download_path  = PremiumBoxApplication.getInstance().getString(R.string.label_setting_contents_path_sdcard);
        SettingInfo downloadPathData = new SettingInfo(25, PremiumBoxApplication.getInstance().getString(R.string.label_setting_download_path), 1, download_path, 1, 0);
        items.add(downloadPathData);

        // [ブラウザ]
        items.add(new SettingInfo(-4, PremiumBoxApplication.getInstance().getString(R.string.label_setting_browser), 0, "", 0, 0));

        // ホームページ
        String homepage = PrefsUtils.getString2(context, "PremiumBox", "DefaultUrl", "http://www.google.com");

        SettingInfo homepageData = new SettingInfo(8, PremiumBoxApplication.getInstance().getString(R.string.label_setting_homepage), 1, homepage, 0, 0);
        items.add(homepageData);

        // The user agent row is left out in bookmarks mode.
        if (!PremiumBoxApplication.getInstance().isShowBookmarks()) {
            // ユーザーエージェント
            int user_agent = PrefsUtils.getInt2(context, "PremiumBox", "UserAgent", 0);
            SettingInfo user_agent_data = new SettingInfo(11, PremiumBoxApplication.getInstance().getString(R.string.label_setting_user_agent), 1, AppUtils.getUserAgentName(context, user_agent), 1, 0);
            items.add(user_agent_data);
        }

        // Webページの表示追加
        boolean webpage_add_show_option = PrefsUtils.getBoolean2(context, "PremiumBox", "WebPageAddShow", true);
        SettingInfo webpage_add_show_data = new SettingInfo(37, PremiumBoxApplication.getInstance().getString(R.string.label_setting_webpage_add_show), 1, "", 0, webpage_add_show_option ? 2 : 1);
        items.add(webpage_add_show_data);

        // Cookieの削除
        items.add(new SettingInfo(9, PremiumBoxApplication.getInstance().getString(R.string.label_setting_delete_all_cookies), 1, "", 0, 0));

        // 履歴の削除
        items.add(new SettingInfo(10, PremiumBoxApplication.getInstance().getString(R.string.label_setting_delete_all_history), 1, "", 0, 0));

        // [アニメーション]
        items.add(new SettingInfo(-5, PremiumBoxApplication.getInstance().getString(R.string.label_setting_animate), 0, "", 0, 0));

        // 終了タイミングの記録
        boolean finish_time_memo_option = PrefsUtils.getBoolean2(context, "PremiumBox","FinishTimeMemo", false);
        SettingInfo finalizeMemoData = new SettingInfo(12, PremiumBoxApplication.getInstance().getString(R.string.label_setting_finish_time_memo), 1, "", 0, finish_time_memo_option ? 2 : 1);
        items.add(finalizeMemoData);

        // バックグラウンド再生
        boolean background_play_option = PrefsUtils.getBoolean2(context, "PremiumBox", "PlayingBackground", true);
        SettingInfo playingBackgroundData = new SettingInfo(13, PremiumBoxApplication.getInstance().getString(R.string.label_setting_playing_background), 1, "", 0, background_play_option ? 2 : 1);
        items.add(playingBackgroundData);

        // 再生に関するジェスチャー
        items.add(new SettingInfo(14, PremiumBoxApplication.getInstance().getString(R.string.label_setting_gestures), 1, "", 1, 0));

        // その他
        items.add(new SettingInfo(-6, PremiumBoxApplication.getInstance().getString(R.string.label_setting_other), 0, "", 0, 0));

        // 利用規約
        items.add(new SettingInfo(16, PremiumBoxApplication.getInstance().getString(R.string.label_setting_terms_of_service), 1, "", 1, 0));

        // プライバシー
        if (!TextUtils.isEmpty(PremiumBoxApplication.getInstance().getConfigString("privacy_url", ""))) {
            items.add(new SettingInfo(35, PremiumBoxApplication.getInstance().getString(R.string.label_setting_privacy), 1, "", 1, 0));
        }

        // レビューを書く
        if (!hasReviewItem)
            items.add(new SettingInfo(18, PremiumBoxApplication.getInstance().getString(R.string.label_write_review), 1, "", 1, 0));

        // Q&A
        items.add(new SettingInfo(17, PremiumBoxApplication.getInstance().getString(R.string.label_setting_question_answer), 1, "", 1, 0));

        // ヘルプ
        if (!TextUtils.isEmpty(PremiumBoxApplication.getInstance().getConfigString("help_url", ""))) {
            items.add(new SettingInfo(29, PremiumBoxApplication.getInstance().getString(R.string.label_setting_help), 1, "", 1, 0));
        }

        // Assigning the new list at the end leaves the old list in place during the build. Callers
        // still have to rebind the adapter or notify positions.
        settingItems = items;
    }

    private void showInvitationDialog() {
        try {
            // Any dialog that is already open is closed first, so only one invitation dialog
            // exists at a time.
            if (null != invitationDialog) {
                invitationDialog.dismiss();
                invitationDialog = null;
            }

            invitationDialog = new EditTextDialog(
                    context, R.style.Theme_EditDialog, PremiumBoxApplication.getInstance().getString(R.string.label_invitation_id_title), "",
                    PremiumBoxApplication.getInstance().getString(R.string.input_invitation_id_placeholder), new EditDialogListener() {
                @Override
                public void onCancel() {
                    if (invitationDialog != null) {
                        invitationDialog.dismiss();
                        invitationDialog = null;
                    }
                }

                @Override
                public void onConfirm(String input) {
                    // An empty ID shows a warning and keeps the input dialog open for another try.
                    if (TextUtils.isEmpty(input)) {
                        getMainActivity().showMessageDialog(PremiumBoxApplication.getInstance().getString(R.string.title_warning),
                                PremiumBoxApplication.getInstance().getString(R.string.invitation_id_no_exist), true);
                        return;
                    }

                    if (invitationDialog != null) {
                        invitationDialog.dismiss();
                        invitationDialog = null;
                    }

                    // Request type 5 sends the entered ID. Success needs index 2 to be 0 and sets
                    // the remaining time from index 4; errors and failures show the same not-found
                    // message.
                    ApiRequest apiRequest = new ApiRequest(context, new ApiCallback() {
                        @Override
                        public void onSuccess(String code, String message) {
                            String[] alert_message = message.split("\t\t\t");
                            if (alert_message.length < 5)
                                return;
                            if (Integer.parseInt(alert_message[2]) != 0)
                                return;

                            PrefsUtils.setInt(context, "PremiumBox", "validUseTime", Integer.parseInt(alert_message[4]));
                            // Recording the invitation and turning off twit_rcd_on before the
                            // broadcast removes the invitation row in the rebuild that follows.
                            PrefsUtils.setBoolean(context, "PremiumBox", "recommend", true);
                            PremiumBoxApplication.getInstance().putConfigInt("twit_rcd_on", 0);

                            String str_res = String.format(PremiumBoxApplication.getInstance().getString(R.string.message_extend_success),
                                    AppUtils.formatDuration(PremiumBoxApplication.getInstance().getConfigInt("twit_rcd_bonus_time", 60 * 60 * 24), false));
                            AppUtils.showToast(PremiumBoxApplication.getInstance(), str_res, Toast.LENGTH_SHORT);

                            Intent request = new Intent("com.selravik.box.extension.of.term.status");
                            request.setPackage("com.selravik.box");
                            sendHostBroadcast(request);
                        }

                        @Override
                        public void onError(String error, int type) {
                            getMainActivity().showMessageDialog(PremiumBoxApplication.getInstance().getString(R.string.title_error),
                                    PremiumBoxApplication.getInstance().getString(R.string.invitation_id_no_exist), true);
                        }

                        @Override
                        public void onFailure(String error) {
                            getMainActivity().showMessageDialog(PremiumBoxApplication.getInstance().getString(R.string.title_error),
                                    PremiumBoxApplication.getInstance().getString(R.string.invitation_id_no_exist), true);
                        }
                    });
                    apiRequest.request(5, input);
                }
            }
            );
            // The window is resized and centered after show(); a null window leaves the default
            // size.
            invitationDialog.show();

            Window window = invitationDialog.getWindow();
            if (null == window)
                return;

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = AppUtils.getDialogWidth(context);
            window.setAttributes(params);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A notice offering the store page; the positive button opens the listing and the negative one
     * only closes the dialog.
     */
    private void showUpdateDialog() {
        getMainActivity().showConfirmDialog(PremiumBoxApplication.getInstance().getString(R.string.label_notification), PremiumBoxApplication.getInstance().getString(R.string.message_update_new_version),
                new ButtonListener() {

                    @Override
                    public void onPositive() {
                        openMarket();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    /**
     * Starts the billing connection and runs the given task only when setup finishes with OK. A
     * disconnect just clears billingConnected, and no new connection is started here.
     */
    private void connectBillingThen(Runnable runnable) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                billingConnected = false;
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Any other setup result leaves billingConnected false and skips the task, so the
                // prices keep their fallback text.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingConnected = true;
                    if (null != runnable)
                        runnable.run();
                }
            }
        });
    }

    /**
     * Opens the guide link outside the app through AppUtils; nothing happens before a guide reply
     * has set linkUrl.
     */
    private void openLinkUrl() {
        if (TextUtils.isEmpty(linkUrl))
            return;

        AppUtils.openExternalLink(context, linkUrl);
    }

    @Override
    public void onSecondButtonClick(int linkCode) {
        // The second guide button only closes the dialog; the guide version was already saved, so
        // the guide does not return.
        getMainActivity().dismissChoiceDialog();
    }
}
