/*
 * Abstract base for screens hosted inside a parent navigation activity. It ties each screen to the
 * shared application object, the shared tab host and a header bar built from the layout's
 * navigation_bar view. A receiver registered in onCreate and unregistered in onDestroy reacts to
 * playback, banner-loaded and content-selection broadcasts. onResume and onPause toggle isResume,
 * so banner relayout from a broadcast only runs for the visible screen. Dialog and spinner helpers
 * keep one instance per field, so repeated calls do not stack windows. Purchase results arrive in
 * onActivityResult, are saved to preferences and then sent to the server for verification, with
 * 5-second retries while getHID() is empty or after a failure that carries no status.
 */
package com.selravik.box;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ironsource.mediationsdk.IronSource;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.HeaderLayout;
import com.selravik.box.customize.IOSStyleDialog;
import com.selravik.box.customize.IOSStyleInformationMessageDialogWithTitle;
import com.selravik.box.customize.IOSStyleMessageDialog;
import com.selravik.box.customize.MdSpinner;
import com.selravik.box.customize.MessageDialogWith2Buttons;
import com.selravik.box.http.HttpRequestConnection;
import com.selravik.box.listener.OnHttpResponseListener;
import com.selravik.box.listener.OnIOSStyleMessageDialogButtonClickListener;
import com.selravik.box.listener.OnSelectContentListener;
import com.selravik.box.navigation.BaseNavActivity;
import com.selravik.box.navigation.FrameTabActivity;
import com.selravik.box.utils.BitmapUtils;
import com.selravik.box.utils.PreferenceUtils;
import com.selravik.box.utils.ThumbnailLoader;
import com.selravik.box.utils.UIUtils;

/**
 * Subclasses override selectContent to react to the content-selection broadcast; HTTP callbacks
 * for this activity land in onSuccess and onFailure further down.
 */
