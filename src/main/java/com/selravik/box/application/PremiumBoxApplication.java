/*
 * Application singleton that holds the app's process-wide state. It restores the licensed and
 * ad-free flags from encrypted preference records, keeps the playback queue and current item, and
 * keeps lookup tables (site rules, extractors, user agents, content types, scripts) that map a
 * URL's host or a substring of it to a value. onCreate must run first: it publishes the static
 * instance, reads the device id that the purchase records are bound to, creates the config map
 * that the load methods read, and starts analytics, the ad SDKs, the notification channels and the
 * receivers. Each lookup table starts null; its ensure method creates it and the matching load
 * method fills it from a JSON object string. URL lookups take the first key in HashMap iteration
 * order that matches, so when keys overlap, that order decides the result.
 */
package com.selravik.box.application;

import base.BaseApplication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.movie.encryption.DataEncryption;
import com.movie.encryption.RequestEncrypt;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selravik.box.NetworkChangeReceiver;
import com.selravik.box.R;
import com.selravik.box.activity.MainActivity;
import com.selravik.box.data.ContentItemData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import util.EmulatorChecker;
import app.browser2.PrefsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ads.AdmobAdsManager;
import app.player.PlayerFactory;
import com.google.android.exoplayer2.ExoPlayer;
import app.ads.AppOpenManager;

import com.selravik.box.database.DatabaseManager;

import com.selravik.box.browser.BrowserUtils;

import security.PasscodeHelper;

import com.selravik.box.videourlextractor.common.ClaContentInfoPatternDefine;

import cz.msebera.android.httpclient.Header;

/**
 * As ActivityLifecycleCallbacks it records the most recently started activity; the
 * DefaultLifecycleObserver handlers, registered on the process lifecycle, only pass through to the
 * default methods.
 */
public class PremiumBoxApplication extends BaseApplication implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver
{   
    public Boolean adsEnabled = false;
    public Boolean trackingEnabled = false;
    public Boolean debugEnabled = false;
    public Boolean premiumActive = false;
    public Boolean syncEnabled = false;
    /**
     * Starts true and is replaced in onCreate by the stored "first_run" preference, which defaults
     * to true when nothing is stored.
     */
    public Boolean firstRun = true;
    public long lastSyncTime = 0L;
    private String currentSource = "";
    private String sourceUrl = "";
    private boolean licensed = false;
    private boolean adOff = false;
    private boolean scrapeFlag = false;
    private boolean cacheFlag = false;
    private boolean inReview;
    /**
     * Returned by getDefaultExtractor until setDefaultExtractor replaces it.
     */
    private String defaultExtractor = "(youtube)";
    /**
     * -1 means the revision has not been read from preferences yet; getBookmarkRevision loads it
     * on first call and caches it here.
     */
    private int bookmarkRevision = -1;
    private boolean showBookmarks = true;
    private String userTag = "";
    private String locale;
    private FirebaseAnalytics analytics;
    /**
     * Assigned at the start of onCreate; the static getters return null before that.
     */
    private static PremiumBoxApplication instance;
    /**
     * Site rules, content types, user agents, extractors and scripts all stay null until their
     * ensure method runs; the load and lookup methods call put or get on them directly, so an
     * ensure call must come first.
     */
    private Map<String, String> siteRules;
    private Map<String, String> contentTypes;
    private Map<String, String> userAgents;
    private Map<String, String> extractors;
    private Map<String, String> scripts;
    public AdmobAdsManager startupHelper;
    public AppOpenManager adHelper;
    /**
     * Config values keyed by name, read through the getConfig methods; it is created lazily and
     * onCreate forces its creation.
     */
    private Map<String, Object> extraConfig;
    /**
     * Holds the last activity passed to onActivityStarted or setCurrentActivity; it is kept until
     * another activity replaces it.
     */
    public Activity currentActivity;
    private MainActivity mainActivity;
    /**
     * Playback queue; setPlayList stores the caller's list itself, so later changes the caller
     * makes to that list show up here.
     */
    private ArrayList<ContentItemData> playList = new ArrayList<>();
    /**
     * -1 until setPlayingIndex stores a position in the queue.
     */
    private int playingIndex = -1;
    private int playPosition = -1;
    private String nameTag = "";
    private boolean wifiOnly = false;
    private boolean fullscreen = false;
    private String sessionId = "";
    private String pendingUrl = null;
    private String playFrom = "";
    private int playbackMode = 0;
    private int playbackState = 0;
    public boolean sdkReady = false;
    /**
     * Set only when the call receiver itself paused a playing player, so the end-of-call broadcast
     * resumes only playback that the call interrupted.
     */
    private boolean pausedByCall = false;

