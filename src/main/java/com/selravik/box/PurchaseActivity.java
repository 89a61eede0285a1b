/*
 * Runs the in-app billing flow for two non-consumable Play products in a transparent activity,
 * either buying one of them or restoring both, and returns the outcome to the caller through
 * setResult. The launching intent's PurchaseType picks the path. For 0 or 1, a purchase dialog
 * appears on the first resume, and its choice calls requestPurchase, which queries product details
 * and launches the billing flow. For 2, already-owned purchases are queried as soon as the billing
 * connection is set up. Unacknowledged purchases are acknowledged first. Each purchase is then
 * recorded into application flags and receipt fields, and finishPurchase packs receipts,
 * signatures and restore flags into the result intent before finishing. Two in-progress flags hold
 * back the restore path's finish until its pending acknowledgements return OK.
 */
package com.selravik.box;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.IOSStylePurchaseDialog;
import com.selravik.box.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends Activity implements PurchasesUpdatedListener {
    private static final String TAG = "InappBilling";

    private int mPurchaseType = -1;  // 0 : 전송제한, 1 : 광고제거, 2 : 구매복원
    /**
     * True until the first onResume, which clears it, so the purchase dialog is shown once per
     * activity instance and not on later resumes, such as when the billing screen returns.
     */
    boolean mBilling = true;
    private Activity mActivity;
    private IOSStylePurchaseDialog m_dialogIOSStylePurchase;

    private BillingClient mBillingClient;
    /**
     * Set by the listener in startServiceConnection and read by executeServiceRequest to decide
     * whether a request runs at once or waits for a reconnect; the client built in
     * requestPurchase's fallback connects without touching it.
     */
    private boolean isServiceConnected;
    private String m_strReceiptLimitRelease = null; // 전송제한 구매 때, Receipt
    private String m_strSignLimitRelease = null;    // 전송제한 구매 때, signature
    private String m_strReceiptHideAd = null;       // 광고제거 구매 때, Receipt
    private String m_strSignHideAd = null;          // 광고제거 구매 때, signature

    private boolean isRestoreLimitRelease = false;  // 전송제한 구매복원인가?
    private boolean isRestoreHideAd = false;        // 광고제거 구매복원인가?

    // 비소모요 제품의 acknowledge작업이 진행중인가?
    private boolean isLimitReleaseAcknowledging = false;
    private boolean isHideAdAcknowledging = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stands as the result if the activity finishes without passing through finishPurchase.
        setResult(RESULT_OK);
        mActivity = this;

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent));
        setContentView(mainLayout);

        // 구매 종류 설정
        Intent intent = getIntent();
        if (intent != null) {
            mPurchaseType = intent.getIntExtra("PurchaseType", -1);
        }

        // Registers this activity as the purchase listener, so every result of a launched billing
        // flow arrives in onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        connectToPlayBillingService();

    }

    private void connectToPlayBillingService() {
        // A newly built client is never ready, so onCreate always starts the connection here.
        if (!mBillingClient.isReady()) {
            startServiceConnection(() -> {
                // Notifying the list of purchases the customer already has
                Purchase.PurchasesResult queryPurchase = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                List<Purchase> purchases = queryPurchase.getPurchasesList();
                if( mPurchaseType == 2 ) {
                    if (purchases != null && purchases.size() > 0) {
                        gotInventoryPurchases(purchases);
                    } else {
                        finishPurchase( mPurchaseType, -1);
                    }
                }
            });
        }
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        // starts the connection to the google play console which is useful to check all the purchased inapp products and also can proceed the purchase flow.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any non-OK setup result leaves isServiceConnected unchanged, and
                // executeOnSuccess is not run.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the next executeServiceRequest call is what reconnects.
                isServiceConnected = false;
            }
        });
    }

    /**
     * Type 0 buys the limit-release product and 1 the ad-removal product. If the current client is
     * not ready, a new client replaces it and the purchase starts once that connection reports OK;
     * a failed setup only writes a log line, and the activity stays open.
     */
    public void requestPurchase(final int type) {
        if( mBillingClient.isReady() ) {
            initiatePurchase(type);
        } else {
            mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // The billing client is ready. You can query purchases here.
                        initiatePurchase(type);
                    } else {
                        Log.d(TAG, "Error " + billingResult.getDebugMessage());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                }
            });
        }
    }

    /**
     * Builds a one-item product list from type; any type other than 0 or 1 leaves the list empty.
     */
    private void initiatePurchase(int type) {
        List<String> skuList = new ArrayList<>();

        if( type == 0 ) // 전송제한 해제
            skuList.add("premiumbox_limit_key");
        else if( type == 1 )    // 광고제거
            skuList.add("premiumbox_ad_hide");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if( billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK ) {
                if( skuDetailsList != null && skuDetailsList.size()>0 ) {
                    // Only the first returned detail is used, matching the single product
                    // requested.
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                    mBillingClient.launchBillingFlow(mActivity, flowParams);
                } else {
                    Log.d(TAG, "Purchase Item not Found");
                }
            } else {
                Log.d(TAG, " Error " + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * OK with a list goes to handlePurchases. ITEM_ALREADY_OWNED re-queries owned purchases and
     * restores them through gotInventoryPurchases, which finishes with type 2; if that query comes
     * back empty, nothing further happens here. Every other case, including OK with a null list,
     * finishes with result -1.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        } else if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ) {
            // The item is already owned, so restore it from the purchase history.
            Purchase.PurchasesResult queryPurchase = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> purchases2 = queryPurchase.getPurchasesList();
            if (purchases2 != null && purchases2.size() > 0) {
                gotInventoryPurchases(purchases2);
            }
        } else {
            finishPurchase(mPurchaseType,  -1);
        }
    }

    /**
     * Only the two known products in PURCHASED state count. An already acknowledged one is
     * recorded and finishes with result 0 at once. An unacknowledged one is acknowledged first,
     * and because this path sets neither in-progress flag, the acknowledgement callback finishes
     * as soon as it returns OK.
     */
    private void handlePurchases(List<Purchase>  purchases) {
        for(Purchase purchase:purchases) {
            //if item is purchased
            if (("premiumbox_limit_key".equals(purchase.getSku()) || "premiumbox_ad_hide".equals(purchase.getSku()))
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    acknowledgeNonConsumablePurchaseAsync(purchase);
                } else {
                    // Grant entitlement to the user.
                    savePurchaseInfoToPref(purchase);      // 구매에 대한 정보를 Preference에 저장한다.
                    finishPurchase( mPurchaseType, 0 );
                }
            }
        }
    }

    /**
     * Restore pass over owned purchases. purchaseResult starts at -1 and becomes 0 once an
     * acknowledged product is recorded. An unacknowledged product sets its in-progress flag before
     * acknowledgement starts, which leaves the finish to the callback. Example: limit key
     * acknowledged and ad-hide unacknowledged gives a recorded limit key, purchaseResult 0, and
     * isHideAdAcknowledging true. The method then returns without finishing, and the callback
     * later finishes with (mPurchaseType, -1).
     */
    private void gotInventoryPurchases(List<Purchase> purchases) {
        int purchaseResult = -1;
        for(Purchase purchase:purchases) {
            if( "premiumbox_limit_key".equals(purchase.getSku())) {
                if( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {
                    if( !purchase.isAcknowledged() ) {
                        isLimitReleaseAcknowledging = true; // 전송제한 해제 작업이 진행중임을 표시한다.
                        acknowledgeNonConsumablePurchaseAsync(purchase);
                    } else {
                        // Grant entitlement to the user.
                        savePurchaseInfoToPref(purchase);      // 구매에 대한 정보를 Preference에 저장한다.
                        isRestoreLimitRelease = true;
                        // 어떤 복원인지 나타내준다.
                        purchaseResult = 0;
                    }
                }
            } else if( "premiumbox_ad_hide".equals(purchase.getSku()))  {
                if( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {
                    if( !purchase.isAcknowledged() ) {
                        isHideAdAcknowledging = true; // 광고제거 작업이 진행중임을 표시한다.
                        acknowledgeNonConsumablePurchaseAsync(purchase);
                    } else {
                        savePurchaseInfoToPref(purchase);      // 구매에 대한 정보를 Preference에 저장한다.
                        isRestoreHideAd = true;

                        purchaseResult = 0;
                    }
                }
            }
        }

        // Refreshes the settings badge through the application's tab activity whenever something
        // was restored, even while acknowledgements are still pending.
        if( isRestoreLimitRelease || isRestoreHideAd )
            PremiumBoxApplication.getContext().getTabActivity().updateSettingsActivityBadge();

        // acknowledge작업이 진행중이라면 callback함수가 와서 처리가 끝났을때
        // 다음 작업을 진행해야 한다.
        if( !isLimitReleaseAcknowledging && !isHideAdAcknowledging )
            finishPurchase( 2, purchaseResult );
    }

    // 비소모요 제품에 대하여 Acknowledge작업을 진행한다.
    private void acknowledgeNonConsumablePurchaseAsync(final Purchase purchase) {
        // Routed through executeServiceRequest so that, when the connection flag is false, the
        // acknowledgement waits for a successful reconnect.
        executeServiceRequest(() -> {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                // Only an OK response records the purchase, clears its in-progress flag and can
                // finish the activity.
                if( billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK ) {  // Acknowledge 작업이 완료되었다면
                    // Grant entitlement to the user.
                    savePurchaseInfoToPref(purchase);      // 구매에 대한 정보를 Preference에 저장한다.
                    // 어떤 구매작업이 진행되었는가에 대한 정보를 보관한다.
                    if( "premiumbox_limit_key".equals(purchase.getSku()) ) {    // 전송제한 해제에 대한 작업이 끝났다면
                        isLimitReleaseAcknowledging = false;
                    } else if( "premiumbox_ad_hide".equals(purchase.getSku()) ) {    // 광고제거에 대한 작업이 끝났다면
                        isHideAdAcknowledging = false;
                    }
                    // Acknowledge작업이 끝났다면...
                    if( !isLimitReleaseAcknowledging && !isHideAdAcknowledging )
                        finishPurchase(mPurchaseType, -1 );
                }
            });
        });
    }

    /**
     * Handles one known product: picks the purchased or restored toast from its restore flag, sets
     * the matching application-wide flag, and keeps the receipt JSON and signature for
     * finishPurchase to return. Other products are ignored.
     */
    private void savePurchaseInfoToPref(Purchase purchase) {
        if("premiumbox_limit_key".equals(purchase.getSku()) ) { // 전송제한 해제
            if( !isRestoreLimitRelease ) {
                UIUtils.showToast(mActivity, PremiumBoxApplication.getContext().getString(R.string.message_purchased_limit_release), Toast.LENGTH_SHORT);
            } else {
                UIUtils.showToast(mActivity, PremiumBoxApplication.getContext().getString(R.string.message_restored_limit_release), Toast.LENGTH_SHORT);
            }
            PremiumBoxApplication.getContext().setProduct(true);
            m_strReceiptLimitRelease = purchase.getOriginalJson();
            m_strSignLimitRelease = purchase.getSignature();
        } else if("premiumbox_ad_hide".equals(purchase.getSku()) ) { // 광고제거
            if( !isRestoreHideAd ) {
                UIUtils.showToast(mActivity, PremiumBoxApplication.getContext().getString(R.string.message_purchased_hide_ad), Toast.LENGTH_SHORT);
            } else {
                UIUtils.showToast(mActivity, PremiumBoxApplication.getContext().getString(R.string.message_restored_hide_ad), Toast.LENGTH_SHORT);
            }
            PremiumBoxApplication.getContext().setAdOff(true);
            m_strReceiptHideAd = purchase.getOriginalJson();
            m_strSignHideAd = purchase.getSignature();
        }
    }

    private void executeServiceRequest(Runnable runnable) {
        // Runs immediately when connected; otherwise startServiceConnection runs it only if the
        // new setup reports OK.
        if(isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the billing connection together with the activity.
        if( mBillingClient != null ) {
            mBillingClient.endConnection();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if( mBilling ) {

            // Type 0 opens dialog kind 1 and type 1 kind 2; restore type 2 opens no dialog, since
            // its work starts from the connection callback set up in onCreate.
            switch (mPurchaseType) {
                case 0: //전송제한 해제 구매
                    showIOSStylePurchaseDialog(1);
                    break;
                case 1: //광고 제거 구매
                    showIOSStylePurchaseDialog(2);
                    break;
                default:
                    break;
            }

            mBilling = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes any dialog and finishes with result -1 in place of the default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideIOSStylePurchaseDialog();
            finishPurchase(mPurchaseType, -1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reuses the launching intent as the result data. Receipt and signature extras are added only
     * when recorded, while both restore booleans are always added. IabSKU follows mPurchaseType
     * rather than the purchaseType argument, so a restore run adds none. purchaseResult becomes
     * the result code; in Android, -1 equals Activity.RESULT_OK and 0 equals RESULT_CANCELED.
     */
    private void finishPurchase(int purchaseType, int purchaseResult) {
        Intent intent = getIntent();
        intent.putExtra("PurchaseType", purchaseType);

        if(!TextUtils.isEmpty(m_strReceiptLimitRelease)) {
            intent.putExtra("IabReceiptLmitRelease", m_strReceiptLimitRelease);
        }

        if(!TextUtils.isEmpty(m_strSignLimitRelease)) {
            intent.putExtra("IabSignLmitRelease", m_strSignLimitRelease);
        }
        intent.putExtra("IabRestoreLmitRelease", isRestoreLimitRelease);

        if(!TextUtils.isEmpty(m_strReceiptHideAd)) {
            intent.putExtra("IabReceiptHideAd", m_strReceiptHideAd);
        }

        if(!TextUtils.isEmpty(m_strSignHideAd)) {
            intent.putExtra("IabSignHideAd", m_strSignHideAd);
        }
        intent.putExtra("IabRestoreHideAd", isRestoreHideAd);

        if( mPurchaseType == 0 )
            intent.putExtra("IabSKU", "premiumbox_limit_key");
        else if( mPurchaseType == 1 )
            intent.putExtra("IabSKU", "premiumbox_ad_hide");

        setResult( purchaseResult, intent);

        finish();
    }

    /**
     * A dialog already showing is left as is. The callback's which maps back to a purchase type: 1
     * becomes 0, 2 becomes 1, and any other value finishes with -1.
     */
    private void showIOSStylePurchaseDialog(int nType) {
        try {
            if (m_dialogIOSStylePurchase != null && m_dialogIOSStylePurchase.isShowing())
                return;

            // Uses the parent activity as the dialog context when this activity is hosted inside
            // one.
            m_dialogIOSStylePurchase = new IOSStylePurchaseDialog((mActivity.getParent() == null ? mActivity : mActivity.getParent()), R.style.Theme_Dialog, nType, which -> {
                switch (which) {
                    case 1:  //전송제한 해제
                        requestPurchase(0);
                        break;
                    case 2:  //광고제거
                        requestPurchase(1);
                        break;
                    default:
                        finishPurchase(mPurchaseType, -1);
                        break;
                }
            });
            m_dialogIOSStylePurchase.show();

            // setting dialog size
            Window window = m_dialogIOSStylePurchase.getWindow();
            if (window == null)
                return;

            WindowManager.LayoutParams lpWindow = window.getAttributes();
            lpWindow.width = UIUtils.getDialogSize(this);
            window.setAttributes(lpWindow);

            window.setGravity(Gravity.CENTER);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 전송제한 해제 Dialog/광고 감추기 Dialog 감춘다.
     */
    private void hideIOSStylePurchaseDialog() {
        if (m_dialogIOSStylePurchase != null) {
            m_dialogIOSStylePurchase.dismiss();
            // Dropping the reference lets the next showIOSStylePurchaseDialog call build a new
            // dialog.
            m_dialogIOSStylePurchase = null;
        }
    }
}