public abstract class BaseActivity extends AppCompatActivity implements
        OnHttpResponseListener,
        OnSelectContentListener {

    /**
     * Set in onCreate; most helpers below dereference it, so they must not run before onCreate.
     */
    protected PremiumBoxApplication	    m_Application = null;
    protected Context                   m_Context = null;
    /**
     * Stays null when the parent is not a BaseNavActivity, because the ClassCastException is
     * swallowed in onCreate; gotoActivity and gotoBackActivity dereference it without a check, so
     * they need a navigation parent.
     */
    protected BaseNavActivity           m_baseNavActivity = null;
    protected MdSpinner                 m_spinner;
    protected IOSStyleDialog                  m_dialogIOSStyle;
    protected MessageDialogWith2Buttons m_message_dialog_2buttons;
    /**
     * Rebuilt on every setContentView; null when the current layout has no navigation_bar view,
     * which showPlaying checks before use.
     */
    protected HeaderLayout 			mNavigationBar = null;
    protected IOSStyleInformationMessageDialogWithTitle m_dialogIOSStyleInformationMessageWithTitle;
    protected IOSStyleMessageDialog m_dialogIOSStyleMessage;
    protected ThumbnailLoader		m_thumbnailLoader = null;
    /**
     * Subclasses set this to hide the shared tab bar; it is re-applied on every onResume and
     * configuration change.
     */
    protected boolean               willHideTabBar = false;


    /**
     * True only between onResume and onPause, so banner-loaded broadcasts reaching screens in the
     * background leave the shared layout alone.
     */
    protected boolean				isResume = false;

    /**
     * Created on the thread that constructs the activity; it runs the delayed
     * purchase-verification retries.
     */
    private final Handler mHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_Application = PremiumBoxApplication.getContext();

        // getParent() returns null for a top-level activity, and the cast of null succeeds; a
        // parent of another type throws and is ignored, so either way the field ends up null or a
        // valid navigation parent.
        try { m_baseNavActivity = (BaseNavActivity) this.getParent(); } catch(Exception e) {}
        m_Context = this;

        // These three actions are handled by m_broadcastReceiver; any other action sent to it
        // falls through the switch and is ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selravik.box.select.content");
        intentFilter.addAction("com.selravik.box.playing");
        intentFilter.addAction("com.selravik.box.banner.ad.loaded");
        registerReceiver(m_broadcastReceiver, intentFilter);
    }

    @Override
    public void setContentView(int layoutResID) {
        // super must run first so that findViewById inside setNavigationBar sees the newly
        // inflated layout.
        super.setContentView(layoutResID);
        setNavigationBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered, so the exception is caught
        // and dropped here.
        try {
            if (m_broadcastReceiver != null) {
                unregisterReceiver(m_broadcastReceiver);
            }
        }catch (Exception e){}
    }

    private final BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null String throws, so intents with no action are dropped before the
            // switch.
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "com.selravik.box.playing":
                    showPlaying();
                    break;
                case "com.selravik.box.banner.ad.loaded":
                    // Relayout is skipped when the navigation parent's class name contains
                    // "BrowserActivity" or when this screen is not resumed.
                    if ((m_baseNavActivity == null || !m_baseNavActivity.strClassName.contains("BrowserActivity")) && isResume) {
                        relayoutBanner();
                    }
                    break;
                case "com.selravik.box.select.content":
                    // Content-selection broadcasts are ignored while the current play source
                    // contains "FromPlayList".
                    if (!PremiumBoxApplication.getContext().getCurrentPlayFrom().contains("FromPlayList")) {
                        selectContent();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Marks this screen as the current one in the application before the shared UI is
        // refreshed below.
        PremiumBoxApplication.getContext().setCurrentActivity(this);
        isResume = true;
        // Banner layout, tab visibility and the header playing indicator are all shared with other
        // screens, so each resumed screen re-applies its own state.
        relayoutBanner();
        showTabBar(!willHideTabBar);
        IronSource.onResume(this);
        showPlaying();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared before the ad SDK pause call, so banner-loaded broadcasts from now on skip this
        // screen.
        isResume = false;
        IronSource.onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applies this screen's tab bar preference after a configuration change that is handled
        // in place.
        showTabBar(!willHideTabBar);
    }

    protected void gotoActivity(int requestCode, Intent intent, boolean animation) {
        m_baseNavActivity.showNextActivity(requestCode, intent, animation);
    }

    protected void gotoBackActivity(boolean animation) {
        m_baseNavActivity.finishChildActivity(null, animation);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to the navigation parent; with no parent this returns true, reporting
        // every key as handled.
        if(m_baseNavActivity != null)
            return m_baseNavActivity.onKeyDown(keyCode, event);
        return true;
    }

    public void hideSoftKeyboard(View v){
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);

        // Besides hiding the keyboard now, this sets the window's soft input mode so the keyboard
        // stays hidden when the window regains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    //EditText 이외의 부분을 누르면 키보드를 숨김
    protected void hideSoftKeyboardOutsideOfEditText(View view) {
        // Walks the view tree depth-first: every view that is not an EditText, containers
        // included, gets a touch listener that hides the keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                hideSoftKeyboardOutsideOfEditText(innerView);
            }
        }
    }

    protected void showTabBar(boolean isShow) {
        // The tab widget and its divider belong to the shared tab activity; each is null-checked
        // and both are set to the same visibility.
        TabWidget tabWidget = m_Application.getTabActivity().tabWidget;
        if (tabWidget != null) {
            m_Application.getTabActivity().tabWidget.setVisibility(isShow? View.VISIBLE : View.GONE);
        }
        if (m_Application.getTabActivity().vTabDivider != null) {
            m_Application.getTabActivity().vTabDivider.setVisibility(isShow? View.VISIBLE : View.GONE);
        }
    }

    protected void showPlaying() {
        // The indicator can only be updated when the header exists and its layout contains the
        // playing frame.
        if(mNavigationBar == null) return;
        if(mNavigationBar.mFlytPlaying == null) return;

        mNavigationBar.setPlayingVisibility(m_Application.getPlaying());
    }

    protected void setNavigationBar() {
        // A layout without navigation_bar gives a null header, which turns showPlaying into a
        // no-op for this screen.
        LinearLayout navigationBarLayout = (LinearLayout) findViewById(R.id.navigation_bar);
        if(navigationBarLayout == null) {
            mNavigationBar = null;
        }
        else {
            mNavigationBar = new HeaderLayout(navigationBarLayout);
            if(mNavigationBar.mFlytPlaying == null) return;
            mNavigationBar.mFlytPlaying.setOnClickListener(view -> {
                // The header only reopens the player when MoviePlayerActivity is already running
                // and no content reload is in progress; PlayFrom is set to "FromHeader" for the
                // player.
                if (UIUtils.isActivityRunning(MoviePlayerActivity.class) && !PremiumBoxApplication.getContext().getContentReloadingStatus()) {
                    Intent intent = new Intent(BaseActivity.this, MoviePlayerActivity.class);
                    intent.putExtra("PlayFrom", "FromHeader");
                    startActivity(intent);
                }
            });

        }
    }

    protected void hideIOSStyleDialog() {
        // Dismissing and then nulling the field means the next show call always builds a new
        // dialog.
        if(m_dialogIOSStyle != null) {
            m_dialogIOSStyle.dismiss();
            m_dialogIOSStyle = null;
        }
    }

    protected void hideMessageDialogWith2Buttons() {
        if(m_message_dialog_2buttons != null) {
            m_message_dialog_2buttons.dismiss();
            m_message_dialog_2buttons = null;
        }
    }

    /**
     * Does nothing while a previous instance is still showing; any exception is printed and
     * swallowed, and the dismiss argument is passed straight to the dialog.
     */
    protected void showMessageDialogWith2Buttons(String strTitle, String strContent,
                                                   String btn1_text, String btn2_text, MessageDialogWith2Buttons.OnMessageDialogWith2ButtonClickListener lister, int dismiss) {
        try {
            //이미 노말로 실행됨 => 2건 실행될 리 없음
            if(m_message_dialog_2buttons != null && m_message_dialog_2buttons.isShowing())
                return;

            // The dialog is owned by getParent(), the hosting activity, not by this child
            // activity.
            m_message_dialog_2buttons = new MessageDialogWith2Buttons(this.getParent(),
                    R.style.Theme_Dialog, strTitle, strContent, btn1_text, btn2_text, lister, dismiss);
            m_message_dialog_2buttons.setCancelable(false);
            m_message_dialog_2buttons.show();

            // Index 0 is used as the display width; the dialog is 10 px narrower, for example 1080
            // gives 1070.
            int[] arrSize = BitmapUtils.getDisplaySize(this);

            // Width and gravity are set after show(); an absent window skips the resize but leaves
            // the dialog shown.
            Window window = m_message_dialog_2buttons.getWindow();
            if(window == null) return;
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = arrSize[0] - 10;
            window.setAttributes(wlp);
            window.setGravity(Gravity.CENTER);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    protected void showIOSStyleMessageDialog(String strTitle, String btn_text, OnIOSStyleMessageDialogButtonClickListener listener) {
        try {
            //이미 노말로 실행됨 => 2건 실행될 리 없음
            if(m_dialogIOSStyleMessage != null && m_dialogIOSStyleMessage.isShowing())
                return;

            // The two trailing string arguments are passed empty; only the title and button text
            // vary per call.
            m_dialogIOSStyleMessage = new IOSStyleMessageDialog(this.getParent(), R.style.Theme_Dialog, strTitle, btn_text, "", "", listener);
            m_dialogIOSStyleMessage.setCancelable(false);
            m_dialogIOSStyleMessage.show();

            Window window = m_dialogIOSStyleMessage.getWindow();
            if(window == null) return;
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = UIUtils.getDialogSize(this);
            window.setAttributes(wlp);
            window.setGravity(Gravity.CENTER);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    protected void showIOSStyleInformationMessageDialogWithTitle(String strTitle, String btn_text, boolean isCancelable) {
        try {
            //이미 노말로 실행됨 => 2건 실행될 리 없음
            if(m_dialogIOSStyleInformationMessageWithTitle != null && m_dialogIOSStyleInformationMessageWithTitle.isShowing())
                return;

            m_dialogIOSStyleInformationMessageWithTitle = new IOSStyleInformationMessageDialogWithTitle(this.getParent(), R.style.Theme_Dialog, strTitle, btn_text);
            // isCancelable controls both the back key and touches outside the dialog.
            m_dialogIOSStyleInformationMessageWithTitle.setCancelable(isCancelable);
            m_dialogIOSStyleInformationMessageWithTitle.setCanceledOnTouchOutside(isCancelable);
            m_dialogIOSStyleInformationMessageWithTitle.show();

            Window window = m_dialogIOSStyleInformationMessageWithTitle.getWindow();
            if(window == null) return;
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.width = UIUtils.getDialogSize(this);
            window.setAttributes(wlp);
            window.setGravity(Gravity.CENTER);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    protected void showSpinner() {
        // Any previous spinner is hidden first, so at most one spinner exists; the navigation
        // parent is used as its context when present.
        hideSpinner();
        m_spinner = new MdSpinner(m_baseNavActivity	== null ? this : m_baseNavActivity);
        m_spinner.show();
    }

    protected void hideSpinner() {
        if(m_spinner != null) {
            m_spinner.hide();
            m_spinner = null;
        }
    }

    @Override
    public void onSuccess(String actionID, String jsonResult) {
        // Every response, whatever its action, goes through parseSuccessResponse, which acts only
        // on ADD_BONUS_FREE_TIME.
        parseSuccessResponse(actionID, jsonResult);
    }

    @Override
    public void onFailure(String actionID)  {
        parseFailureResponse(actionID);

    }

    @Override
    public void onFailure(String actionID, int httpStatus) {
        parseFailureResponse(actionID, httpStatus);
    }

    private void parseSuccessResponse(String actionID, String jsonResult) {

        // Responses are fields separated by three tabs; here field 0 is a result code and field 4
        // is saved as validUseTime. For example, a response whose field 0 is "2" and field 4 is
        // "3600" saves 3600 and takes the bonus path.
        String[] resultValues = jsonResult.split("\t\t\t");
        if(actionID.equals("ADD_BONUS_FREE_TIME")) {
            int code = Integer.parseInt(resultValues[0]);
            PreferenceUtils.saveIntPref(m_Context, "PremiumBox", "validUseTime", Integer.parseInt(resultValues[4]));
            String message = "";
            // Only code 2 marks the review as done, switches review_bonus_on_off to 0, broadcasts
            // the term-extension status and builds a toast from review_bonus_time. Other codes
            // still save validUseTime but leave the message empty, so no toast appears.
            if(code == 2) {
                PreferenceUtils.saveBoolPref(m_Context, "PremiumBox", "review", true);
                m_Application.setConfigExtraValue("review_bonus_on_off", 0);
                message = String.format(PremiumBoxApplication.getContext().getString(R.string.message_extend_success), UIUtils.getFreeTimeExtendMessage(PremiumBoxApplication.getContext().getConfigExtraValue("review_bonus_time", 86400), false));
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.selravik.box.extension.of.term.status");
                sendBroadcast(broadcastIntent);
            }
            if(!TextUtils.isEmpty(message)) {
                UIUtils.showToast(PremiumBoxApplication.getContext(), message, Toast.LENGTH_SHORT);
            }

        }
    }

    private void parseFailureResponse(String actionID) {
        // Only BUY_KEY_RESULT_ANDROID failures show the error dialog; the variant without a status
        // passes an empty second argument.
        if(actionID.equals("BUY_KEY_RESULT_ANDROID")) {
            showIOSStyleInformationMessageDialogWithTitle(getString(R.string.label_error), "", true);
        }
    }

    private void parseFailureResponse(String actionID, int httpStatus) {
        if(actionID.equals("BUY_KEY_RESULT_ANDROID")) {
            // The HTTP status is turned into text for the dialog's second argument; for example
            // 500 becomes "500".
            showIOSStyleInformationMessageDialogWithTitle(getString(R.string.label_error), httpStatus + "", true);
        }
    }

    protected void startPurchaseActivity(int purchaseType) {
        Intent intent = new Intent();
        intent.setClass(this, PurchaseActivity.class);
        intent.putExtra("PurchaseType", purchaseType);
        // Result code 28743 ties this launch to the onActivityResult branch that hides the spinner
        // shown just below.
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getParent().startActivityForResult(intent, 28743);
        showSpinner();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results carrying the same request code as startPurchaseActivity are handled; the
        // spinner is hidden before the null-data check, so it also goes away on an empty result.
        if (requestCode == 28743) {
            hideSpinner();
            if (data == null) {
                return;
            }

            // Purchase data is read only from RESULT_CANCELED results; the limit-release and
            // ad-hide products are each processed independently whenever both their receipt and
            // signature are non-empty.
            if (resultCode == Activity.RESULT_CANCELED) {

                String receiptLimit = data.getStringExtra("IabReceiptLmitRelease");
                String signatureLimit = data.getStringExtra("IabSignLmitRelease");
                boolean isRestoreLimit = data.getBooleanExtra("IabRestoreLmitRelease", false);
                if(!TextUtils.isEmpty(receiptLimit) && !TextUtils.isEmpty(signatureLimit)) {
                    // The receipt is stored before verification and cleared only in the
                    // verification success handler, so it remains in preferences while
                    // verification is pending or failing.
                    initPurchaseData("premiumbox_limit_key", receiptLimit, signatureLimit, isRestoreLimit);
                    requestPurchaseResult("premiumbox_limit_key", receiptLimit, signatureLimit, isRestoreLimit);
                    // A limit-release purchase also switches the three bonus and recommendation
                    // config flags to 0.
                    m_Application.setConfigExtraValue("twit_bonus_on_off", 0);
                    m_Application.setConfigExtraValue("video_ad_play_bonus_on_off", 0);
                    m_Application.setConfigExtraValue("twit_rcd_on", 0);
                }

                String receiptAdOff = data.getStringExtra("IabReceiptHideAd");
                String signatureAdOff = data.getStringExtra("IabSignHideAd");
                boolean isRestoreAdOff = data.getBooleanExtra("IabRestoreHideAd", false);
                if(!TextUtils.isEmpty(receiptAdOff) && !TextUtils.isEmpty(signatureAdOff)) {
                    initPurchaseData("premiumbox_ad_hide", receiptAdOff, signatureAdOff, isRestoreAdOff);
                    requestPurchaseResult("premiumbox_ad_hide", receiptAdOff, signatureAdOff, isRestoreAdOff);
                }
            }
        }
    }

    // Purchase api returns OK. Send to receipt and signature to api verify store.
    protected void requestPurchaseResult(final String productKey, final String receipt, final String signature, final boolean isRestore) {
        // Any empty argument makes the call do nothing; the retries below reuse the captured
        // arguments unchanged.
        if(!TextUtils.isEmpty(productKey) && !TextUtils.isEmpty(receipt) && !TextUtils.isEmpty(signature)) {
            if(TextUtils.isEmpty(PremiumBoxApplication.getContext().getHID())) {
                // While getHID() is empty the call reschedules itself every 5000 ms and sends
                // nothing.
                mHandler.postDelayed(() -> requestPurchaseResult(productKey, receipt, signature, isRestore), 5000);
                return;
            }
            // isPurchasing stays true only while a request is in flight; each of the three
            // callbacks sets it back to false.
            m_Application.isPurchasing = true;
            HttpRequestConnection hrc = new HttpRequestConnection(m_Context, new OnHttpResponseListener() {

                @Override
                public void onSuccess(String actionID, String jsonResult) {
                    String[] resultValues = jsonResult.split("\t\t\t");
                    // This response keeps validUseTime in field 3, unlike the bonus response,
                    // which uses field 4.
                    PreferenceUtils.saveIntPref(m_Context, "PremiumBox", "validUseTime", Integer.parseInt(resultValues[3]));
                    if(productKey.equals("premiumbox_ad_hide")) {
                        // check purchase ad off
                        initPurchaseData("premiumbox_ad_hide", "", "", false);
                        m_Application.setAdOff(true);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.selravik.box.device.regist.success");
                        sendBroadcast(broadcastIntent);
                    }
                    else if(productKey.equals("premiumbox_limit_key")) {
                        // check purchase usage limit release
                        initPurchaseData("premiumbox_limit_key", "", "", false);
                        m_Application.setProduct(true);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.selravik.box.device.regist.success");
                        sendBroadcast(broadcastIntent);
                    }
                    m_Application.isPurchasing = false;
                }

                // A failure without a status retries the same verification after 5000 ms, with no
                // limit on attempts.
                @Override
                public void onFailure(String actionID)  {
                    // we do not allow exception in while inapp purchase
                    mHandler.postDelayed(() -> requestPurchaseResult(productKey, receipt, signature, isRestore), 5000);
                    m_Application.isPurchasing = false;
                }

                @Override
                public void onFailure(String actionID, int httpStatus) {
                    // A failure with an HTTP status ends the attempt without a retry, and the
                    // stored receipt stays in preferences.
                    m_Application.isPurchasing = false;
                }
            });

            // The restore flag is sent as 1 or 0.
            hrc.requestBuyKeyResult(productKey, receipt, signature, isRestore ? 1 : 0);
        }
    }


    /**
     * store purchase data when a purchase event occurs
     * empty receipt and signature clear the stored purchase data
     */
    private void initPurchaseData(String productKey, String receipt, String signature, boolean isRestore) {
        // Each product has its own set of preference keys; an unrecognised productKey writes
        // nothing.
        if(productKey.equals("premiumbox_ad_hide")) {
            PreferenceUtils.saveStringPref(m_Context, "PremiumBox", "purchase_adoff_receipt", receipt);
            PreferenceUtils.saveStringPref(m_Context, "PremiumBox", "purchase_adoff_signature", signature);
            PreferenceUtils.saveBoolPref(m_Context, "PremiumBox", "purchase_adoff_restore", isRestore);
        }
        else if(productKey.equals("premiumbox_limit_key")) {
            PreferenceUtils.saveStringPref(m_Context, "PremiumBox", "purchase_period_receipt", receipt);
            PreferenceUtils.saveStringPref(m_Context, "PremiumBox", "purchase_period_signature", signature);
            PreferenceUtils.saveBoolPref(m_Context, "PremiumBox", "purchase_period_restore", isRestore);
        }
    }

    /**
     * With ads off, the banner is removed and the content view's bottom margin is reset to 0,
     * skipping the write if it is already 0. Otherwise the banner container is pinned to the
     * bottom with margin 0 and the content view gets a bottom margin equal to the banner's height;
     * for example a 150 px banner leaves the content ending 150 px above the bottom.
     */
    private void relayoutBanner() {
        FrameTabActivity tabActivity = PremiumBoxApplication.getContext().getTabActivity();
        if (m_Application.isAdOff()) {
            tabActivity.removeBanner();
            if (tabActivity.tabContentView == null) return;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tabActivity.tabContentView.getLayoutParams();
            if (layoutParams.bottomMargin == 0) return;
            layoutParams.bottomMargin = 0;
            tabActivity.tabContentView.setLayoutParams(layoutParams);
        } else if (tabActivity.bottomBannerContainer != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) tabActivity.bottomBannerContainer.getLayoutParams();
            if (layoutParams.bottomMargin != 0) {
                layoutParams.bottomMargin = 0;
                tabActivity.bottomBannerContainer.setLayoutParams(layoutParams);
            }

            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // getHeight() is 0 until the banner container has been laid out, so the content keeps
            // full height until a later relayout, such as one triggered by the banner-loaded
            // broadcast.
            layoutParams2.bottomMargin = tabActivity.bottomBannerContainer.getHeight();
            tabActivity.tabContentView.setLayoutParams(layoutParams2);
        }

    }


    /**
     * Empty by default, so screens that do not override it ignore content-selection broadcasts.
     */
    @Override
    public void selectContent() {
    }



}