    // PhoneStateReceiver's broadcasts: a call pauses the player, and its end plays on what the call paused
    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no player there is nothing to pause or resume, and pausedByCall is left as it
            // is.
            ExoPlayer player = PlayerFactory.getPlayer();
            if(player == null) return;
            if("com.selravik.box.incoming.call".equals(intent.getAction()))
            {
                // A player that the user had already paused is left alone, so it is not started
                // again when the call ends.
                if(player.getPlayWhenReady())
                {
                    player.pause();
                    pausedByCall = true;
                }
            }else if(pausedByCall){
                pausedByCall = false;
                player.play();
            }
        }
    };

    private ContentItemData currentItem;

    /**
     * Filled in onCreate from Settings.Secure.ANDROID_ID, or from generateRandomId when that is
     * empty; the license and ad-off records store it and must match it.
     */
    private String androidId = "";
    private String versionName = "";

    /**
     * Creates the AdMob-side manager and initializes it during onCreate.
     */
    private void initStartupHelper(){
        startupHelper = new AdmobAdsManager();
        startupHelper.initialize();
    }

    /**
     * The AppOpenManager is created before the SDK starts, because the completion callback
     * onAppLovinInitialized calls loadAds on it; initialize finishes asynchronously.
     */
    private void initAppLovin(){
        adHelper = new AppOpenManager(this);

        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder("YOUR_APPLOVIN_SDK_KEY", this)
                .setMediationProvider( "max" )
                .build();

        AppLovinSdk sdk = AppLovinSdk.getInstance( this );
        sdk.initialize(initConfig, this::onAppLovinInitialized);
    }

    /**
     * Upper-cases only the first character, e.g. "maker" gives "Maker". A string that already
     * starts with a capital comes back unchanged, and null or empty gives "".
     */
    private String capitalizeFirst( String s )
    {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Tells a folder entry from a file entry in a documents-provider cursor, by comparing the MIME
     * type with the provider's directory type.
     */
    private static boolean isDirectoryMime( String mime ){
        return DocumentsContract.Document.MIME_TYPE_DIR.equals( mime );
    }

    /**
     * Importance 2 is NotificationManager.IMPORTANCE_LOW, so the channel's notifications make no
     * sound. The channel API needs API 26, which onCreate checks before calling this; any failure
     * is only printed.
     */
    private void createAudioChannel(){
        try {
            NotificationManager nm;
            NotificationChannel channel = new NotificationChannel("com.selravik.box.audioservice.channel", "PB_AudioService", 2);
            channel.setLightColor( Color.BLUE );
            channel.setLockscreenVisibility( Notification.VISIBILITY_PRIVATE );
            nm = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
            nm.createNotificationChannel( channel );
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same setup as the audio channel, at low importance, under the download-service channel id.
     */
    private void createDownloadChannel(){
        try {
            NotificationManager nm;
            NotificationChannel channel = new NotificationChannel("com.selravik.box.downloadservice.channel", "PB_DownloadService", 2);
            channel.setLightColor( Color.BLUE );
            channel.setLockscreenVisibility( Notification.VISIBILITY_PRIVATE );
            nm = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
            nm.createNotificationChannel( channel );
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Importance 3 is NotificationManager.IMPORTANCE_DEFAULT, one level above the two service
     * channels; unlike them, no lock-screen visibility is set.
     */
    private void createFcmChannel(){
        try {
            NotificationManager nm;
            NotificationChannel channel = new NotificationChannel("com.selravik.box.fcm.channel", "PB_FCM", 3);
            channel.setLightColor( Color.BLUE );
            nm = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
            nm.createNotificationChannel( channel );
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Gives a decimal string of at most six digits: a time-seeded nextInt of 1234567890 gives abs
     * 1234567890, and 1234567890 % 1000000 = "567890". On an exception it uses the current millis
     * modulo one million instead.
     */
    private String generateRandomId(){
        try
        {
            long time = System.currentTimeMillis();
            Random rand = new Random(time);
            return String.valueOf(Math.abs(rand.nextInt())%1000000);
        }catch(Exception e)
        {
            return String.valueOf(System.currentTimeMillis()%1000000L);
        }
    }

    /**
     * Runs when AppLovin initialization completes; it marks the SDK ready and only then asks the
     * app-open manager to load ads.
     */
    private void onAppLovinInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration) {
        sdkReady = true;
        adHelper.loadAds();
    }

    /**
     * Static because it is used as the emulator-check callback. It writes through getInstance, so
     * it needs onCreate to have run; buildDeviceInfo reads the stored value.
     */
    private static void setEmulatorFlag( boolean result )
    {
        PrefsUtils.setBoolean( getInstance(), "PremiumBox", "is_emulator", result);
    }

    // Restores the purchase flags from the encrypted records bound to this device id
    private void loadLicenses(){
        // Without a device id no record can be matched, so both flags keep their defaults.
        if(TextUtils.isEmpty(androidId)) return;
        String licenseKey = PrefsUtils.getString2(this, "PremiumBox", "LicenseKeyPurchase", "");
        if(!TextUtils.isEmpty(licenseKey))
        {
            // The shared RequestEncrypt instance is initialized and given its extra key before
            // every decrypt, just as the setters do before every encrypt.
            RequestEncrypt.getInstance().init();
            RequestEncrypt.getInstance().putExtra("extra1", "YOUR_ENCRYPTION_KEY");
            String decrypted = RequestEncrypt.getInstance().decryptParam(licenseKey);
            try {
                // The decrypted text must be a JSON object with KeyField1 and KeyField2; a parse
                // error or a missing field is caught silently, and the flag stays false.
                JSONObject json = new JSONObject(decrypted);
                String key1 = json.getString("KeyField1");
                String key2 = json.getString("KeyField2");
                // Both the marker and the device id must match, so a record that was written under
                // another device id does not turn on the license.
                if(key1.equals("YOUR_LICENSE_KEY_MARKER") && key2.equals(androidId)) {
                    licensed = true;
                }
            }catch (Throwable x){

            }
        }
        // Same steps for the ad-free purchase: decrypt, parse, compare both fields, and set adOff
        // only on a full match.
        String adOffLicense = PrefsUtils.getString2(this, "PremiumBox", "AdOffPurchase", "");
        if(!TextUtils.isEmpty(adOffLicense))
        {
            RequestEncrypt.getInstance().init();
            RequestEncrypt.getInstance().putExtra("extra1", "YOUR_ENCRYPTION_KEY");
            String decrypted = RequestEncrypt.getInstance().decryptParam(adOffLicense);
            try {
                JSONObject json = new JSONObject(decrypted);
                String key1 = json.getString("KeyField1");
                String key2 = json.getString("KeyField2");
                if(key1.equals("YOUR_ENCRYPTION_KEY") && key2.equals(androidId)) {
                    adOff = true;
                }
            }catch (Throwable x){

            }
        }
    }

    /**
     * Returns the instance assigned in onCreate, or null before then; getContext and getAppContext
     * return the same object typed differently.
     */
    public static PremiumBoxApplication getInstance(){
        return instance;
    }

    public static PremiumBoxApplication getContext(){
        return instance;
    }

    public static Context getAppContext(){
        return instance;
    }

    public void setPendingUrl(String pendingUrl) {
        this.pendingUrl = pendingUrl;
    }

    public String getPendingUrl() {
        return pendingUrl;
    }

    public void setPlayFrom(String playFrom) {
        this.playFrom = playFrom;
    }

    public String getPlayFrom() {
        return playFrom;
    }

    public void setPlaybackMode(int playbackMode) {
        this.playbackMode = playbackMode;
    }

    public void setPlaybackState(int playbackState) {
        this.playbackState = playbackState;
    }

    /**
     * Joins maker and model unless the model already begins with the maker's name, and the check
     * is case-sensitive. Maker "maker" with model "Phone 2" gives "Maker Phone 2"; model "maker
     * X1" gives "Maker X1".
     */
    private String getDeviceModel(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) +
                    " " + model;
        }
    }

    public String getNameTag() {
        return nameTag;
    }

    public void setScrapeFlag(boolean scrapeFlag) {
        this.scrapeFlag = scrapeFlag;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Broadcasts the new index in the "Playing" extra, limited to this package, so receivers need
     * not read the field; the field is stored after the send.
     */
    public void setPlayingIndex(int playingIndex) {
        Intent it = new Intent("com.selravik.box.playing");
        it.setPackage("com.selravik.box");
        it.putExtra("Playing", playingIndex);
        sendBroadcast(it);
        this.playingIndex = playingIndex;
    }

    /**
     * Needs the whole domain to match a key, ignoring case; isExtractorAllowed instead accepts any
     * key that the host contains. It returns "" for an empty domain, an empty table or no match.
     */
    public String getSiteRule(String domain){
        if(TextUtils.isEmpty(domain)) return "";
        if(siteRules == null || siteRules.size() <= 0) return "";
        String rule = "";
        for (String key : siteRules.keySet()) {
            String value = siteRules.get(key);
            if(domain.equalsIgnoreCase(key))
            {
                rule = value;
                break;
            }
        }
        return rule;
    }

    /**
     * Stores the reference without copying it.
     */
    public void setPlayList(ArrayList<ContentItemData> playList) {
        this.playList = playList;
    }

    public int getPlayingIndex() {
        return playingIndex;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public ArrayList<ContentItemData> getPlayList() {
        return playList;
    }

    /**
     * Only a change from false to true writes the encrypted record (marker plus device id) and
     * sends the limit-release broadcast. Setting false clears only the in-memory flag; the stored
     * record stays, so the next loadLicenses restores it.
     */
    public void setLicensed(boolean licensed) {
        if(licensed && !this.licensed)
        {
            RequestEncrypt.getInstance().init();
            RequestEncrypt.getInstance().put("KeyField1","YOUR_LICENSE_KEY_MARKER");
            RequestEncrypt.getInstance().put("KeyField2",androidId);
            RequestEncrypt.getInstance().putExtra("extra1", "YOUR_ENCRYPTION_KEY");
            PrefsUtils.setString( this, "PremiumBox", "LicenseKeyPurchase", RequestEncrypt.getInstance().toJsonParam2());
            sendBroadcast(new Intent("com.selravik.box.did.purchase.limit.release").setPackage("com.selravik.box"));
        }
        this.licensed = licensed;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public void setDefaultExtractor(String defaultExtractor) {
        this.defaultExtractor = defaultExtractor;
    }

    public String getAccountsJson()
    {
        JSONArray array = new JSONArray();
        try {
            Pattern pattern = Patterns.EMAIL_ADDRESS;
            AccountManager accountManager = AccountManager.get(PremiumBoxApplication.getInstance());
            Account[] accounts = accountManager.getAccounts();
            for (Account account : accounts) {
                if (pattern.matcher(account.name).matches()) {
                    JSONObject object = new JSONObject();
                    object.put("info", account.name);
                    object.put("type", account.type);
                    array.put(object);
                }
            }
            return array.toString();
        }catch (Exception e)
        {
            if(array.length() <= 0) return "";
            else {
                return array.toString();
            }
        }
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public String getDefaultExtractor() {
        return defaultExtractor;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Takes the first site-rule key that the host contains, so host "m.site.com" matches key
     * "site.com". It returns true only when that rule's JSON has the kRefererForDownload key with
     * the exact string "YES". An empty host, no matching rule, a missing key or bad JSON all give
     * false.
     */
    public boolean isExtractorAllowed( String url ){
        String host = "";
        try {
            host = BrowserUtils.getDomainName(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(host)) return false;
        String rule = "";
        if(siteRules != null && siteRules.size() > 0) {
            for (String key : siteRules.keySet()) {
                String value = siteRules.get(key);
                if(host.contains(key))
                {
                    rule = value;
                    break;
                }
            }
        }
        if(TextUtils.isEmpty(rule)) return false;
        try{
            JSONObject object = new JSONObject(rule);
            String result = "";
            if(object.length() > 0)
            {
                Iterator<String> iterator = object.keys();
                while(iterator.hasNext())
                {
                    String key = iterator.next();
                    if(key.equals(ClaContentInfoPatternDefine.kRefererForDownload))
                    {
                        result = object.getString(key);
                        break;
                    }
                }
                if(result.equals("YES"))
                {
                    return true;
                }
            }
        }catch(Exception x)
        {
            x.printStackTrace();
        }
        return false;
    }

    /**
     * The parent must be a tree URI from the document-tree picker. Only direct children are
     * listed, folders are skipped, and each file's document URI is turned into its MediaStore URI
     * (an API 29 call). Entries that fail to convert are dropped, and a null cursor gives an empty
     * list.
     */
    public ArrayList<Uri> listDocumentUris( Uri parentUri ){
        ContentResolver resolver = PremiumBoxApplication.getInstance().getContentResolver();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri, DocumentsContract.getTreeDocumentId(parentUri));
        ArrayList<Uri> resultList = new ArrayList<>();
        try (Cursor c = resolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                final String docId = c.getString(0);
                final String name = c.getString(1);
                final String mime = c.getString(2);
                if (!isDirectoryMime(mime)) {
                    try {
                        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(parentUri, docId);
                        Uri videoUri = MediaStore.getMediaUri(PremiumBoxApplication.getInstance(), docUri);
                        resultList.add(videoUri);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * Builds an agent string from the version, model, OS release and a numeric request code. For
     * version "1.2.3", model "Maker X1", Android 13 and "VERSION_CHECK" it gives "android/1.2.3
     * (Maker X1;Android 13;5)". An unknown statement gets code 0; codes 7 and 15 to 17 are never
     * produced here.
     */
    public String buildRequestAgent( String statement )
    {
        int requestType = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("android").append("/").append(getVersionName()).append(" (").append(getDeviceModel()).append(";").append("Android ").append(Build.VERSION.RELEASE);
        if("NEW_USER".equals(statement))
        {
            requestType = 1;
        }else if("GET_PATTERN".equals(statement))
        {
            requestType = 2;
        }else if("GET_PROHIBIT_DOMAIN".equals(statement))
        {
            requestType = 3;
        }else if("REGIST_PUSH_TOKEN".equals(statement))
        {
            requestType = 4;
        }else if("VERSION_CHECK".equals(statement))
        {
            requestType = 5;
        }else if("BUY_KEY_RESULT_ANDROID".equals(statement))
        {
            requestType = 6;
        }else if("SYNC_BOOKMARK".equals(statement))
        {
            requestType = 8;
        }else if("REVIEW_LOG".equals(statement))
        {
            requestType = 9;
        }else if("ADD_BONUS_FREE_TIME".equals(statement))
        {
            requestType = 10;
        }else if("GET_GUIDE_APP_INFO".equals(statement))
        {
            requestType = 11;
        }else if("GET_SETTING_INFO".equals(statement))
        {
            requestType = 12;
        }else if("SET_USER_INFO".equals(statement))
        {
            requestType = 13;
        }else if("SET_POINT_PURCHASE".equals(statement))
        {
            requestType = 14;
        }else if("SAVE_DOWNLOAD_INFO".equals(statement))
        {
            requestType = 18;
        }
        sb.append(";").append(requestType);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Reads config "agent_string" as a JSON object whose keys are URL substrings and whose values
     * are agents. Entries are added to the existing map, so a repeated key replaces the old agent;
     * a JSON error stops the loop but keeps what was added before it.
     */
    public void loadUserAgents(){
        String agentString = getConfigString("agent_string", "");
        if(TextUtils.isEmpty(agentString)) return;
        try {
            JSONObject obj = new JSONObject(agentString);
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String userAgent = obj.getString(key);
                userAgents.put(key, userAgent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If a site rule exists for the exact domain, its kPatternForEnable value must be "YES", or
     * else "" is returned. If that rule cannot be parsed or lacks the key, the error is swallowed
     * and the extractor lookup goes on. The first extractor key contained in the domain wins, e.g.
     * domain "m.site.com" with key "site.com".
     */
    public String findExtractor( String srcUrl ){
        String domain = "";
        try {
            domain = BrowserUtils.getDomainName(srcUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(domain)) return "";
        if(!TextUtils.isEmpty(getSiteRule(domain)))
        {
            try{
                String ruleString = getSiteRule(domain);
                JSONObject root_obj = new JSONObject(ruleString);
                String state = root_obj.getString(ClaContentInfoPatternDefine.kPatternForEnable);
                if(TextUtils.isEmpty(state)) return "";
                if(!state.equals("YES")) return "";
            }catch(Exception e) {

            }
        }
        String name = "";
        if(extractors != null) {
            for (Object key : extractors.keySet()) {
                if (domain.contains(key.toString())) {
                    name = extractors.get(key.toString());
                    break;
                }
            }
        }
        return (TextUtils.isEmpty(name)) ? "" : name;
    }

    /**
     * Merges config "content_type" (domain fragment to comma-separated types) into the map, and
     * can replace "default_type". It needs ensureContentTypes to have run first.
     */
    public void loadContentTypes(){
        String contentTypeConfig = getConfigString("content_type", "");
        if(TextUtils.isEmpty(contentTypeConfig)) return;
        try {
            JSONObject obj = new JSONObject(contentTypeConfig);
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String contentTypeInfo = obj.getString(key);
                contentTypes.put(key, contentTypeInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAndroidId(){
        return androidId;
    }

    /**
     * Each script from config "java_script" is passed through DataEncryption.f2 with the key
     * before it is stored. Values from here and from ensureScripts are held in that same
     * transformed form, and getScriptFor returns them as stored.
     */
    public void loadScripts(){
        String javaScripts = getConfigString("java_script", "");
        if(TextUtils.isEmpty(javaScripts)) return;
        try {
            JSONObject obj = new JSONObject(javaScripts);
            Iterator<String> iterator = obj.keys();
            DataEncryption encryption = new DataEncryption();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String script = obj.getString(key);
                String script_en = encryption.f2("YOUR_ENCRYPTION_KEY".getBytes(), script.getBytes());
                scripts.put(key, script_en);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    /**
     * Unlike the other loaders, this one takes the JSON string from its caller. Each value is kept
     * as a raw JSON string and is parsed only when isExtractorAllowed or findExtractor reads it.
     */
    public void loadSiteRules(String ruleStr){
        if(TextUtils.isEmpty(ruleStr)) return;
        try {
            JSONObject obj = new JSONObject(ruleStr);
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String ruleInfo = obj.getString(key);
                siteRules.put(key, ruleInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example "Maker X1 (Android 13;English;Emulator)". The emulator suffix appears only once
     * the emulator check has stored true.
     */
    public String buildDeviceInfo(){
        String androidVersion = "Android " + Build.VERSION.RELEASE;
        String lang = Locale.getDefault().getDisplayLanguage();
        boolean isEmulator = PrefsUtils.getBoolean2( getApplicationContext(), "PremiumBox", "is_emulator", false );
        return getDeviceModel() + " (" + androidVersion + ";" + lang + ((isEmulator) ? ";Emulator" : "") + ")";
    }

    /**
     * Adds the config "extract_site" entries (domain fragment to extractor class name) to the
     * defaults from ensureExtractors, replacing any default with the same key.
     */
    public void loadExtractSites(){
        String mapValue = getConfigString("extract_site", "");
        if(TextUtils.isEmpty(mapValue)) return;
        try {
            JSONObject obj = new JSONObject(mapValue);
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String className = obj.getString(key);
                extractors.put(key, className);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getVersionName(){
        return versionName;
    }

    /**
     * Uses the integer PackageInfo.versionCode field and returns "0" when the package cannot be
     * found.
     */
    public String getVersionCode(){
        try {
            PackageInfo packageInfo = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0);
            if (packageInfo != null) {
                return String.valueOf(packageInfo.versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "0";
    }

    public String getLocale() {
        return locale;
    }

    public void ensureUserAgents(){
        if(userAgents == null)
        {
            userAgents = new HashMap<>();
        }
    }

    /**
     * Seeds only the "default_type" fallback, which getContentTypesFor splits into "video" and
     * "application/octet-stream".
     */
    public void ensureContentTypes(){
        if(contentTypes == null)
        {
            contentTypes = new HashMap<>();
            contentTypes.put("default_type", "video,application/octet-stream");
        }
    }

    /**
     * LIFO processing loads the most recently requested images first. Disk cache files are named
     * by MD5, and images held in memory are capped at the thumbnail dimensions; it must run once
     * before ImageLoader is used.
     */
    public void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .memoryCacheExtraOptions(context.getResources().getDimensionPixelSize(R.dimen.video_thumb_width),
                        context.getResources().getDimensionPixelSize(R.dimen.video_thumb_height))
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Seeds three entries, the "default" script and two keyed by URL prefix. Each goes through the
     * same f2 call as loadScripts, so getScriptFor treats all entries the same way.
     */
    public void ensureScripts(){
        if(scripts == null)
        {
            scripts = new HashMap<>();
            DataEncryption encryption = new DataEncryption();
            String defaultScript = encryption.f2("YOUR_ENCRYPTION_KEY".getBytes(), "J0NJQ3x9C2dlHCZuQFJ0cx0sVTVsX1g8ZHBKaExZQG95+pULuKCefjYbNANSF/CtSRpnqSsy30Egws1XgFsBemnzNwjYduZFJCVgPutZENIkEMxge9QFAKH8WelTSSOVLLgdldUJqC3SOb8MNAhGGByZN1Uj9UL10pSx4WdgDyQDnGrCHGGyT1eyzzkVnMyFb94uir7Hc0FIjAix5l/ybHRpEzCFvOzoOmuJPXsZQZI+07yhV2/ENigOipdG193Enrn9gU5mzn/UjAMX81HzziM4rnDRca97aY+VYPyU27yEAhcoInt6gG1EJw5E+8/1fgsRERlPsLnz0T4OR3L/QcxW1R7UPep4ilaHalKjZiYoSDVbl8zeuo0u3SQ28DpkVTphwbQNTe8D9j11OCUMzFBRIXMEzdfdmZz+WiZEEjz3OJK6ubNZ2p4ZypGiBntKi+jSeHq2IOFDs1D8FEJ9BltcwB8Q5x5QonCCeZ526lT/0/RQNRCQADuzJse2Jl2cRnTluLz2+ov2uehSoZAWUMtcOlpFBxL3r+SHP4AkR9NCt3JcBdiKhifpmOWZ0z2nj1K7Bq4R11EZXuBcyd9hZJ6TZRiObYCET2FQdHqu66bzWRubVgxqxwa+2/GZ7TcsbibDkUEFzPV0GSYEkaiWdF2EVoSJw/MIo1WRuoWounsnio6SHhXrEKR9hVeTq+1p0zNIrCuX3aNhF3wCpgVYpvd425tz7VteLOslrnBg9rAn4gWhrymn6Fb5c3sB3yIrmpO9bjWmd0jHfNp7zX0Xw+IvEscNbf4fC1P8G3wSkAi2jyoZmZ5eXbxkj8NIkVAwdruKe7PWK9TSXrrZwOhoWAw4+SJ2oZsG0d/Ctq+lTiiDPHetvptdSuB+xGMXZKogqduJVN58bpIZ+xIVC2XV/Yv5D3BtYgGJs+C80nQAyg3XbfafQKyvHk32b4HR/JIIhF3hn6Gmn5eeSOsydPBVOG1pOjchVDCtq3ixZdzkD7hKJyb80IkIlWkdbyBpxqRvo4k0TiSBwAOrtIqvV/h2DxlPcTGGy390gss5sdy/E4mn6CdfMBYQCCO27Rf+dscW5jNjvgy9QP3IBLgUUxX2IWP/c9j4oyFLriT280IJlaLxyJCpxbVO8wCxtCipTtF1tllGlcUZdl9xdUNHEvWkj5Xt7fuIwxmP/gZqLVZxCrmiigeYpjiai4liVXIy4Xm3GyReiH6UteSBluGOMUMDiXm0zPom0i88vZQ/iu6UhIBhAliixM3g5RN9Sig3ZZdiYx1bNOXHqRIoHjDmUZ/IsqiYCi5JKtZ8HSI0+dMYtvAdTo60l0EGYa1qRkiA1lOOZ+Dpbbl2kY52x9vY5RPBRn9Xggj4CTzy/auVO5paAnxRGl8NqxYzvCD2R6lTfcMAqsUGuCPcTo8Y0545G8W0eRYXaMcQfWzAy0CS6KF97z340RnruzBpgq0nR4TMbrlO88zZozngVFqWQ1bqYpLaJAcOOtm9Q+JqULPJX7Q08Q4o334PotAPFNFtOGc32mW8ly21CjMvTX4m9rYJdVGVej3k72sot6xDedNgZ1dd+dh89v4YDXqTq1FbbH2+8GpqvaOpzFZsdvSgWaVFilWTB2tGSHVUyvN1suSYZtPHk9Lxxtl/vDjtg3o8PmbcKoZuKBB5dYNjO0sQrAqAD346EUd9aMusPguQ8isFOWIq7/t9WHuB9OIse+9cSC4sBHVe3/omp3liDGtPCGEx+M2dPMiMHoMFgk2Om7PKCTWqnUJVgbi5bqOdl2YEmvYDnkI19uoPtkHmJWh0fqL27xqBzYxVAIJvqP+n/e0y7XUh6B0YzPpglzrmEKEXdyrre8+cp5XBReavGifxAwphu5EpWR/zVBg0hw5VLURu1SoUAahdnmJXYmdrwWojX3aZM1AdW8UBHaUhW9i1gL090jUAB7S6+b4b2uW/0GxSqLEUT3BayUBOuaDu+SMQIH4tNcVnFXMrJ6h3v1lfLw+8XC0ZDm374PGxu8HhjyumXZ1nmUOo9pByczYIGkUYe9wc6o9aj2xWmo3atcKOmbcMSCY7VhStznZScjyEw6IkddZPfEk+MOC9UD4LEqqM6tw/aA2eqBnRDvuqSAUwsDY6rSHTbg3zca9Un+pAls37ynH6+zJAGsq0lKDGyUgyeUuMyLUJX+BwwOvoD+wmEv1YdDiTP/V//V9WaHz6+FyDIlhVSm3Dz9DsAn+8BbU/3VnQOtzQ673C7W7zrlOMY1ZYMwZZV14SzL0XQtEO96aycxKuc2v77WJBA+XIT+BGNNyshfXNcfV3MnkxNB7dVgPvjJFEXOT7mke00mD7IH1VF3zyfdo0HqRNeXwSkqWbxHlbMNUoOEB8v+ctxWow41fVmFDCIcPmPhIfDY7++bv8f2TM4Koh0Qj1e4OLjcKa1KCMgNqMtHfKmbHtghx+I3J/IIIyqmN6BVmzNRtfDCDiVlNpg0+aesYGUCuqNqKUhzBhvlTithx/MyO20t3FymMf7m323DjLPoNd4ZCS3nSOVU6JVuqMzpKWU0T0jFLv4OaLTO/uzTmmHHYpkMCmqufl+UuX8Tkv8goD6BA+kMvBzR1WlVGgaO56CVUm1O9YpCSjRFjBWNLCbj5GE1Y2y6gZufv2XBbEPw2UVahic1We3JhY09ppokNR5TR02UqOOdpq6udRzbFMhFNrgOEUi/DLPuqR8W/nGSamaUx1Ckp2gJdQpRO9UbgZS1oxYkiB08xikhpq6Dgfx+LUJCUOBGCzUvwWuo5EbLhQdIzC9x9qxqgZsaiJWLaag7qs0NBrc0R2G/YZRiVVMXz2ug1lRYdJxRSK+uaixS2MovTK8LiHw8g+iekXMyBlshlenHZIYIGuv6VG4y3aSfLWoKQe0zxLt2JxdOHVHyK4lb4OKtaZyJ9FsnhNvex7qSM8InBrdl7J7batZefz25kLdExJtk+RnUbwXGGb+JTRZ10TCIZ5kbZEpb90wwKPxeOpX5eJzuvd+XxpIc9WG8cl2Rk2Fjqoei1q6+h03dZg60Olun50ZwZtbdldUw9pEHVh2dB5AMJd2XhGkJ3fkG5QVaeCfAf1S5XhnVpveyGsCx6fUUHdVTgDsKDtq3sEGi8boINTMFecrQhsKzZWvdQt/I8tClCrrnL6y9AKss585RFigFtIfAingr4ws11HnmUPb5wjhqzg2w+lfKm0/Ra6Jg3VFZYrUp0mCoM4bTMQEJk5Da4b/wcjC/E2BdpXgZMmoz0hbmBSBSzW".getBytes());
            scripts.put("default", defaultScript);
            String vimeoScript = encryption.f2("YOUR_ENCRYPTION_KEY".getBytes(), "GnVFFFtQNUQeYnhTZk1ZDHNGVUgFa2NJP1VrEi9LPQgeDCS+mmv7UAxjfUAboem6yhn0EGF7zoc0EfZIxGsFSBtRbEjyfmJTJv37VplPRR90CsSRe0vlvG1tT3ncBUExomd+qtxfDyIidAJw15x56onNYzgcpoeoGU++opjxsQBTnQ0PSSrXw6VoWKL8ap+/cOnAvsMeBP0vIr6Ii8EHlvIcLieS1r3+JeH2bXdLmupMrlBX3JklMHUDCja9F8aLtwStXkgNIdGx+ZDyY8PMQj3W2q6ht5BOFzOzIT/vVwxJNm1sdB+2I/Nk8U6yPDPvuDPtSdrRzOoi3ISDn/lyI+jF8nJfaB1e6D6EQRY/+il+F2qUCZBIdPKEh7Ne3Y1mhuK9qcKNUcvVPZX+vwiYI0fXeRKfhS7+0Bii8kJerCsJ6ZAIGTy2292sNPZ3HpZOYYWZmKdkYfgsARyikIdrbTArLY3lm861Epxv0WKWe0IsBK4kunzl0PJhe8tLF9hPSPoZwZK/NP5UnyY8dDTlk/PFkqLanRsFKIX5tWncvkpr0FTwtLkJGTV8s4w4EktUMaXk+4zp8aosGqvm5ECTGgN5NMTeAdsDEoH5kvPiUEiUuMvvedfduYBZ2YuZ1KeaWvS0OnAbbJMh0O+2AiCbbzlQBMKXpaJl4jTwHdPqpmSuiKjNAbNwg3k1/lxV25Y0".getBytes());
            scripts.put("https://vimeo.com", vimeoScript);
            String playerVimeoScript = encryption.f2("YOUR_ENCRYPTION_KEY".getBytes(), "CmdEQ0V6NGpYYwRYY0ZYYXZqdX0hZl5RCG5xG1dwAjEZGmaJ9YfbxCBgYbZSrvAvezElN/no1Pf3XwuMfbnsd6wW9kn/mxEfDKspuDd5b5l90e7+tJwbEPcEpaeY2DlWjwDn7rGSpwYUQJd1yFO2BikTDLcVh4omr47c+lANLIU6pb52qQpj4EjjM7EKEM8PX++zQKp2Vqkfpw4Fs377eFc8+H09UNpzTeUzdWBb50M5eQXXB0DbZWmh5y48LXTcKzbCtmTyJWK7mn5HOGkqVsU0hXl2cZiVATqElNNi2m2uSKwwajNZ3RVXaPIFk+1Uo/gcHSOEoxFZJ2xTW9s4aYzq+C1qq71JItx5Ic9PRLhauNeikMkd/o6PiZbPaAskduUSMyc+P76hpxZ3a75Rh6D4+d+cEdkU1PtTeQpycgP5XE2VF5S1oMWDrIB3umZYUYZiAtMI6PpPzEuL/O59PlZLhoqJ8nwKuWqHX6M99odx+btr+YPgf5H474Ia2xZ69I3rHMCvM/6mOwBJRPqGZA==".getBytes());
            scripts.put("https://player.vimeo.com", playerVimeoScript);
        }
    }

    public void ensureSiteRules(){
        if(siteRules == null)
        {
            siteRules = new HashMap<>();
        }
    }

    /**
     * Seeds fourteen domain-fragment keys, two of which map to the same extractor class. Matching
     * in findExtractor is by substring, so these are fragments, not full hosts.
     */
    public void ensureExtractors(){
        if(extractors == null)
        {
            extractors = new HashMap<>();
            extractors.put("dailymotion", "ClaVideoExtractorDailyMotion");
            extractors.put("youtube", "ClaVideoExtractorUtube");
            extractors.put("bilibili", "ClaVideoExtractorBiliBili");
            extractors.put("nicovideo", "ClaVideoExtractorNicoNico");
            extractors.put("twitter", "ClaVideoExtractorTwitter");
            extractors.put("tv.kakao", "ClaVideoExtractorKakao");
            extractors.put("fc2.com", "ClaVideoExtractorFc2");
            extractors.put("xiaojiadianvideo.asia", "ClaVideoExtractorFc2");
            extractors.put("animevideo", "ClaVideoExtractorAnimeVideo");
            extractors.put("anitube.biz", "ClaVideoExtractorAnitube");
            extractors.put("tiktok.com", "ClaVideoExtractorTikTok");
            extractors.put("tv.naver.com", "ClaVideoExtractorNaver");
            extractors.put("iqiyi.com", "ClaVideoExtractorIqiyi");
            extractors.put("youku.com", "ClaVideoExtractorYouku");
        }
    }

    public boolean isAdOff() {
        return adOff;
    }

    /**
     * Looks for a header named exactly "Cookie"; the comparison is case-sensitive, and a null list
     * gives false.
     */
    public boolean hasCookie(ArrayList<Header> headers){
        if(headers == null) return false;
        for(Header header : headers){
            if(TextUtils.equals(header.getName(), "Cookie"))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isShowBookmarks() {
        return showBookmarks;
    }

    public boolean isScrapeFlag() {
        return scrapeFlag;
    }

    public boolean isLicensed() {
        return licensed;
    }

    /**
     * A missing or non-positive stored "validUseTime" counts as expired.
     */
    public boolean isTrialExpired(){
        int validTime = PrefsUtils.getInt2( this, "PremiumBox", "validUseTime", 0);
        return (validTime <= 0) ? true : false;
    }

    public boolean isCacheFlag() {
        return cacheFlag;
    }

    public boolean isInReview() {
        return inReview;
    }

    /**
     * A URL containing any entry of the config "standard_domain_names" array gets the stored
     * "userAgentString" preference. Otherwise the first user-agent key contained in the URL
     * decides, and "" means no match. srcUrl must not be null.
     */
    public String getUserAgentFor( String srcUrl ){
        JSONArray domainNames = getConfigArray("standard_domain_names", new JSONArray());
        for(int i = 0; i < domainNames.length(); ++i)
        {
            try {
                String domainName = domainNames.getString(i);
                if (srcUrl.contains(domainName)) {
                    return PrefsUtils.getString2( getInstance(), "PremiumBox", "userAgentString", "");
                }
            }catch(Exception e){

            }
        }
        String userAgent = "";
        if(userAgents != null && userAgents.size() > 0) {
            for (String key : userAgents.keySet()) {
                if(srcUrl.contains(key))
                {
                    userAgent = userAgents.get(key);
                    break;
                }
            }
        }
        return userAgent;
    }

    public String getUserAid(){
        return PrefsUtils.getString2( getInstance(), "PremiumBox", "user_aid", "");
    }

    public String getPlatform(){
        return "Android";
    }

    /**
     * Sends only the URL's host as the "url" parameter, never the path or query; a parse failure
     * is printed and nothing is logged.
     */
    public void logUrlEvent( String event, String srcUrl ){
        try {
            Bundle params = new Bundle();
            String host = new URI(srcUrl).getHost();
            params.putString( "url", host );
            analytics.logEvent( event, params );
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored revision once, defaulting to 0, and answers from the cached field
     * afterwards.
     */
    public int getBookmarkRevision() {
        if(bookmarkRevision == -1)
        {
            bookmarkRevision = PrefsUtils.getInt2( this, "PremiumBox", "bookmarkRevision", 0 );
        }
        return bookmarkRevision;
    }

    /**
     * Uses the analytics instance created in onCreate, so it must not be called earlier.
     */
    public void logEvent(String event)
    {
        analytics.logEvent(event, null);
    }

    /**
     * Returns the live map, so values the callers put into it are what the getConfig methods read.
     */
    public Map<String, Object> getExtraConfig() {
        if(extraConfig == null)
        {
            extraConfig = new HashMap<>();
        }
        return extraConfig;
    }

    /**
     * Works like setLicensed for the ad-free record, but also removes the ad view at once, so a
     * MainActivity must already be registered through setMainActivity. Setting false clears only
     * the in-memory flag.
     */
    public void setAdOff(boolean adOff) {
        if(adOff && !this.adOff)
        {
            RequestEncrypt.getInstance().init();
            RequestEncrypt.getInstance().put("KeyField1","YOUR_ENCRYPTION_KEY");
            RequestEncrypt.getInstance().put("KeyField2",androidId);
            RequestEncrypt.getInstance().putExtra("extra1", "YOUR_ENCRYPTION_KEY");
            PrefsUtils.setString( this, "PremiumBox", "AdOffPurchase", RequestEncrypt.getInstance().toJsonParam2());
            getInstance().getMainActivity().removeAdView();
            sendBroadcast(new Intent("com.selravik.box.did.purchase.hide.advertisement").setPackage("com.selravik.box"));
        }
        this.adOff = adOff;
    }

    /**
     * A missing map or key gives the default, and so does a value that fails the cast or unboxing,
     * such as a stored String or null.
     */
    public int getConfigInt( String key, int defValue ){
        if(extraConfig == null) return defValue;
        try {
            if (!extraConfig.containsKey(key)) return defValue;
            return (int) extraConfig.get(key);
        }catch(Exception e){
            return defValue;
        }
    }

    public void setCacheFlag(boolean cacheFlag) {
        this.cacheFlag = cacheFlag;
    }

    /**
     * A stored non-String value fails the cast and gives the default.
     */
    public String getConfigString( String key, String defValue ){
        if(extraConfig == null) return defValue;
        try {
            if (!extraConfig.containsKey(key)) return defValue;
            return (String) extraConfig.get(key);
        }catch(Exception e){
            return defValue;
        }
    }

    /**
     * Writes to preferences first, then updates the cache that getBookmarkRevision answers from.
     */
    public void setBookmarkRevision(int bookmarkRevision) {
        PrefsUtils.setInt( this, "PremiumBox", "bookmarkRevision", bookmarkRevision);
        this.bookmarkRevision = bookmarkRevision;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    /**
     * This is the only lifecycle callback that does anything; the others leave currentActivity
     * unchanged.
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    /**
     * These process-lifecycle handlers only call the interface defaults.
     */
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }
    
    /**
     * Returns the default when the stored value is not a JSONArray.
     */
    public JSONArray getConfigArray( String key, JSONArray defValue ){
        if(extraConfig == null) return defValue;
        try {
            if (!extraConfig.containsKey(key)) return defValue;
            return (JSONArray) extraConfig.get(key);
        }catch(Exception e){
            return defValue;
        }
    }

    /**
     * Starts from the stored value rather than the cache, e.g. stored 4 becomes 5, and the
     * assignment inside the call updates the cache too.
     */
    public void incrementBookmarkRevision(){
        PrefsUtils.setInt( this, "PremiumBox", "bookmarkRevision", bookmarkRevision = PrefsUtils.getInt2( this, "PremiumBox", "bookmarkRevision", 0 ) + 1 );
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }
    
    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Does nothing before the map exists; the value is boxed as Integer, so getConfigInt can cast
     * it back.
     */
    public void putConfigInt( String key, int value )
    {
        if(extraConfig == null) return;
        try{
            extraConfig.put(key, Integer.valueOf(value));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With no domain the "default_type" entry is used; otherwise the first key contained in the
     * domain is used, with "default_type" as fallback. "video,application/octet-stream" splits
     * into two items, and a missing entry gives an empty array; ensureContentTypes must have run.
     */
    public String[] getContentTypesFor( String srcUrl )
    {
        String domain = "";
        try {
            domain = BrowserUtils.getDomainName(srcUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        String contentTypeInfo;
        if(TextUtils.isEmpty(domain))
        {
            contentTypeInfo = contentTypes.get("default_type");
        }else {
            contentTypeInfo = "";
            if(contentTypes != null && contentTypes.size() > 0) {
                for (String key : contentTypes.keySet()) {
                    if(domain.contains(key))
                    {
                        contentTypeInfo = contentTypes.get(key);
                        break;
                    }
                }
            }
            if(TextUtils.isEmpty(contentTypeInfo))
            {
                contentTypeInfo = contentTypes.get("default_type");
            }
        }
        String[] result = new String[0];
        if(contentTypeInfo != null)
        {
            result = contentTypeInfo.split(",");
        }
        return result;
    }
    
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }
    
    public void setCurrentActivity(Activity activity){
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The order matters: the instance is published before anything calls getInstance, the device
     * id is read before loadLicenses matches records against it, and the config map is created
     * before any config lookup.
     */
    @Override
    @SuppressLint("HardwareIds")
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Reads the stored first-run flag; this class does not write it.
        firstRun = PrefsUtils.getBoolean2( this, "PremiumBox", "first_run", true);
        DatabaseManager.getInstance(instance).init();
        analytics = FirebaseAnalytics.getInstance(this);
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try{
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        // The random fallback is not persisted in this method, so each launch without an Android
        // id gets a new id.
        if(TextUtils.isEmpty(androidId))
        {
            androidId = generateRandomId();
        }
        analytics.setUserId(androidId);
        loadLicenses();
        analytics.setUserProperty("version", getVersionName());
        analytics.setUserProperty("version_code", getVersionCode());
        analytics.setUserProperty("lang", Locale.getDefault().getDisplayLanguage());
        analytics.setUserProperty("model", getDeviceModel());
        initImageLoader(getApplicationContext());
        // Forces the config map into existence, so later getConfig calls read the map instead of
        // returning defaults.
        extraConfig = getExtraConfig();
        PasscodeHelper.getInstance().init( this );
        // Notification channels exist only from API 26.
        if(Build.VERSION.SDK_INT >= 26)
        {
            createFcmChannel();
            createDownloadChannel();
            createAudioChannel();
        }
        try{
            // The check reports its result through the callback, which stores it as the emulator
            // preference.
            EmulatorChecker.of(this).check(aBoolean ->  setEmulatorFlag(aBoolean));
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        initStartupHelper();
        initAppLovin();
        // A receiver declared in the manifest gets no CONNECTIVITY_ACTION from API 24 on
        if(Build.VERSION.SDK_INT >= 24)
        {
            registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        IntentFilter callFilter = new IntentFilter("com.selravik.box.incoming.call");
        callFilter.addAction("com.selravik.box.call.ended");
        // API 33 requires an explicit exported flag; older versions restrict senders by requiring
        // the broadcaster to hold this app's permission string.
        if(Build.VERSION.SDK_INT >= 33)
        {
            registerReceiver(callReceiver, callFilter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(callReceiver, callFilter, "com.selravik.box.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Acts only on a real change, and source must not be null. If either the old or the new source
     * contains "FromPlayList" the playlist detail is refreshed, otherwise the content list is. For
     * example "Local" to "FromPlayList_3" refreshes the playlist detail.
     */
    public void setCurrentSource(String source){
        if(!source.equals(currentSource))
        {
            String oldSource = currentSource;
            currentSource = source;
            if(source.contains("FromPlayList") || oldSource.contains("FromPlayList")) {
                sendBroadcast(new Intent("com.selravik.box.refresh.playlist.detail").setPackage("com.selravik.box"));
            }else{
                sendBroadcast(new Intent("com.selravik.box.refresh.content.list").setPackage("com.selravik.box"));
            }
        }
    }

    public String getCurrentSource() {
        return currentSource;
    }

    public void setUserTag(String tag){
        this.userTag = tag;
    }

    public void setShowBookmarks(boolean showBookmarks) {
        this.showBookmarks = showBookmarks;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * An empty URL gets the "default" script. Otherwise the first key contained in the URL wins,
     * with "default" as fallback; ensureScripts must have run.
     */
    public String getScriptFor( String srcUrl ){
        String script = "";
        if(TextUtils.isEmpty(srcUrl))
        {
            script = scripts.get("default");
        }else{
            if(scripts != null && scripts.size() > 0) {
                for (String key : scripts.keySet()) {
                    if (srcUrl.contains(key)) {
                        script = scripts.get(key);
                        break;
                    }
                }
            }
            if(TextUtils.isEmpty(script))
            {
                script = scripts.get("default");
            }
        }
        return script;
    }

    public void setCurrentItem(ContentItemData currentItem) {
        this.currentItem = currentItem;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setNameTag(String nameTag) {
        this.nameTag = nameTag;
    }

    public ContentItemData getCurrentItem() {
        return currentItem;
    }

    // Set while the files tab reloads or deletes contents; its toolbar actions wait meanwhile.
    private boolean contentReloading = false;
    private Uri contentFolderUri;

    /**
     * Read by the files tab before it runs toolbar actions.
     */
    public boolean getContentReloadingStatus() {
        return contentReloading;
    }

    public void setContentReloadingStatus(boolean reloading) {
        contentReloading = reloading;
    }

    public void setContentFolderUri(Uri folderUri) {
        contentFolderUri = folderUri;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
