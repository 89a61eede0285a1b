/*
 * Builds the settings screen as one ListView of section-header rows and setting rows, all kept in
 * m_lstSetting and drawn by the inner SettingAdapter. setSettingList rebuilds the whole list from
 * stored preferences, the application's remote config extras and the purchase and ad-off state.
 * The list is rebuilt after a server refresh, after a broadcast, after a text edit, or when the
 * validity countdown ticks. Row taps and switch changes go through toDetail and setSwitchChanged,
 * which save preferences, send broadcasts, open other screens or start bonus requests. Bonus
 * requests that succeed send the extension-of-term broadcast, and the activity's own receiver
 * answers it by rebuilding the list.
 */
package com.selravik.box;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ironsource.mediationsdk.IronSource;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.IOSStyleEditableDialog;
import com.selravik.box.customize.IOSSwitchButton;
import com.selravik.box.customize.MessageDialogWith2Buttons;
import com.selravik.box.customize.RecycleExceptionImageView;
import com.selravik.box.data.SettingInfo;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.http.HttpRequestConnection;
import com.selravik.box.listener.OnHttpResponseListener;
import com.selravik.box.listener.OnIOSStyleEditableDialogButtonClickListener;
import com.selravik.box.listener.OnIOSStyleMessageDialogButtonClickListener;
import com.selravik.box.passcode.AppLockManager;
import com.selravik.box.passcode.PasscodeManagePasswordActivity;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.DateUtils;
import com.selravik.box.utils.FileUtils;
import com.selravik.box.utils.IntentUtils;
import com.selravik.box.utils.NetworkUtils;
import com.selravik.box.utils.PreferenceUtils;
import com.selravik.box.utils.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives the two button callbacks of the guide-app dialog that checkGuideAppVersion opens
 * with this activity as the listener.
 */
public class SettingActivity extends BaseActivity implements MessageDialogWith2Buttons.OnMessageDialogWith2ButtonClickListener {

    /**
     * m_lstSetting is the adapter's only data source, so every rebuild must finish before the
     * ListView is notified or a row is rebound.
     */
    private ListView	m_lvSetting										= null;
    private ArrayList<SettingInfo> m_lstSetting							= new ArrayList<>();
    private SettingAdapter	m_adapterSetting							= null;
    /**
     * Set to true only when the bonus review row is added; it then stops the plain review row from
     * being added and makes review taps schedule the bonus request.
     */
    private boolean m_is_review											= false;

    /**
     * Positive ids name rows and are the keys that getView, toDetail and setSwitchChanged switch
     * on. Negative ids are kept for section headers, so row ids must stay distinct and
     * non-negative.
     */
    private static final int SETTING_SUB_TAG_LIMIT_LICENSE				= 0;
    private static final int SETTING_SUB_TAG_INFORMATION				= 1;
    private static final int SETTING_SUB_TAG_PASSCODE_LOCK				= 2;
    private static final int SETTING_SUB_TAG_PASSCODE_CHANGE			= 3;
    private static final int SETTING_SUB_TAG_SHOW_THUMBNAIL				= 4;
    private static final int SETTING_SUB_TAG_SIMULTANEOUS_DOWNLOADS		= 5;
    private static final int SETTING_SUB_TAG_3G_DOWNLOADS				= 6;
    private static final int SETTING_SUB_TAG_DOWNLOAD_THUMBNAIL			= 7;
    private static final int SETTING_SUB_TAG_HOME_PAGE					= 8;
    private static final int SETTING_SUB_TAG_CLEAR_COOKIE_CACHE			= 9;
    private static final int SETTING_SUB_TAG_CLEAR_HISTORY				= 10;
    private static final int SETTING_SUB_TAG_USER_AGENT					= 11;
    private static final int SETTING_SUB_TAG_PLAY_RESUME				= 12;
    private static final int SETTING_SUB_TAG_BACKGROUND_PLAYBACK		= 13;
    private static final int SETTING_SUB_TAG_GESTURES					= 14;
    private static final int SETTING_SUB_TAG_REVIEW                     = 18;
    private static final int SETTING_SUB_TAG_ENQUIRY					= 17;
    private static final int SETTING_SUB_TAG_TERM_OF_SERVICE			= 16;
    private static final int SETTING_SUB_TAG_STORE						= 20;
    private static final int SETTING_SUB_TAG_VALIDITY_PERIOD			= 21;


    private static final int SETTING_SUB_TAG_HIDE_ADVERTISEMENT			= 19;
    private static final int SETTING_SUB_TAG_POST_TWITTER			= 22;
    private static final int SETTING_SUB_TAG_SHOW_VIDEO_AD			= 23;
    private static final int SETTING_SUB_TAG_FIVE_STAR_REVIEW			= 24;
    private static final int SETTING_SUB_TAG_FILE_STORAGE_LOCATION		= 25;
    private static final int SETTING_SUB_TAG_RECOMMEND_ACHIEVEMENT		= 26;
    private static final int SETTING_SUB_TAG_INVITATION_ID		        = 27;
    private static final int SETTING_SUB_TAG_RECOMMEND_INVITATION_ID	= 28;
    private static final int SETTING_SUB_TAG_HELP	                    = 29;
    private static final int SETTING_SUB_TAG_RECOMMEND_APP =30;
    private static final int SETTING_SUB_TAG_EXTRA_URL =36;
    private static final int SETTING_SUB_TAG_PRIVACY =35;
    private static final int SETTING_SUB_TAG_WEBPAGE_ADD =37;
    private static final int SETTING_SUB_TAG_DOWNLOAD_FILE_RENAME =38;

    /**
     * Main-thread handler for the delayed server refresh, the 5000 ms purchase retry and the 1 ms
     * posted list rebuilds.
     */
    private final Handler m_Handler = new Handler();
    /**
     * At most one invitation-id dialog is kept; a new one dismisses the old before it is shown.
     */
    private IOSStyleEditableDialog m_editableDialog;

    /**
     * Stays true while a setting-info request is in flight, so repeated resumes or point-refresh
     * broadcasts do not start a second request.
     */
    private boolean         m_isGettingInfo = false;
    /**
     * Filled from the guide-app server response and opened when the user taps the dialog's first
     * button.
     */
    private String          m_guide_app_url = "";

    /**
     * References to rows that are rebuilt in place. The reload methods find each one with indexOf
     * and swap in a fresh SettingInfo without rebuilding the whole list.
     */
    private SettingInfo m_cellForValidateTime;
    private SettingInfo m_cellForWriteReViewBonus;
    private SettingInfo m_cellForVideoReward;

    /**
     * Header ids are negative so getView draws them as grey section titles and toDetail ignores
     * taps on them.
     */
    private static final int SETTING_MAIN_TAG_STORE		    = -1;
    private static final int SETTING_MAIN_TAG_GENERAL		= -2;
    private static final int SETTING_MAIN_TAG_DOWNLOADS		= -3;
    private static final int SETTING_MAIN_TAG_BROWSER		= -4;
    private static final int SETTING_MAIN_TAG_PLAYER		= -5;
    private static final int SETTING_MAIN_TAG_OTHERS		= -6;
    private static final int SETTING_MAIN_TAG_PRODUCT		= -7;
    private static final int SETTING_MAIN_TAG_EXPIRATION_EXTEND		= -8;
    private static final int SETTING_MAIN_TAG_RECOMMEND		= -9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        init();
    }

    /**
     * Registers the receiver before the list is first built, so a broadcast that arrives during
     * setup still reaches a live receiver. RECEIVER_NOT_EXPORTED limits it to broadcasts from this
     * app.
     */
    private void init(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selravik.box.device.regist.success");
        intentFilter.addAction("com.selravik.box.video.reward.changed");
        intentFilter.addAction("com.selravik.box.extension.of.term.status");
        intentFilter.addAction("com.selravik.box.setting.storage.location");
        intentFilter.addAction("com.selravik.box.setting.user.agent");
        intentFilter.addAction("com.selravik.box.did.purchase.limit.release");
        intentFilter.addAction("com.selravik.box.did.purchase.hide.advertisement");
        intentFilter.addAction("com.selravik.box.change.simul.downloads");
        intentFilter.addAction("com.selravik.box.setting.show.qa.view");
        intentFilter.addAction("com.selravik.box.point.refresh");
        intentFilter.addAction("com.selravik.box.tweet.success");
        intentFilter.addAction("com.selravik.box.tweet.failed");
        ContextCompat.registerReceiver(this, m_broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        m_lvSetting = findViewById(R.id.lv_setting);
        mNavigationBar.setTitle(getString(R.string.label_setting));
        mNavigationBar.mTvLeft.setVisibility(View.INVISIBLE);
        mNavigationBar.mTvRight.setVisibility(View.GONE);
        if (!m_Application.isProduct()) {
            // The callback is removed before it is posted, so a runnable that is already queued is
            // not doubled; the receiver uses the same pattern when device registration succeeds.
            handlerValidateTimeUpdate.removeCallbacks(runnableValidateTimeUpdate);
            handlerValidateTimeUpdate.postDelayed(runnableValidateTimeUpdate, 1000);
        }
        setSettingList();
        setSettingAdapter();
    }

    /**
     * Rebuilds the row list from scratch in a fixed order: an optional product section, the store,
     * general, downloads, browser, player and other sections. Each row's enabled state, switch
     * value and detail text are read from preferences and config at call time, so calling it again
     * fully reflects new state.
     */
    private void setSettingList() {
        PremiumBoxApplication.getContext().getTabActivity().updateSettingsActivityBadge();
        // Reset before the rows are built, because only the review bonus branch below sets it, and
        // the plain review row near the end depends on it.
        m_is_review = false;
        if (m_lstSetting != null) {
            m_lstSetting.clear();
        } else {
            m_lstSetting = new ArrayList<>();
        }
        // An empty array is passed as the default, so a missing config key gives a length of zero
        // and the product section loop does not run.
        JSONArray obj = new JSONArray();
        JSONArray webpage_access_string = m_Application.getConfigExtraValue("webpage_access_string", obj);
        int twit_rcd_cnt = PremiumBoxApplication.getContext().getConfigExtraValue("twit_rcd_cnt", 0);
        int twit_rcd_max = PremiumBoxApplication.getContext().getConfigExtraValue("twit_rcd_max", 0);
        // The empty branch leaves out the whole product section only for a product-licensed app
        // that has no extra web pages. Any other case gets the header and whichever product rows
        // apply.
        if (m_Application.isProduct() && (webpage_access_string == null||webpage_access_string.length()<=0)) {

        } else {
            m_lstSetting.add(new SettingInfo(SETTING_MAIN_TAG_PRODUCT, "", 0, "", 0, 0));
            if(!m_Application.isProduct()){
                // validUseTime is a count of seconds that the countdown runnable lowers once a
                // second; for example, 3725 is shown through getFormatedTimeString as 1 hour, 2
                // minutes and 5 seconds.
                String validityPeriod = getFormatedTimeString(PreferenceUtils.getIntPref(this, "PremiumBox",
                        "validUseTime", 0));
                m_cellForValidateTime = new SettingInfo(SETTING_SUB_TAG_VALIDITY_PERIOD, getString(R.string.label_expiration_date), 1, validityPeriod, 0, 0);
                m_cellForValidateTime.setDetailLabelColor(R.color.COLOR_RED);
                m_lstSetting.add(m_cellForValidateTime);
            }
           try {
                // Each config entry needs both a title map and a url map. The value from
                // DateUtils.getCurrentLanguageDevice is used as the key, and "en" is used when
                // that key is absent. If "en" is also absent, getString throws, and the catch
                // below ends the loop, so later entries are not added.
                if(webpage_access_string!=null&&webpage_access_string.length()>0){
                    for (int i = 0; i < webpage_access_string.length(); i++) {
                        JSONObject info = webpage_access_string.getJSONObject(i);
                        if (info.has("title") && info.has("url")){
                            JSONObject titleJSONObj = info.getJSONObject("title");
                            String title = "";
                            String currentDateTimeString = DateUtils.getCurrentLanguageDevice();
                            if (titleJSONObj.has(currentDateTimeString)){
                                title = titleJSONObj.getString(currentDateTimeString);
                            }else {
                                title = titleJSONObj.getString("en");
                            }

                            JSONObject urlJSONObj = info.getJSONObject("url");
                            String url = "";
                            if (urlJSONObj.has(currentDateTimeString)){
                                url = urlJSONObj.getString(currentDateTimeString);
                            }else {
                                url = urlJSONObj.getString("en");
                            }


                            // Extra pages always show a badge and an arrow; toDetail reads the
                            // stored URL to decide between the external browser and the in-app web
                            // view.
                            SettingInfo settingInfo = new SettingInfo(SETTING_SUB_TAG_EXTRA_URL,title ,1, "", 1, 0);
                            settingInfo.setUrl(url);
                            settingInfo.setShowBadge(1);
                            m_lstSetting.add(settingInfo);
                        }

                    }
                }

            }catch (Exception e){}
            // The tweet and expiration-extension rows only matter while usage time is limited, so
            // a product-licensed app skips them.
            if (!m_Application.isProduct()) {
                String twit_id = m_Application.getConfigExtraValue("twit_id", "");
                if (!TextUtils.isEmpty(twit_id)) {
                    // twit_rcd_max fills the header description, and twit_rcd_cnt with
                    // twit_rcd_max forms the achievement detail, for example a count of 2 against
                    // a maximum of 5.
                    String recommend_description = String.format(getString(R.string.label_tweet_description),twit_rcd_max);
                    m_lstSetting.add(new SettingInfo(SETTING_MAIN_TAG_RECOMMEND, recommend_description, 0, "", 0, 0));
                    SettingInfo settingInfo = new SettingInfo(SETTING_SUB_TAG_INVITATION_ID, getString(R.string.label_tweet_id), 1, twit_id, 1, 0);
                    settingInfo.setDetailLabelColor(R.color.cell_detail_tint_color);
                    m_lstSetting.add(settingInfo);
                    String tweetDetail = String.format(getString(R.string.label_tweet_count),twit_rcd_cnt, twit_rcd_max);
                    SettingInfo settingInfo2 = new SettingInfo(SETTING_SUB_TAG_RECOMMEND_ACHIEVEMENT, getString(R.string.label_tweet_achievement), 1, tweetDetail, 0, 0);
                    settingInfo2.setDetailLabelColor(R.color.COLOR_RED);
                    m_lstSetting.add(settingInfo2);
                }

                int bEnable = m_Application.getConfigExtraValue("twit_bonus_on_off", 0);
                int bWatchVideoEnable = m_Application.getConfigExtraValue("video_ad_play_bonus_on_off", 0);
                int bEnableReview = m_Application.getConfigExtraValue("review_bonus_on_off", 0);
                int bShowRecommend = m_Application.getConfigExtraValue("twit_rcd_on", 0);
                boolean isEnableRecommendApp = isRecommendAppEnabled();
                // The extension header appears when any of the four server flags is on; the review
                // flag only counts outside review mode. isEnableRecommendApp alone does not open
                // the section, so the recommend-app row below is only added when one of the four
                // flags is on.
                if (bShowRecommend == 1 || bEnable == 1 || bWatchVideoEnable == 1 || (bEnableReview == 1 && !m_Application.isInReview())) {
                    m_lstSetting.add(new SettingInfo(SETTING_MAIN_TAG_EXPIRATION_EXTEND, getString(R.string.label_expiration_extend), 0, "", 0, 0));

                    if (bEnable == 1) {
                        // The bonus time comes from config, with 86400 as the default, and is
                        // formatted by UIUtils.getFreeTimeExtendMessage as the row's detail text.
                        String bonusTime = UIUtils.getFreeTimeExtendMessage(m_Application.getConfigExtraValue("twit_bonus_time", 86400), true);
                        SettingInfo settingInfo = new SettingInfo(SETTING_SUB_TAG_POST_TWITTER, getString(R.string.label_setting_post_on_twitter), 1, bonusTime, 1, 0);
                        settingInfo.setDetailLabelColor(R.color.cell_detail_tint_color);
                        settingInfo.setShowBadge(1);
                        m_lstSetting.add(settingInfo);
                    }

                    if (bEnableReview == 1 && !m_Application.isInReview()) {
                        String sDays = UIUtils.getFreeTimeExtendMessage(m_Application.getConfigExtraValue("review_bonus_time", 86400), true);
                        // The row is enabled only while isWritingReview is false, so after one
                        // review tap in this app process it stays greyed out until that flag
                        // changes.
                        m_cellForWriteReViewBonus = new SettingInfo(SETTING_SUB_TAG_FIVE_STAR_REVIEW, getString(R.string.label_setting_review_5_stars), !m_Application.isWritingReview ? 1 : 0, sDays,
                                1, 0);
                        m_cellForWriteReViewBonus.setDetailLabelColor(R.color.cell_detail_tint_color);
                        m_cellForWriteReViewBonus.setShowBadge(1);
                        m_lstSetting.add(m_cellForWriteReViewBonus);
                        m_is_review = true;
                    }

                    if (bWatchVideoEnable == 1) {
                        String bonusTime = UIUtils.getFreeTimeExtendMessage(m_Application.getConfigExtraValue("video_ad_play_bonus_time", 600), true);
                        // Enabled and badged only when the app allows video ads and IronSource
                        // reports a rewarded video ready. The row is kept in m_cellForVideoReward,
                        // so the video-reward broadcast can recompute this without a full rebuild.
                        m_cellForVideoReward = new SettingInfo(SETTING_SUB_TAG_SHOW_VIDEO_AD, getString(R.string.label_setting_show_ad), m_Application.isVideoAdUseAvailable && IronSource.isRewardedVideoAvailable() ? 1 : 0, bonusTime, 1, 0);
                        m_cellForVideoReward.setDetailLabelColor(R.color.cell_detail_tint_color);
                        m_cellForVideoReward.setShowBadge(m_Application.isVideoAdUseAvailable && IronSource.isRewardedVideoAvailable() ? 1 : 0);
                        m_lstSetting.add(m_cellForVideoReward);
                    }

                    if (bShowRecommend == 1) {
                        String bonusTime = UIUtils.getFreeTimeExtendMessage(m_Application.getConfigExtraValue("twit_rcd_bonus_time", 86400), true);
                        SettingInfo settingInfo = new SettingInfo(SETTING_SUB_TAG_RECOMMEND_INVITATION_ID, getString(R.string.label_input_invitation_id), 1, bonusTime, 1, 0);
                        settingInfo.setDetailLabelColor(R.color.cell_detail_tint_color);
                        settingInfo.setShowBadge(1);
                        m_lstSetting.add(settingInfo);
                    }

                    // The recommend-app row is left out once the preference named by the app URL's
                    // query part has been set, or while the advertising web view is showing; see
                    // isRecommendAppEnabled.
                    if (isEnableRecommendApp) {
                        String bonusTime = UIUtils.getFreeTimeExtendMessage(m_Application.getConfigExtraValue("app_bonus_time", 864000), true);
                        SettingInfo settingInfo = new SettingInfo(SETTING_SUB_TAG_RECOMMEND_APP, getString(R.string.label_setting_recommend_app), 1, bonusTime, 1, 0);
                        settingInfo.setDetailLabelColor(R.color.cell_detail_tint_color);
                        settingInfo.setShowBadge(1);
                        m_lstSetting.add(settingInfo);
                    }
                }
            }
        }

        // The store section is always present; the three rows below differ only in enabled state.
        m_lstSetting.add(new SettingInfo(SETTING_MAIN_TAG_STORE, getString(R.string.label_setting_store), 0, "", 0, 0));

        // Prices come from preferences, with 480 and 120 as defaults, and are formatted with
        // label_license_value as the detail text.
        int versionCodeLimitedLicense = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "productPrice", 480);
        String strVersionCodeLimitedLicense = String.format(getString(R.string.label_license_value), versionCodeLimitedLicense);
        // The limit-release purchase row is enabled only while the app is not product-licensed,
        // and the ad-removal row only while ads are not turned off.
        SettingInfo settingInfo = new SettingInfo(SETTING_SUB_TAG_LIMIT_LICENSE, getString(R.string.label_setting_limit_release), !m_Application.isProduct() ? 1 : 0, strVersionCodeLimitedLicense, 1, 0);
        settingInfo.setDetailLabelColor(R.color.cell_detail_tint_color);
        m_lstSetting.add(settingInfo);

        int nAdOffPrice = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "adOffPrice", 120);
        String strAdLimitValue = String.format(getString(R.string.label_license_value), nAdOffPrice);
        SettingInfo adLimitInfo = new SettingInfo(SETTING_SUB_TAG_HIDE_ADVERTISEMENT, getString(R.string.label_setting_ad_limit), !m_Application.isAdOff() ? 1 : 0, strAdLimitValue, 1, 0);
        adLimitInfo.setDetailLabelColor(R.color.cell_detail_tint_color);
        m_lstSetting.add(adLimitInfo);

        boolean bIsAdOff = m_Application.isProduct() && m_Application.isAdOff();
        // The restore row is disabled only when both purchases are already in effect; then there
        // is nothing to restore.
        SettingInfo storeInfo = new SettingInfo(SETTING_SUB_TAG_STORE, getString(R.string.label_setting_restore), bIsAdOff ? 0 : 1, getString(R.string.label_restore), 1, 0);
        storeInfo.setDetailLabelColor(R.color.cell_detail_tint_color);
        m_lstSetting.add(storeInfo);

        m_lstSetting.add(new SettingInfo(SETTING_MAIN_TAG_GENERAL, getString(R.string.label_setting_common), 0, "", 0, 0));
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_INFORMATION, getString(R.string.label_setting_information), 1, "", 1, 0));

        boolean bPasscodeLock = AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked();
        // The last argument follows the switch encoding that getView reads (1 for off, 2 for on).
        // The change-passcode row below is enabled only while a passcode lock is active.
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_PASSCODE_LOCK, getString(R.string.label_setting_passcode_lock), 1, "", 0, bPasscodeLock ? 2 : 1));
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_PASSCODE_CHANGE, getString(R.string.label_setting_passcode_change), bPasscodeLock ? 1 : 0, "", 1, 0));
        boolean bVideoThumbDisplay = PreferenceUtils.getBoolPref(m_Context, "PremiumBox", "VideoThumbDisplay", true);
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_SHOW_THUMBNAIL, getString(R.string.label_setting_videothumbdisplay), 1, "", 0, bVideoThumbDisplay ? 2 : 1));

        m_lstSetting.add(new SettingInfo(SETTING_MAIN_TAG_DOWNLOADS, getString(R.string.label_setting_download), 0, "", 0, 0));

        // Stored as a string with "5" as the default; getView shows the unlimited label when the
        // value parses to 0.
        String strConcurrentDownload = PreferenceUtils.getStringPref(m_Context, "PremiumBox", "ConcurrentDownload", "5");

        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_SIMULTANEOUS_DOWNLOADS, getString(R.string.label_setting_concurrent_download), 1, strConcurrentDownload, 1, 0));
        boolean b3GDownload = PreferenceUtils.getBoolPref(m_Context, "PremiumBox", "3GDownload", true);
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_3G_DOWNLOADS, getString(R.string.label_setting_3g_download), 1, "", 0, b3GDownload ? 2 : 1));
        boolean bThumbDisplayOnDownloading = PreferenceUtils.getBoolPref(m_Context, "PremiumBox", "ThumbDisplayOnDownloading", true);
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_DOWNLOAD_THUMBNAIL, getString(R.string.label_setting_thumb_display_on_downloading), 1, "", 0, bThumbDisplayOnDownloading ? 2 : 1));
        boolean bIsDownloadFileRename = PreferenceUtils.getBoolPref(m_Context, "PremiumBox", "DownloadFileRename", true);
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_DOWNLOAD_FILE_RENAME, getString(R.string.label_setting_download_file_rename), 1, "", 0, bIsDownloadFileRename ? 2 : 1));
       // The gallery label is the default. The SD card label is used only when external storage
       // exists and DownloadPath is 1, so a saved choice of 1 still shows gallery when no card is
       // present.
       String sGallery = getString(R.string.label_setting_contents_path_gallery);
        String sSdCard = sGallery;
        int storageLocation = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "DownloadPath", 0);
        if (FileUtils.getInstance(m_Context).isExternalStorageExist()) {
            if(storageLocation==1){
                sSdCard = getString(R.string.label_setting_contents_path_sdcard);
            }
        }

        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_FILE_STORAGE_LOCATION, getString(R.string.label_setting_download_path), 1, sSdCard, 1, 0));

        m_lstSetting.add(new SettingInfo(SETTING_MAIN_TAG_BROWSER, getString(R.string.label_setting_browser), 0, "", 0, 0));

        // This row is built as a non-child row with content, so getView draws it as an editable
        // text field rather than a label with an arrow.
        String strHomePageUrl = PreferenceUtils.getStringPref(m_Context, "PremiumBox", "DefaultUrl", getString(R.string.label_default_url));
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_HOME_PAGE, getString(R.string.label_setting_homepage), 1, strHomePageUrl, 0, 0));

        // The user-agent row is hidden while the app is in review mode, and the receiver rebuilds
        // the list when the agent changes.
        if (! m_Application.isInReview()) {
            int nUserAgent = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "UserAgent", 0);
            m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_USER_AGENT, getString(R.string.label_setting_user_agent), 1, UIUtils.getUserAgentName(m_Context, nUserAgent), 1, 0));
        }
        boolean bWebPageAdd = PreferenceUtils.getBoolPref(m_Context, "PremiumBox", "WebPageAddShow", true);
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_WEBPAGE_ADD, getString(R.string.label_setting_webpage_add_show), 1, "", 0, bWebPageAdd ? 2 : 1));
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_CLEAR_COOKIE_CACHE, getString(R.string.label_setting_delete_all_cookies), 1, "", 0, 0));
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_CLEAR_HISTORY, getString(R.string.label_setting_delete_all_history), 1, "", 0, 0));

        m_lstSetting.add(new SettingInfo(SETTING_MAIN_TAG_PLAYER, getString(R.string.label_setting_animate), 0, "", 0, 0));
        boolean bPlayResume = PreferenceUtils.getBoolPref(m_Context, "PremiumBox", "FinishTimeMemo", false);
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_PLAY_RESUME, getString(R.string.label_setting_finish_time_memo), 1, "", 0, bPlayResume ? 2 : 1));
        boolean bBackgroundPlayBack = PreferenceUtils.getBoolPref(m_Context, "PremiumBox", "PlayingBackground", true);
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_BACKGROUND_PLAYBACK, getString(R.string.label_setting_playing_background), 1, "", 0, bBackgroundPlayBack ? 2 : 1));
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_GESTURES, getString(R.string.label_setting_gestures), 1, "", 1, 0));

        m_lstSetting.add(new SettingInfo(SETTING_MAIN_TAG_OTHERS, getString(R.string.label_setting_other), 0, "", 0, 0));
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_TERM_OF_SERVICE, getString(R.string.label_setting_terms_of_service), 1, "", 1, 0));//利用規約
       if (!TextUtils.isEmpty(m_Application.getConfigExtraValue("privacy_url", ""))) { //privacy_url
           m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_PRIVACY, getString(R.string.label_setting_privacy), 1, "", 1, 0));//プライバシーポリシー
        }
        //Review
        if (m_is_review == false) {
            m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_REVIEW, getString(R.string.label_write_review), 1, "", 1, 0));
        }
        //Questions and answers
        m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_ENQUIRY, getString(R.string.label_setting_question_answer), 1, "", 1, 0));
        // The help row depends on help_url being non-empty, just as the privacy row above depends
        // on privacy_url.
        if (!TextUtils.isEmpty(m_Application.getConfigExtraValue("help_url", ""))) { //help_url
            m_lstSetting.add(new SettingInfo(SETTING_SUB_TAG_HELP, getString(R.string.label_setting_help), 1, "", 1, 0));
        }
    }

    /**
     * The first call creates the adapter and attaches it to m_lvSetting, so m_lvSetting must
     * already be found. Later calls only notify, because the adapter reads m_lstSetting directly.
     */
    private void setSettingAdapter() {
        if (m_adapterSetting != null) {
            m_adapterSetting.notifyDataSetChanged();
        } else {
            m_adapterSetting = new SettingAdapter();
            m_lvSetting.setAdapter(m_adapterSetting);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (m_broadcastReceiver != null) {
                unregisterReceiver(m_broadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        handlerValidateTimeUpdate.removeCallbacks(runnableValidateTimeUpdate);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume schedules a server refresh 500 ms later; requestSettingInfos itself drops
        // the call while another request is in flight.
        m_Handler.postDelayed(this::requestSettingInfos, 500);
    }

    /**
     * Draws each row from m_lstSetting through one recycled layout and wires that row's listeners.
     * Because views are reused, every visibility, colour and padding is set again on each bind
     * instead of being left from the earlier row.
     */
    private class SettingAdapter extends BaseAdapter {
        private final LayoutInflater		m_Inflater;

        SettingAdapter() {
            m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return m_lstSetting.size();
        }

        @Override
        public Object getItem(int position) {
            return m_lstSetting.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final SettingInfo settingInfo;
            // An out-of-range position or a missing list still returns an inflated view with no
            // data bound, rather than throwing.
            if (m_lstSetting == null || position < 0 || position >= m_lstSetting.size()) {
                settingInfo = null;
            } else {
                settingInfo = m_lstSetting.get(position);
            }
            final SettingHolder holder;
            if (convertView == null) {
                holder = new SettingHolder();
                convertView 			 = m_Inflater.inflate(R.layout.layout_setting_child_item, parent, false);
                holder.rlytSettingItem	 = (RelativeLayout) convertView.findViewById(R.id.rlyt_setting_item);
                holder.title			 = (TextView) convertView.findViewById(R.id.tv_setting_title);
                holder.edit				 = (EditText) convertView.findViewById(R.id.et_setting_content);
                holder.clear = convertView.findViewById(R.id.iv_clear);
                holder.mark = convertView.findViewById(R.id.iv_setting_goto1);
                holder.mark.setImageBitmap(BitmapUtils.readBitmapFromResource(m_Context, R.drawable.forward_small_normal));
                holder.value			 = (TextView) convertView.findViewById(R.id.tv_setting_content);
                holder.switchbtn		 = (IOSSwitchButton) convertView.findViewById(R.id.btn_switch_enable_disable);
                holder.switchbtn.imageInit(	m_Context,
                        R.drawable.switch_btn_bg_green,
                        R.drawable.switch_btn_bg_white,
                        R.drawable.switch_btn_normal,
                        R.drawable.switch_btn_pressed);
                holder.dividerTop		 = convertView.findViewById(R.id.v_divider_top);
                holder.dividerBottom	 = convertView.findViewById(R.id.v_divider_bottom);
                holder.badgeView		 = convertView.findViewById(R.id.tv_setting_badge);
                convertView.setTag(holder);
            } else {
                holder = (SettingHolder) convertView.getTag();
                // Switch images are set again on recycled views as well as new ones, so every
                // bound switch has the same four drawables.
                holder.switchbtn.imageInit(	m_Context,
                        R.drawable.switch_btn_bg_green,
                        R.drawable.switch_btn_bg_white,
                        R.drawable.switch_btn_normal,
                        R.drawable.switch_btn_pressed);
            }

            if (settingInfo == null) {
                return convertView;
            }

            if (settingInfo.getId() < 0) {
                holder.rlytSettingItem.setBackgroundColor(ContextCompat.getColor(m_Context, R.color.COLOR_FFefeff4));
                holder.title.setText(settingInfo.getTitle());
                holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.COLOR_FF6d6d72));
                holder.title.setPadding(UIUtils.dip2px(m_Context, 10), UIUtils.dip2px(m_Context, 10), 0, UIUtils.dip2px(m_Context, 10));
                holder.edit.setVisibility(View.GONE);
                holder.clear.setVisibility(View.GONE);
                holder.mark.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
                holder.switchbtn.setVisibility(View.GONE);
                holder.dividerTop.setVisibility(View.VISIBLE);
                holder.dividerTop.setBackgroundColor(ContextCompat.getColor(m_Context, R.color.COLOR_FFc7c7cc));
                holder.dividerBottom.setVisibility(View.VISIBLE);
                holder.badgeView.setVisibility(View.INVISIBLE);
                holder.dividerBottom.setBackgroundColor(ContextCompat.getColor(m_Context, R.color.COLOR_FFc7c7cc));
                RelativeLayout.LayoutParams settingParams = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
                settingParams.setMargins(0, 0, 0, 0);
                holder.dividerBottom.setLayoutParams(settingParams);
                // The empty listener replaces any click listener left on a recycled view, so
                // tapping a header never runs the action of the row that view last showed.
                holder.rlytSettingItem.setOnClickListener(v -> {

                });
            } else {
                // State 0 means disabled: grey text, a disabled switch and no badge.
                // setSwitchChanged and toDetail also return early for it, so a tap does nothing.
                if(settingInfo.getState() == 0){
                    holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.COLOR_FF6d6d72));
                    holder.value.setTextColor(ContextCompat.getColor(m_Context, R.color.COLOR_FF6d6d72));
                    holder.switchbtn.setEnabled(false);
                    holder.badgeView.setVisibility(View.INVISIBLE);
                } else {
                    // A detail colour of 0 means none was set, so the value text falls back to
                    // black.
                    if(settingInfo.getDetailLabelColor()!=0){
                        holder.value.setTextColor(ContextCompat.getColor(m_Context, settingInfo.getDetailLabelColor()));
                    }else {
                        holder.value.setTextColor(ContextCompat.getColor(m_Context, R.color.BLACK));
                    }

                    if(settingInfo.getShowBadge()==1){
                        holder.badgeView.setVisibility(View.VISIBLE);
                    }else {
                        holder.badgeView.setVisibility(View.INVISIBLE);
                    }

                    holder.title.setTextColor(ContextCompat.getColor(m_Context, R.color.BLACK));
                    holder.switchbtn.setEnabled(true);
                }
                holder.rlytSettingItem.setBackgroundColor(ContextCompat.getColor(m_Context, R.color.transparent));
                holder.title.setText(settingInfo.getTitle());
                holder.title.setPadding(UIUtils.dip2px(m_Context, 20), UIUtils.dip2px(m_Context, 10), 0, UIUtils.dip2px(m_Context, 10));
                holder.edit.setVisibility(View.VISIBLE);
                holder.clear.setVisibility(View.VISIBLE);
                holder.mark.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);
                holder.switchbtn.setVisibility(View.VISIBLE);
                holder.dividerTop.setVisibility(View.GONE);
                holder.dividerBottom.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams settingParams = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
                settingParams.setMargins(UIUtils.dip2px(m_Context, 20), 0, 0, 0);
                holder.dividerBottom.setLayoutParams(settingParams);

                final int value = settingInfo.getIsSwitch();
                if(value > 0){
                    // The listener is attached only to switch rows; it sends the new checked state
                    // to setSwitchChanged with this row's SettingInfo.
                    holder.switchbtn.setOnCheckedChangeListener((buttonView, isChecked) -> setSwitchChanged(settingInfo, isChecked));
                }
                holder.rlytSettingItem.setOnClickListener(v -> {
                    // The clear-cookie row also deletes and recreates the download temp
                    // directories before it clears cookies. Both clear rows act at once, without
                    // asking for confirmation.
                    if (settingInfo.getId() ==  SETTING_SUB_TAG_CLEAR_COOKIE_CACHE) {
                        FileUtils.getInstance(m_Context).deleteDownloadTempDirs();
                        FileUtils.getInstance(m_Context).createDownloadTempDirs();
                        deleteAllCookies(m_Context);
                    } else if (settingInfo.getId() == SETTING_SUB_TAG_CLEAR_HISTORY) {
                        deleteAllHistoryItem();
                    } else {
                        toDetail(settingInfo);
                    }
                });

                // 0: no switch, 1: switch off, 2: switch on
                switch (value) {
                    case 0 -> holder.switchbtn.setVisibility(View.GONE);

                    case 1 -> {
                        holder.edit.setVisibility(View.GONE);
                        holder.clear.setVisibility(View.GONE);
                        holder.mark.setVisibility(View.GONE);
                        holder.value.setVisibility(View.GONE);
                        holder.switchbtn.setVisibility(View.VISIBLE);
                        holder.switchbtn.setChecked(false);
                        return convertView;
                    }
                    case 2 -> {
                        holder.edit.setVisibility(View.GONE);
                        holder.clear.setVisibility(View.GONE);
                        holder.mark.setVisibility(View.GONE);
                        holder.value.setVisibility(View.GONE);
                        holder.switchbtn.setVisibility(View.VISIBLE);
                        holder.switchbtn.setChecked(true);
                        return convertView;
                    }
                }

                if (settingInfo.getIsChild() != 0) {
                    holder.mark.setVisibility(View.VISIBLE);
                    holder.edit.setVisibility(View.GONE);
                    holder.clear.setVisibility(View.GONE);
                    String content = settingInfo.getContent();
                    if (!TextUtils.isEmpty(content)) {
                        holder.value.setVisibility(View.VISIBLE);
                        if (settingInfo.getId() ==  SETTING_SUB_TAG_SIMULTANEOUS_DOWNLOADS) { //unlimit download concurrent
                            // Integer.parseInt turns the stored string into a number, so "0" shows
                            // the unlimited label and "3" shows 3. A non-numeric value would throw
                            // here.
                            if (Integer.parseInt(settingInfo.getContent()) == 0) {
                                holder.value.setText(getString(R.string.label_unlimited_concurrent_download));
                            } else {
                                holder.value.setText(settingInfo.getContent());
                            }
                        } else {
                            holder.value.setText(content);
                        }
                    } else {
                        holder.value.setVisibility(View.GONE);
                    }
                } else {
                    holder.mark.setVisibility(View.GONE);
                    holder.value.setVisibility(View.GONE);
                    String content = settingInfo.getContent();
                    if (!TextUtils.isEmpty(content)) {
                        holder.edit.setVisibility(View.VISIBLE);
                        holder.edit.setText(content);
                        if(settingInfo.getDetailLabelColor()!=0){
                            holder.edit.setTextColor(ContextCompat.getColor(m_Context, settingInfo.getDetailLabelColor()));
                        }else {
                            holder.edit.setTextColor(ContextCompat.getColor(m_Context, R.color.BLACK));
                        }
                        holder.clear.setVisibility(View.GONE);
                        // The validity and achievement rows show their text in the field but with
                        // editing disabled; both keep the same 10dp right margin as editable rows.
                        if (settingInfo.getId() == SETTING_SUB_TAG_VALIDITY_PERIOD || settingInfo.getId() ==  SETTING_SUB_TAG_RECOMMEND_ACHIEVEMENT) {
                            holder.edit.setEnabled(false);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.edit.getLayoutParams();
                            params.setMargins(0, 0, m_Context.getResources().getDimensionPixelSize(R.dimen.margin_10dp), 0);
                            holder.edit.setLayoutParams(params);
                        } else {
                            holder.edit.setEnabled(true);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.edit.getLayoutParams();
                            params.setMargins(0, 0, m_Context.getResources().getDimensionPixelSize(R.dimen.margin_10dp), 0);
                            holder.edit.setLayoutParams(params);
                            // On a send, done, go, next or search action, the keyboard is hidden
                            // and the home-page row saves the text as the default URL and rebuilds
                            // the list.
                            holder.edit.setOnEditorActionListener((v, actionId, event) -> {
                                if ((actionId == EditorInfo.IME_ACTION_SEND)
                                        || (actionId == EditorInfo.IME_ACTION_DONE)
                                        || (actionId == EditorInfo.IME_ACTION_GO)
                                        || (actionId == EditorInfo.IME_ACTION_NEXT)
                                        || (actionId == EditorInfo.IME_ACTION_SEARCH)
                                        || (event.getAction() == KeyEvent.KEYCODE_ENTER)) {
                                    hideSoftKeyboard(holder.edit);
                                    if (settingInfo.getId() == SETTING_SUB_TAG_HOME_PAGE) {
                                        PreferenceUtils.saveStringPref(m_Context, "PremiumBox", "DefaultUrl", holder.edit.getText().toString());
                                        refresh(position);
                                    }
                                    return true;
                                }
                                return false;
                            });
                            // Enter on a hardware keyboard saves the home page URL only if
                            // UIUtils.isValidUrl accepts it; otherwise it puts label_default_url
                            // back into the field and saves that instead. It then rebuilds through
                            // refresh.
                            holder.edit.setOnKeyListener((v, keyCode, event) -> {
                                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                    hideSoftKeyboard(holder.edit);
                                    if (settingInfo.getId() == SETTING_SUB_TAG_HOME_PAGE) {
                                        if (UIUtils.isValidUrl(holder.edit.getText().toString())) {
                                            PreferenceUtils.saveStringPref(m_Context, "PremiumBox", "DefaultUrl", holder.edit.getText().toString());
                                        } else {
                                            holder.edit.setText(getString(R.string.label_default_url));
                                            PreferenceUtils.saveStringPref(m_Context, "PremiumBox", "DefaultUrl", getString(R.string.label_default_url));
                                        }
                                        refresh(position);
                                    }
                                    return true;
                                }
                                return false;
                            });
                            // The same editor actions save the URL only after the isValidUrl
                            // check, falling back to the default URL, so an invalid entry is never
                            // stored as the home page.
                            holder.edit.setOnEditorActionListener((v, actionId, event) -> {
                                if ((actionId == EditorInfo.IME_ACTION_SEND)
                                        || (actionId == EditorInfo.IME_ACTION_DONE)
                                        || (actionId == EditorInfo.IME_ACTION_GO)
                                        || (actionId == EditorInfo.IME_ACTION_NEXT)
                                        || (actionId == EditorInfo.IME_ACTION_SEARCH)
                                        || (event.getAction() == KeyEvent.KEYCODE_ENTER)) {
                                    hideSoftKeyboard(holder.edit);
                                    if (settingInfo.getId() ==  SETTING_SUB_TAG_HOME_PAGE) {
                                        if (UIUtils.isValidUrl(holder.edit.getText().toString())) {
                                            PreferenceUtils.saveStringPref(m_Context, "PremiumBox", "DefaultUrl", holder.edit.getText().toString());
                                        } else {
                                            holder.edit.setText(getString(R.string.label_default_url));
                                            PreferenceUtils.saveStringPref(m_Context, "PremiumBox", "DefaultUrl", getString(R.string.label_default_url));
                                        }
                                        refresh(position);
                                    }
                                    return true;
                                }
                                return false;
                            });
                            // The clear button appears once the field has any text, and the right
                            // margin grows from 10dp to 36dp so the text does not run under that
                            // button; emptying the field reverses both.
                            TextWatcher textWatcher = new TextWatcher() {
                                @Override
                                public void afterTextChanged(Editable s) {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.edit.getLayoutParams();
                                    if (holder.edit.getText().toString().length() > 0) {
                                        holder.clear.setVisibility(View.VISIBLE);
                                        params.setMargins(0, 0, m_Context.getResources().getDimensionPixelSize(R.dimen.margin_36dp), 0);
                                    } else {
                                        holder.clear.setVisibility(View.GONE);
                                        params.setMargins(0, 0, m_Context.getResources().getDimensionPixelSize(R.dimen.margin_10dp), 0);
                                    }
                                    holder.edit.setLayoutParams(params);
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            };
                            holder.edit.addTextChangedListener(textWatcher);
                            holder.clear.setOnClickListener(view -> holder.edit.setText(""));
                        }
                    } else {
                        holder.edit.setVisibility(View.GONE);
                        holder.clear.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }

        /**
         * Turns a switch change into a boolean preference under the PremiumBox file plus any side
         * broadcast. The passcode row has no preference key, so it returns before saving and
         * leaves the lock state to PasscodeManagePasswordActivity and AppLockManager.
         */
        private void setSwitchChanged(final SettingInfo settingInfo, boolean bChecked){
            if (settingInfo == null) {
                return;
            }

            // A disabled row ignores switch changes even if the switch was toggled.
            if(settingInfo.getState() == 0){
                return;
            }

            String preferenceKey = "";
                switch (settingInfo.getId()){
                    case SETTING_SUB_TAG_SHOW_THUMBNAIL -> {
                        preferenceKey = "VideoThumbDisplay";
                        Intent intent = new Intent("com.selravik.box.refresh.content.list");
                        sendBroadcast(intent);
                    }
                    case SETTING_SUB_TAG_PASSCODE_LOCK -> {
                        // Opens the passcode screen with type 1 when a lock already exists and 0
                        // when it does not; the stored lock state is not changed here.
                        boolean bPasscodeLock = (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked());
                        Intent intent = new Intent(m_Context, PasscodeManagePasswordActivity.class);
                        intent.putExtra("type", bPasscodeLock ? 1 : 0);
                        startActivity(intent);
                    }
                    case SETTING_SUB_TAG_3G_DOWNLOADS -> {
                        preferenceKey = "3GDownload";

                        // Turning mobile downloads off pauses all download tasks only when mobile
                        // data is the only connection, because otherwise downloads can go on over
                        // another network.
                        if(!bChecked) {
                            if(NetworkUtils.hasOnlyMobileConnection(m_Context)) {
                                Intent intentSendMsg = new Intent();
                                intentSendMsg.setAction("com.selravik.box.downloadtask.all.pause");
                                sendBroadcast(intentSendMsg);
                            }
                        }
                    }
                    case SETTING_SUB_TAG_DOWNLOAD_THUMBNAIL -> preferenceKey = "ThumbDisplayOnDownloading";
                    case SETTING_SUB_TAG_BACKGROUND_PLAYBACK -> {
                        preferenceKey = "PlayingBackground";

                        // Turning background playback off sends the player-finished broadcast so
                        // that playback in progress ends.
                        if(!bChecked) {
                            Intent intentSendMsg = new Intent("com.selravik.box.player.finished");
                            sendBroadcast(intentSendMsg);
                        }
                    }
                    case SETTING_SUB_TAG_WEBPAGE_ADD -> {
                        Intent intent = new Intent("com.selravik.box.webpage.addbtn.show");
                        sendBroadcast(intent);
                        preferenceKey = "WebPageAddShow";
                    }
                    case SETTING_SUB_TAG_PLAY_RESUME -> preferenceKey = "FinishTimeMemo";
                    case SETTING_SUB_TAG_DOWNLOAD_FILE_RENAME -> preferenceKey = "DownloadFileRename";
                    default -> {}
                }

            if(TextUtils.isEmpty(preferenceKey)){
                return;
            }

            PreferenceUtils.saveBoolPref(m_Context, "PremiumBox", preferenceKey, bChecked);
            // The model is updated so that later rebinds of this recycled row show the new switch
            // position instead of the one the list was built with.
            settingInfo.setIsSwitch(bChecked ? 2 : 1);
        }

        /**
         * Sends a row tap to its action. Disabled rows and headers are ignored. The purchase rows
         * pass index 0, 1 or 2, and the web-view rows pass a WebViewType extra of 0 to 4 through
         * gotoActivity.
         */
        private void toDetail(final SettingInfo settingInfo) {
            if (settingInfo == null) {
                return;
            }
            if(settingInfo.getState() == 0){
                return;
            }
            if (settingInfo.getId() < 0) {
                return;
            }

            switch (settingInfo.getId()) {
                case SETTING_SUB_TAG_LIMIT_LICENSE -> startPurchaseActivity(0);

                case SETTING_SUB_TAG_HIDE_ADVERTISEMENT -> startPurchaseActivity(1);

                case SETTING_SUB_TAG_POST_TWITTER -> tweet();

                // Works only once per app process: it opens the store, schedules the review bonus
                // request if m_is_review is true, then sets isWritingReview so the rebuilt row is
                // disabled and the tab badge updates.
                case SETTING_SUB_TAG_FIVE_STAR_REVIEW -> {
                    if (!m_Application.isWritingReview) {
                        setReviewState(m_is_review);
                        m_Application.isWritingReview = true;
                        reloadWriteReviewCell();
                        PremiumBoxApplication.getContext().getTabActivity().updateSettingsActivityBadge();
                    }
                }

                // This row exists only when m_is_review was false at list build, so the tap opens
                // the store without scheduling the bonus request.
                case SETTING_SUB_TAG_REVIEW -> setReviewState(m_is_review);

                case SETTING_SUB_TAG_INVITATION_ID -> {
                    String tie_id = m_Application.getConfigExtraValue("twit_id", "");
                    // The invitation id is copied only when the clipboard service is available,
                    // but the copied message is shown either way.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText("invitation", tie_id);
                        clipboard.setPrimaryClip(clip);
                    }
                    UIUtils.showToast(m_Context, getString(R.string.message_twit_id_copy), Toast.LENGTH_SHORT);
                }

                case SETTING_SUB_TAG_TERM_OF_SERVICE -> {
                    Intent intent = new Intent();
                    intent.putExtra("WebViewType", 0);
                    gotoActivity(28741, intent, true);
                }

                case SETTING_SUB_TAG_PRIVACY -> {
                    Intent intent = new Intent();
                    intent.putExtra("WebViewType", 3);
                    gotoActivity(28741, intent, true);
                }

                case SETTING_SUB_TAG_HELP -> {
                    Intent intent = new Intent();
                    intent.putExtra("WebViewType", 2);
                    gotoActivity(28744, intent, true);
                }

                case SETTING_SUB_TAG_PASSCODE_CHANGE -> {
                    Intent intent = new Intent(m_Context, PasscodeManagePasswordActivity.class);
                    intent.putExtra("type", 2);
                    intent.putExtra("message", getString(R.string.passcode_enter_old_passcode));
                    startActivity(intent);
                }

                case SETTING_SUB_TAG_INFORMATION -> gotoActivity(28737, null, true);

                case SETTING_SUB_TAG_SIMULTANEOUS_DOWNLOADS -> gotoActivity(28738, null, true);

                case SETTING_SUB_TAG_FILE_STORAGE_LOCATION -> gotoActivity(28745, null, true);

                case SETTING_SUB_TAG_USER_AGENT -> gotoActivity(28746, null, true);

                case SETTING_SUB_TAG_STORE -> startPurchaseActivity(2);

                case SETTING_SUB_TAG_GESTURES -> gotoActivity(28748, null, true);

                case SETTING_SUB_TAG_ENQUIRY -> {
                    Intent intent = new Intent();
                    intent.putExtra("WebViewType", 1);
                    gotoActivity(28742, intent, true);
                }

                case SETTING_SUB_TAG_SHOW_VIDEO_AD -> {
                    // Availability is checked again at tap time, because the ad may have been used
                    // or stopped loading since the row was drawn.
                    if(m_Application.isVideoAdUseAvailable && IronSource.isRewardedVideoAvailable()) {
                        PremiumBoxApplication.getContext().getTabActivity().showRewardVideo();
                    }
                }

                case SETTING_SUB_TAG_RECOMMEND_APP -> {
                    Intent intent = new Intent();
                    intent.setAction("com.selravik.box.show.ad.webview");
                    sendBroadcast(intent);
                }

                case SETTING_SUB_TAG_RECOMMEND_INVITATION_ID -> showIOSStyleInputRecommendIdDialog();

                case SETTING_SUB_TAG_EXTRA_URL -> {
                    if (!TextUtils.isEmpty(settingInfo.getUrl())){
                        // A URL ending in target=_external goes to the external browser through
                        // UIUtils.startExternWebUrl; any other URL opens in the in-app web view
                        // with the row title.
                        if(settingInfo.getUrl().endsWith("target=_external")){
                            UIUtils.startExternWebUrl(m_Context,settingInfo.getUrl());
                        }else {
                            Intent extraIntent = new Intent();
                            extraIntent.putExtra("WebViewType", 4);
                            extraIntent.putExtra("WebViewTitle", settingInfo.getTitle());
                            extraIntent.putExtra("WebViewUrl", settingInfo.getUrl());
                            gotoActivity(28751, extraIntent, true);
                        }

                    }
                }

                default -> {}
            }
        }

        /**
         * From API 22 on, all cookies are cleared without a callback and flushed to storage. Older
         * devices use the deprecated CookieSyncManager sequence to clear all cookies and session
         * cookies and then sync. A confirmation toast follows either way.
         */
        private void deleteAllCookies(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                @SuppressWarnings("deprecation")
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                cookieSyncMngr.startSync();
                @SuppressWarnings("deprecation")
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }
            UIUtils.showToast(m_Context, getString(R.string.label_ok), 200);
        }

        private void deleteAllHistoryItem() {
            DatabaseManager.getInstance(m_Context).deleteAllHistoryItem();
            UIUtils.showToast(m_Context, getString(R.string.label_ok), 200);
        }
    }

    private static class SettingHolder {
        RelativeLayout rlytSettingItem;
        TextView		title;
        EditText		edit;
        RecycleExceptionImageView clear;
        RecycleExceptionImageView mark;
        TextView	    value;
        IOSSwitchButton	switchbtn;
        View dividerTop;
        View dividerBottom;
        View badgeView;
    }

    /**
     * Rebinds one row in place by giving the adapter the row's current child view, so the row
     * updates without a full notifyDataSetChanged. A row off screen gives a null child, so getView
     * builds an unattached view and nothing visible changes. Exceptions are caught and logged.
     */
    private void updateItemAtPosition(int position) {
        try {
            int visiblePosition = m_lvSetting.getFirstVisiblePosition();
            View view = m_lvSetting.getChildAt(position - visiblePosition);
            ListAdapter ad=m_lvSetting.getAdapter();
            ad.getView(position, view, m_lvSetting);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The rebuild is posted 1 ms later so it runs after the current key or editor callback
     * returns. Only the given row is rebound, unless the list has one row or fewer.
     */
    private void refresh(final int position) {
        m_Handler.postDelayed(() -> {
            setSettingList();
            if (m_lstSetting.size() <= 1) {
                m_adapterSetting.notifyDataSetChanged(); //すべての項目refresh
            } else {
                updateItemAtPosition(position);        //指定した位置のみrefresh
            }
        }, 1);
    }

    /**
     * Rebinds every position after a purchase. updateItemAtPosition has no effect on off-screen
     * positions, which pick up the new data when they are scrolled back into view.
     */
    private void refreshAll() {
        m_Handler.postDelayed(() -> {
            setSettingList();

            if (m_lstSetting.size() <= 1) {
                m_adapterSetting.notifyDataSetChanged(); //すべての項目refresh
            } else {
                for (int i = 0; i < m_lstSetting.size(); i ++) {
                    updateItemAtPosition(i); //指定した位置のみrefresh
                }
            }
        }, 1);
    }

    /**
     * Reacts to app broadcasts. Config and state changes rebuild the list, purchases rebind all
     * rows, and the tweet success broadcast claims the tweet bonus; the point-refresh broadcast
     * fetches server settings, and the video-reward broadcast updates that one row.
     */
    private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "com.selravik.box.setting.storage.location",
                        "com.selravik.box.change.simul.downloads",
                        "com.selravik.box.extension.of.term.status",
                        "com.selravik.box.setting.user.agent" -> {
                    try {
                        setSettingList();
                        setSettingAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                case "com.selravik.box.point.refresh" -> requestSettingInfos();

                // Registration may change product status, so the countdown is restarted while
                // usage time is limited and stopped once product-licensed, before the list is
                // rebuilt.
                case "com.selravik.box.device.regist.success" -> {
                    try {
                        if (!m_Application.isProduct()) {
                            handlerValidateTimeUpdate.removeCallbacks(runnableValidateTimeUpdate);
                            handlerValidateTimeUpdate.postDelayed(runnableValidateTimeUpdate, 1000);
                        } else {
                            handlerValidateTimeUpdate.removeCallbacks(runnableValidateTimeUpdate);
                        }
                        setSettingList();
                        setSettingAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                case "com.selravik.box.did.purchase.limit.release",
                        "com.selravik.box.did.purchase.hide.advertisement" -> refreshAll();

                case "com.selravik.box.setting.show.qa.view" -> {
                    try {
                        Intent intentWebView = new Intent();
                        intentWebView.putExtra("WebViewType", 1);

                        gotoActivity(28742, intentWebView, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

               // Claims the tweet bonus with request type 1. A response is split on triple tabs;
               // at least five fields are needed, field 2 equal to 0 means success, and field 4 is
               // the new validUseTime. twit_bonus_on_off is set to 0, so the list rebuilt after
               // the extension broadcast no longer shows the tweet row.
               case "com.selravik.box.tweet.success" -> {
                   showSpinner();
                   HttpRequestConnection httpRequest = new HttpRequestConnection(m_Context, new OnHttpResponseListener() {
                       @Override
                       public void onSuccess(String actionId, String result) {
                           hideSpinner();
                           String[] arrResult = result.split("\t\t\t");
                           if (arrResult.length < 5) {
                               return;
                           }
                           if (Integer.parseInt(arrResult[2]) == 0) {
                               PreferenceUtils.saveIntPref(m_Context, "PremiumBox", "validUseTime", Integer.parseInt(arrResult[4]));
                               PreferenceUtils.saveBoolPref(m_Context, "PremiumBox", "twitter", true);
                               PremiumBoxApplication.getContext().setConfigExtraValue("twit_bonus_on_off", 0);
                               String strSuccess = PremiumBoxApplication.getContext().getString(R.string.message_extend_success);
                               int timeValue = PremiumBoxApplication.getContext().getConfigExtraValue("twit_bonus_time", 86400);
                               String strMessage = String.format(strSuccess, UIUtils.getFreeTimeExtendMessage(timeValue, false));
                               UIUtils.showToast(PremiumBoxApplication.getContext(), strMessage, Toast.LENGTH_SHORT);

                               Intent intent = new Intent();
                               intent.setAction("com.selravik.box.extension.of.term.status");
                               sendBroadcast(intent);
                           }
                       }

                       @Override
                       public void onFailure(String actionId) {
                           hideSpinner();
                       }

                       @Override
                       public void onFailure(String actionId, int statusCode) {
                           hideSpinner();
                       }
                   });

                   httpRequest.requestAddBonusFreeTime(1, "");
               }

                case "com.selravik.box.video.reward.changed" -> reloadVideoRewardCell();
                default -> {}
            }
        }
    };

    private final Handler handlerValidateTimeUpdate = new Handler();
    /**
     * Ticks once a second while usage time is limited. Each tick lowers the stored validUseTime by
     * one, saves it and redraws the validity row; for example, 3725 becomes 3724. At 0 it keeps
     * polling without changing anything, so a new value from the server starts the countdown
     * again. Once product-licensed it stops for good.
     */
    Runnable runnableValidateTimeUpdate = new Runnable() {
        @Override
        public void run() {
            if (m_Application.isProduct()) {
                handlerValidateTimeUpdate.removeCallbacks(runnableValidateTimeUpdate);
            } else {
                int validUseTime = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "validUseTime", 0);
                if (validUseTime > 0) {
                    validUseTime --;
                    PreferenceUtils.saveIntPref(m_Context, "PremiumBox", "validUseTime", validUseTime);
                    reloadValidateTimeCell();
                    handlerValidateTimeUpdate.removeCallbacks(runnableValidateTimeUpdate);
                    handlerValidateTimeUpdate.postDelayed(runnableValidateTimeUpdate, 1000);
                } else {
                    handlerValidateTimeUpdate.removeCallbacks(runnableValidateTimeUpdate);
                    handlerValidateTimeUpdate.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Rebuilds only the video row, and only when the video bonus flag is on and the row is in the
     * list. Availability is checked again so the row enables or disables as the rewarded ad loads
     * or is used.
     */
    private void reloadVideoRewardCell() {
        boolean bEnable = m_Application.getConfigExtraValue("video_ad_play_bonus_on_off", 0) == 1;
        if(bEnable){
            String bonusTime = UIUtils.getFreeTimeExtendMessage(PremiumBoxApplication.getContext().getConfigExtraValue("video_ad_play_bonus_time", 600), true);
            int nCellPosition = m_lstSetting.indexOf(m_cellForVideoReward);
            if (nCellPosition < 0)
                return;
            m_cellForVideoReward = new SettingInfo(SETTING_SUB_TAG_SHOW_VIDEO_AD, getString(R.string.label_setting_show_ad), m_Application.isVideoAdUseAvailable && IronSource.isRewardedVideoAvailable() ? 1 : 0, bonusTime, 1, 0);
            m_cellForVideoReward.setDetailLabelColor(R.color.cell_detail_tint_color);
            m_cellForVideoReward.setShowBadge(m_Application.isVideoAdUseAvailable && IronSource.isRewardedVideoAvailable() ? 1 : 0);
            m_lstSetting.set(nCellPosition, m_cellForVideoReward);
            updateItemAtPosition(nCellPosition);
        }
    }

    /**
     * Replaces the review bonus row while the review bonus is still offered outside review mode.
     * Otherwise it removes the row, and the rebind then redraws whatever row now fills that
     * position.
     */
    private void reloadWriteReviewCell() {
        int nCellPosition = m_lstSetting.indexOf(m_cellForWriteReViewBonus);
        if (nCellPosition < 0)
            return;

        boolean bEnable = m_Application.getConfigExtraValue("review_bonus_on_off", 0) == 1;
        if (bEnable && !m_Application.isInReview()) {
            String sDays = UIUtils.getFreeTimeExtendMessage(PremiumBoxApplication.getContext().getConfigExtraValue("review_bonus_time", 86400), true);
            m_cellForWriteReViewBonus = new SettingInfo(SETTING_SUB_TAG_FIVE_STAR_REVIEW, getString(R.string.label_setting_review_5_stars), !m_Application.isWritingReview ? 1 : 0, sDays, 1, 0);
            m_cellForWriteReViewBonus.setDetailLabelColor(R.color.cell_detail_tint_color);
            m_cellForWriteReViewBonus.setShowBadge(1);
            m_lstSetting.set(nCellPosition, m_cellForWriteReViewBonus);
        } else {
            m_lstSetting.remove(nCellPosition);
        }
        updateItemAtPosition(nCellPosition);
    }

    private void reloadValidateTimeCell() {
        // The field is null when the list was built for a product-licensed app, so there is no
        // validity row to update.
        if (m_cellForValidateTime == null)
            return;
        String content = getFormatedTimeString(PreferenceUtils.getIntPref(this, "PremiumBox", "validUseTime", 0));
        int nCellPosition = m_lstSetting.indexOf(m_cellForValidateTime);
        if (nCellPosition < 0)
            return;
        m_cellForValidateTime = new SettingInfo(SETTING_SUB_TAG_VALIDITY_PERIOD, getString(R.string.label_expiration_date), 1, content, 0, 0);
        m_cellForValidateTime.setDetailLabelColor(R.color.COLOR_RED);
        m_lstSetting.set(nCellPosition, m_cellForValidateTime);
        updateItemAtPosition(nCellPosition);
    }


    /**
     * Formats a count of seconds with the largest unit that is not zero: 3725 gives 1 hour, 2
     * minutes, 5 seconds, 125 gives 2 minutes, 5 seconds, and 0 returns "0" followed by the
     * seconds label.
     */
    private String getFormatedTimeString(int time) {
        String content = "0" + getString(R.string.label_sec);
        if (time == 0) {
            return content;
        }

        int hours = time / 3600;
        int minutes = (time / 60) % 60;
        int seconds = time % 60;
        if (hours > 0) {
            content = String.format(getString(R.string.label_validity_period_hour), hours, minutes, seconds);
        } else if (minutes > 0) {
            content = String.format(getString(R.string.label_validity_period_min), minutes, seconds);
        } else {
            content = String.format(getString(R.string.label_validity_period_sec), seconds);
        }

        return content;
    }

    private void showIOSStyleInputRecommendIdDialog() {
        try {
            if (m_editableDialog != null) {
                m_editableDialog.dismiss();
                m_editableDialog = null;
            }
            // The dialog is created with getParent() as its context. Submitting an empty id shows
            // a warning and leaves this dialog open; a non-empty id closes it and sends request
            // type 5 with that id.
            m_editableDialog = new IOSStyleEditableDialog(getParent(), R.style.Theme_EditDialog, getString(R.string.label_invitation_id_title), "", getString(R.string.input_invitation_id_placeholder), new OnIOSStyleEditableDialogButtonClickListener() {
                @Override
                public void onCancel() {
                    if (m_editableDialog != null) {
                        m_editableDialog.dismiss();
                        m_editableDialog = null;
                    }
                }

                @Override
                public void onOk(String strRecommendInviteUrl) {
                    if (TextUtils.isEmpty(strRecommendInviteUrl)) {
                        showIOSStyleInformationMessageDialogWithTitle(getString(R.string.title_warning), getString(R.string.invitation_id_no_exist), true);
                        return;
                    }
                    if (m_editableDialog != null) {
                        m_editableDialog.dismiss();
                        m_editableDialog = null;
                    }

                    HttpRequestConnection httpRequest = new HttpRequestConnection(m_Context, new OnHttpResponseListener() {
                        @Override
                        public void onSuccess(String actionId, String result) {

                            String[] arrResult = result.split("\t\t\t");
                            if (arrResult.length < 5) {
                                return;
                            }

                            // On status 0 the new time is saved, the recommend preference is
                            // marked, and twit_rcd_on is set to 0, so the invite row is left out
                            // after the extension broadcast rebuilds the list. An HTTP failure
                            // shows the no-such-id error.
                            if (Integer.parseInt(arrResult[2]) == 0) {
                                PreferenceUtils.saveIntPref(m_Context, "PremiumBox", "validUseTime", Integer.parseInt(arrResult[4]));
                                PreferenceUtils.saveBoolPref(m_Context, "PremiumBox", "recommend", true);
                                PremiumBoxApplication.getContext().setConfigExtraValue("twit_rcd_on", 0);
                                String strSuccess = PremiumBoxApplication.getContext().getString(R.string.message_extend_success);
                                int timeValue = PremiumBoxApplication.getContext().getConfigExtraValue("twit_rcd_bonus_time", 86400);
                                String strMessage = String.format(strSuccess, UIUtils.getFreeTimeExtendMessage(timeValue, false));
                                UIUtils.showToast(PremiumBoxApplication.getContext(), strMessage, Toast.LENGTH_SHORT);
                                Intent intent = new Intent();
                                intent.setAction("com.selravik.box.extension.of.term.status");
                                sendBroadcast(intent);
                            }
                        }

                        @Override
                        public void onFailure(String actionId) {
                            showIOSStyleInformationMessageDialogWithTitle(getString(R.string.title_error), getString(R.string.invitation_id_no_exist), true);
                        }

                        @Override
                        public void onFailure(String actionId, int statusCode) {
                            showIOSStyleInformationMessageDialogWithTitle(getString(R.string.title_error), getString(R.string.invitation_id_no_exist), true);
                        }
                    });

                    httpRequest.requestAddBonusFreeTime(5, strRecommendInviteUrl);
                }
            });
            m_editableDialog.show();
            Window dialogWindow = m_editableDialog.getWindow();
            if (dialogWindow == null) {
                return;
            }
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = UIUtils.getDialogSize(this);
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches server settings. While a purchase is in progress it tries again every 5000 ms. It
     * also returns at once if a request is already in flight, or if the app is both
     * product-licensed and ad-free, since then no server value changes the screen.
     */
    private void requestSettingInfos() {
        if (m_Application.isPurchasing) {
            m_Handler.postDelayed(this::requestSettingInfos, 5000L);
            return;
        }
        if (m_isGettingInfo)
            return;

        if (m_Application.isProduct() && m_Application.isAdOff())
            return;

        HttpRequestConnection httpRequest = new HttpRequestConnection(m_Context, new OnHttpResponseListener() {
            @Override
            public void onSuccess(String actionId, String result) {
                String[] arrResult = result.split("\t\t\t");
                // The in-flight flag is cleared before the length check, so a short response still
                // allows the next request.
                m_isGettingInfo = false;
                if (arrResult.length < 5) {
                    return;
                }

                // Field 2 can only switch product status on; any other value leaves the current
                // status, so a licensed app is never downgraded here.
                if (arrResult[2].equals("1")) {
                    m_Application.setProduct(true);
                }
                int nValidUseTime = Integer.parseInt(arrResult[3]);
                PreferenceUtils.saveIntPref(m_Context, "PremiumBox", "validUseTime", nValidUseTime);

                try {
                    JSONObject config_extra = new JSONObject(arrResult[4]);
                    Iterator<String> keys = config_extra.keys();
                    Map<String, Object> configExtra = m_Application.getConfigExtra();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = config_extra.get(key);
                        // The bonus toast is computed before this key is written back, so the old
                        // count is still the earlier value. For example, an old count of 2, a new
                        // count of 5 and twit_rcd_own_bonus 3600 give 3 × 3600 = 10800 in the
                        // message.
                        if (key.equals("twit_rcd_cnt")) {
                            int oldRecommend = PremiumBoxApplication.getContext().getConfigExtraValue("twit_rcd_cnt", 0);
                            int newRecomend = Integer.parseInt(value.toString());
                            int addRecommend = newRecomend - oldRecommend;
                            if(addRecommend>0){
                                int newAddRecommend = addRecommend * Integer.parseInt(config_extra.get("twit_rcd_own_bonus").toString());
                                String strMessage = String.format(PremiumBoxApplication.getContext().getString(R.string.message_extend_success), UIUtils.getFreeTimeExtendMessage(newAddRecommend, false));
                                if (!TextUtils.isEmpty(strMessage)) {
                                    UIUtils.showToast(PremiumBoxApplication.getContext(), strMessage, Toast.LENGTH_SHORT);
                                }
                            }
                        }

                        // Each server key overwrites the application's shared config map in place,
                        // so every later getConfigExtraValue call, including the rebuild below,
                        // sees the new values.
                        configExtra.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The update dialog is shown at most once per app process; when it is not shown,
                // the guide-app check runs instead, so the two dialogs never open from the same
                // response.
                if (m_Application.getConfigExtraValue("need_update", 0) == 1 && !m_Application.isNewVersionShowed) {
                    showNewVersionDialog();
                    m_Application.isNewVersionShowed = true;
                } else {
                    checkGuideAppVersion();
                }

                // hidead_flg 1 turns ads off and 0 turns them on. The default of 2 applies when
                // the key is missing, and leaves the current ad-off state unchanged.
                if (m_Application.getConfigExtraValue("hidead_flg", 2) == 1) { // 0: off, 1: on
                    m_Application.setAdOff(true);
                } else if (m_Application.getConfigExtraValue("hidead_flg", 2) == 0) {
                    m_Application.setAdOff(false);
                }
                setSettingList();
                setSettingAdapter();
            }

            @Override
            public void onFailure(String actionId) {
                m_isGettingInfo = false;
            }

            @Override
            public void onFailure(String actionId, int statusCode) {
                m_isGettingInfo = false;
            }
        });

        // The in-flight flag is set only when requestGetSettingInfo reports that the request was
        // started; otherwise no callback would ever clear it.
        if (httpRequest.requestGetSettingInfo()) {
            m_isGettingInfo = true;
        }
    }

    /**
     * Decides whether to offer the recommend-app bonus. It is off while the advertising web view
     * is showing or when app_url is empty. Otherwise the text after the last question mark in
     * app_url names a boolean preference, and the row is offered only while that preference is not
     * yet true.
     */
    private boolean isRecommendAppEnabled(){
        if(PremiumBoxApplication.getContext().getAdvertisingWebviewShow())
            return false;
        String urlStr = PremiumBoxApplication.getContext().getConfigExtraValue("app_url", "");
        if (TextUtils.isEmpty(urlStr))
            return false;
        String keyStr = "";
        if(urlStr.contains("?")&&urlStr.lastIndexOf("?") < urlStr.length() - 1)
            keyStr = urlStr.substring(urlStr.lastIndexOf("?") + 1);
        return !PreferenceUtils.getBoolPref(m_Context,"PremiumBox",keyStr,false);
    }

    /**
     * Always opens the store listing; the bonus request is scheduled 60 seconds later only when
     * the review bonus row is in use.
     */
    private void setReviewState(boolean is_extend_on_review) {
        gotoGooglePlayStore();
        if (is_extend_on_review) {
            handlerWriteReview.postDelayed(runnableWriteReview, 60 * 1000);
        }
    }

    private final Handler handlerWriteReview = new Handler();
    /**
     * Sends bonus request type 2 with this activity as the response listener once the delay has
     * passed.
     */
    private final Runnable runnableWriteReview = () -> {
        HttpRequestConnection httpRequest = new HttpRequestConnection(m_Context, SettingActivity.this);
        httpRequest.requestAddBonusFreeTime(2, "");
    };

    /**
     * Picks the Japanese icon when the device language value contains "ja" and the English one
     * otherwise. It writes that icon as a PNG to the images data directory once, then opens
     * TwitterActivity with the tweet text and twit_id.
     */
    private void tweet(){
        String  currentDateTimeString = DateUtils.getCurrentLanguageDevice();
        int 				twitterIconResId	= R.drawable.twittericon_en;
        if (currentDateTimeString.contains("ja")) {
            twitterIconResId = R.drawable.twittericon_jp;
        }

        Bitmap twitterIcon  = BitmapFactory.decodeResource(getResources(), twitterIconResId);
        File imageDir = FileUtils.getInstance(m_Context).creatDataDir("images");
        File twitterIconFile = currentDateTimeString.contains("ja") ? new File(imageDir, "twittericon_jp.png") : new File(imageDir, "twittericon_en.png");
        if (!twitterIconFile.exists()) {
            try {
                FileOutputStream fos = new FileOutputStream(twitterIconFile);
                twitterIcon.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent intentTwitter = new Intent();
        intentTwitter.setClass (SettingActivity.this, TwitterActivity.class);
        intentTwitter.putExtra("twitterMessage", getString(R.string.message_app_tweet));
        intentTwitter.putExtra("twitterImagePath", "");
        intentTwitter.putExtra("twitterID", m_Application.getConfigExtraValue("twit_id", ""));
        startActivity(intentTwitter);
    }

    /**
     * The first button of the guide-app dialog closes it and opens the guide URL saved from the
     * server response; the second only closes it.
     */
    @Override
    public void onButton1Click(int tag) {
        hideMessageDialogWith2Buttons();
        toGuideApp();
    }

    @Override
    public void onButton2Click(int tag) {
        hideMessageDialogWith2Buttons();
    }

    private void toGuideApp() {
        if (TextUtils.isEmpty(m_guide_app_url))
            return;
        IntentUtils.openHtmlFile(this, m_guide_app_url);
    }

    /**
     * Asks for guide-app info only when the config guide_app_ver is newer than the stored version.
     * guide_app_show stays true until a well-formed response arrives.
     */
    private void checkGuideAppVersion() {
        int guide_app_old_version = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "guide_app_version", 0);
        int guide_app_version = m_Application.getConfigExtraValue("guide_app_ver", 0);
        if (guide_app_old_version >= guide_app_version)
            return;

        PreferenceUtils.saveBoolPref(m_Context, "PremiumBox", "guide_app_show", true);

        HttpRequestConnection httpRequest = new HttpRequestConnection(m_Context, new OnHttpResponseListener() {
            @Override
            public void onSuccess(String actionId, String result) {
                String[] arrResult = result.split("\t\t\t");
                if (arrResult.length < 3) {
                    return;
                }

                String guide_app_info = arrResult[2];
                if (TextUtils.isEmpty(guide_app_info)) {
                    return;
                }
                // The -1 limit keeps trailing empty fields, so a response with empty button texts
                // still has all seven fields. Fields 1 to 6 hold the title, content, URL, yes
                // text, no text and version.
                String[] guide_app_infos = guide_app_info.split("\t\t", -1);
                if (guide_app_infos.length < 7) {
                    return;
                }

                PreferenceUtils.saveBoolPref(m_Context, "PremiumBox", "guide_app_show", false);
                String title = guide_app_infos[1];
                String content = guide_app_infos[2];
                m_guide_app_url = guide_app_infos[3];
                String yes_button_text = guide_app_infos[4];
                String no_button_text = guide_app_infos[5];
                String version = guide_app_infos[6];

                int guide_app_version = PreferenceUtils.getIntPref(m_Context, "PremiumBox", "guide_app_version", 0);
                if (guide_app_version >= Integer.parseInt(version)) {
                    return;
                }
                // The version is saved before the dialog opens, so each guide version is offered
                // only once, even if the user dismisses it.
                PreferenceUtils.saveIntPref(m_Context, "PremiumBox", "guide_app_version", Integer.parseInt(version));
                showMessageDialogWith2Buttons(title, content, yes_button_text, no_button_text, SettingActivity.this, -1);
            }

            @Override
            public void onFailure(String actionId) {
            }

            @Override
            public void onFailure(String actionId, int statusCode) {
            }
        });

        httpRequest.requestGetGuideAppInfo();

    }

    private void showNewVersionDialog() {
        showIOSStyleMessageDialog(getString(R.string.label_notification),
                getString(R.string.message_update_new_version),
                new OnIOSStyleMessageDialogButtonClickListener() {
            @Override
            public void onOk() {
                gotoGooglePlayStore();
            }

            @Override
            public void onCancel() {
            }

        });
    }

    /**
     * Opens this app's store listing through the market scheme. Any exception from startActivity,
     * such as no app handling that scheme, is caught and logged.
     */
    private void gotoGooglePlayStore() {
        try {
            Intent intent = new Intent();
            {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.selravik.box"));
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
