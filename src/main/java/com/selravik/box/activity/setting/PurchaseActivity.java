/*
 * Runs Play Billing for two in-app products, limit release and ad hiding, and restores earlier
 * purchases, behind a transparent window. The "PurchaseType" extra drives the flow. Types 0 and 1
 * show a purchase dialog on the first resume, and its buttons call requestPurchase. Type 2 queries
 * owned purchases as soon as billing connects, through connectIfNeeded and retryQuery. New
 * purchases arrive in onPurchasesUpdated and restored ones in onQueryResult. Unacknowledged
 * purchases are acknowledged first, then handlePurchase grants the feature and keeps the receipt
 * and signature. finishWithResult returns these to the caller only when the calling activity
 * belongs to the app's package.
 */
package com.selravik.box.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;

import java.util.ArrayList;
import java.util.List;

import app.browser2.AppUtils;

import app.dialog.PurchaseDialog;

public class PurchaseActivity extends Activity implements PurchasesUpdatedListener {

	private Activity activity;
	private BillingClient billingClient;
	/**
	 * Keeps the dialog to the first resume, so returning from the billing screen does not open it
	 * again.
	 */
	boolean firstResume = true;
	/**
	 * -1 when the extra is missing; 0 is limit release, 1 is ad hiding, 2 is restore.
	 */
	private int purchaseType = -1;
	private PurchaseDialog dialog;
	/**
	 * Filled by handlePurchase and copied into the result intent when not empty.
	 */
	private String limitReceipt = null;
	private String limitSignature = null;
	private String adReceipt = null;
	private String adSignature = null;
	/**
	 * Choose between the "purchased" and "restored" toast wording, and are reported to the caller.
	 */
	private boolean limitRestored = false;
	private boolean adRestored = false;
	/**
	 * Set while a restore is waiting on an acknowledgment; processPurchases and onAcknowledged
	 * finish only once both are false.
	 */
	private boolean limitPending = false;
	private boolean adPending = false;
	/**
	 * Changed only by connectBilling's callbacks; the new client built in requestPurchase does not
	 * update it.
	 */
	private boolean connected;
	/**
	 * Grants are posted here so their toasts and state changes run on the main thread, whatever
	 * thread delivers the billing callback.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private void grantLimitRelease() {
		if (!limitRestored)
			AppUtils.showToast(activity, PremiumBoxApplication.getInstance().getString(R.string.message_purchased_limit_release), 0);
		else
			AppUtils.showToast(activity, PremiumBoxApplication.getInstance().getString(R.string.message_restored_limit_release), 0);

		PremiumBoxApplication.getInstance().setLicensed(true);
	}

	private void grantAdHide() {
		if (!adRestored)
			AppUtils.showToast(activity, PremiumBoxApplication.getInstance().getString(R.string.message_purchased_hide_ad), 0);
		else
			AppUtils.showToast(activity, PremiumBoxApplication.getInstance().getString(R.string.message_restored_hide_ad), 0);

		PremiumBoxApplication.getInstance().setAdOff(true);
	}

	/**
	 * Dialog buttons 1 and 2 map to purchase types 0 and 1; any other button finishes with result
	 * -1.
	 */
	private void onDialogChoice(int button) {
		switch (button) {
			case 1:
				requestPurchase(0);
				break;
			case 2:
				requestPurchase(1);
				break;
			default:
				finishWithResult(purchaseType, -1);
		}
	}

	private void queryInappPurchases() {
		if (billingClient == null) return;

		billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (result, purchases) -> onQueryResult(result, purchases));
	}

	/**
	 * Matches on product id. A purchase listing both ids is handled only as limit release.
	 */
	private void handlePurchase(Purchase purchase) {
		if (purchase.getProducts().contains("premiumbox_limit_key")) {
			handler.post(this::grantLimitRelease);
			limitReceipt = purchase.getOriginalJson();
			limitSignature = purchase.getSignature();
		} else if (purchase.getProducts().contains("premiumbox_ad_hide")) {
			handler.post(this::grantAdHide);
			adReceipt = purchase.getOriginalJson();
			adSignature = purchase.getSignature();
		}
	}

	private void showPurchaseDialog(int type) {
		try {
			if (dialog != null && dialog.isShowing()) return;

			// Uses the parent activity when this one is embedded, so the dialog attaches to the
			// visible window.
			dialog = new PurchaseDialog((activity.getParent() == null) ? activity : activity.getParent(), R.style.Theme_Dialog, type, button -> onDialogChoice(button));
			dialog.show();

			Window window = dialog.getWindow();
			if (window == null) return;

			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.width = AppUtils.getDialogWidth(this);
			window.setAttributes(layoutParams);
			window.setGravity(Gravity.CENTER);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * onConnected runs only on an OK setup result; on failure nothing runs and connected stays
	 * false.
	 */
	private void connectBilling(Runnable onConnected) {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult result) {
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					connected = true;
					if (onConnected != null) onConnected.run();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				connected = false;
			}
		});
	}

	private void acknowledgeWhenReady(Purchase purchase) {
		runWhenConnected(() -> acknowledgePurchase(purchase));
	}

	private void connectIfNeeded() {
		// On connect, retryQuery starts the restore query for type 2. Purchase types wait for a
		// dialog choice instead.
		if (!billingClient.isReady()) {
			connectBilling(this::retryQuery);
		}
	}

	/**
	 * Decides on the connected flag rather than on isReady, so it reconnects whenever the flag is
	 * false.
	 */
	private void runWhenConnected(Runnable action) {
		if (connected) {
			action.run();
		} else {
			connectBilling(action);
		}
	}

	private void finishWithResult(int purchaseType, int resultCode) {
		// For other callers no result is set here, so the RESULT_OK from onCreate is what they
		// receive.
		if (getCallingActivity() != null && getCallingActivity().getPackageName().equals("com.selravik.box")) {
			// The launching intent is reused as the result, so its original extras go back along
			// with the new ones.
			Intent intent = getIntent();
			intent.putExtra("PurchaseType", purchaseType);
			if (!TextUtils.isEmpty(limitReceipt))
				intent.putExtra("IabReceiptLmitRelease", limitReceipt);
			if (!TextUtils.isEmpty(limitSignature))
				intent.putExtra("IabSignLmitRelease", limitSignature);
			intent.putExtra("IabRestoreLmitRelease", limitRestored);
			if (!TextUtils.isEmpty(adReceipt))
				intent.putExtra("IabReceiptHideAd", adReceipt);
			if (!TextUtils.isEmpty(adSignature))
				intent.putExtra("IabSignHideAd", adSignature);
			intent.putExtra("IabRestoreHideAd", adRestored);

			// Uses the field, not the parameter. A restore (type 2) adds no SKU even though
			// finishWithResult is called with 2.
			if (this.purchaseType == 0)
				intent.putExtra("IabSKU", "premiumbox_limit_key");
			else if (this.purchaseType == 1)
				intent.putExtra("IabSKU", "premiumbox_ad_hide");

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			setResult(resultCode, intent);
		}
		finish();
	}

	/**
	 * Handles the owned-purchase query for restore. For example, if both products are purchased
	 * and acknowledged, both are granted and the screen finishes with type 2 and result 0. If
	 * either is unacknowledged, finishing is left to onAcknowledged. If neither is in the
	 * PURCHASED state, the screen finishes with -1.
	 */
	private void processPurchases(List<Purchase> purchases) {
		int result = -1;
		for (Purchase item : purchases) {
			if (item.getProducts().contains("premiumbox_limit_key")) {
				if (item.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;

				if (!item.isAcknowledged()) {
					limitPending = true;
					acknowledgeWhenReady(item);
					continue;
				}

				handlePurchase(item);
				limitRestored = true;
				result = 0;

			} else if (item.getProducts().contains("premiumbox_ad_hide")) {
				if (item.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;

				if (!item.isAcknowledged()) {
					adPending = true;
					acknowledgeWhenReady(item);
					continue;
				}

				handlePurchase(item);
				adRestored = true;
				result = 0;
			}
		}
		// Refreshes the main screen's badges on the main thread once anything has been restored.
		if (limitRestored || adRestored)
			handler.post(() -> refreshPremiumState());

		if (!limitPending && !adPending) {
			finishWithResult(2, result);
		}
	}

	/**
	 * Handles purchases reported by the billing flow, finishing on the first acknowledged match.
	 * The pending flags are not set here, so onAcknowledged finishes after the first successful
	 * acknowledgment.
	 */
	private void processRestored(List<Purchase> purchases) {
		for (Purchase item : purchases) {
			if (item.getProducts().contains("premiumbox_limit_key") || item.getProducts().contains("premiumbox_ad_hide")) {
				if (item.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;

				if (!item.isAcknowledged()) {
					acknowledgeWhenReady(item);
					continue;
				}
				handlePurchase(item);
				finishWithResult(purchaseType, 0);
			}
		}
	}

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Types other than 0 and 1 leave the product id empty.
	 */
	private void launchBillingFlow(int type) {
		List<QueryProductDetailsParams.Product> products = new ArrayList<>();
		String sku = "";

		if (type == 0)
			sku = "premiumbox_limit_key";
		else if (type == 1)
			sku = "premiumbox_ad_hide";

		products.add(QueryProductDetailsParams.Product.newBuilder()
				.setProductId(sku)
				.setProductType(BillingClient.ProductType.INAPP)
				.build());

		QueryProductDetailsParams flowParams = QueryProductDetailsParams.newBuilder()
				.setProductList(products)
				.build();

		billingClient.queryProductDetailsAsync(flowParams, (result, skuDetailsList) -> onSkuDetails(result, skuDetailsList));
	}

	/**
	 * A failed acknowledgment returns without granting or finishing, so the screen stays open
	 * until Back is pressed.
	 */
	private void onAcknowledged(Purchase purchase, BillingResult result) {
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;

		handlePurchase(purchase);
		if (purchase.getProducts().contains("premiumbox_limit_key"))
			limitPending = false;
		else if (purchase.getProducts().contains("premiumbox_ad_hide"))
			adPending = false;

		if (!limitPending && !adPending) {
			finishWithResult(purchaseType, 0);
		}
	}

	private void acknowledgePurchase(Purchase purchase) {
		AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();
		billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> onAcknowledged(purchase, result));
	}

	private void retryQuery() {
		// Type 2 is the restore request
		if (purchaseType == 2) {
			queryInappPurchases();
		}
	}

	/**
	 * Static because it reaches the main screen through the application object and not through
	 * this activity.
	 */
	private static void refreshPremiumState() {
		PremiumBoxApplication.getInstance().getMainActivity().updateBadgeCounts();
	}

	/**
	 * Only one product is queried, so only the first details entry is used to launch the flow.
	 */
	private void onSkuDetails(BillingResult billingResult, List skuDetailsList) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if (skuDetailsList != null && skuDetailsList.size() > 0) {
				List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

				productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails((ProductDetails) skuDetailsList.get(0)).build());
				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

				billingClient.launchBillingFlow(activity, billingFlowParams);
			} else {
				Log.d("InappBilling", "Purchase Item not Found");
			}
		} else {
			Log.d("InappBilling", " Error " + billingResult.getDebugMessage());
		}
	}

	/**
	 * Branches on the list size alone: any non-empty list goes to processPurchases, and an empty
	 * one finishes with -1.
	 */
	private void onQueryResult(BillingResult billingResult, List purchases) {
		if (purchases.size() > 0) {
			processPurchases(purchases);
		} else {
			finishWithResult(purchaseType, -1);
		}
	}

	/**
	 * When the client is not ready, it is replaced by a new client that has its own connection
	 * listener. The flow launches after setup and does not go through connectBilling.
	 */
	public void requestPurchase(int type) {
		if (billingClient.isReady()) {
			launchBillingFlow(type);
		} else {
			billingClient = BillingClient.newBuilder(this)
					.enablePendingPurchases()
					.setListener(this)
					.build();

			billingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						launchBillingFlow(type);
					} else {
						Log.d("InappBilling", "Error " + billingResult.getDebugMessage());
					}
				}

				@Override
				public void onBillingServiceDisconnected() {}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This default result is what callers outside the app's package receive, since
		// finishWithResult sets no result for them.
		setResult(RESULT_OK);

		activity = this;

		// A transparent root, so only the dialog and the billing screen are visible.
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
		setContentView(layout);

		Intent intent = getIntent();
		if (intent != null) {
			purchaseType = intent.getIntExtra("PurchaseType", -1);
		}
		billingClient = BillingClient.newBuilder(this)
				.enablePendingPurchases()
				.setListener(this)
				.build();

		connectIfNeeded();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (billingClient != null) {
			billingClient.endConnection();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissDialog();

			// The dialog is dismissed before finishing, so its window does not outlive the
			// activity.
			finishWithResult(purchaseType, -1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (firstResume) {
			if (purchaseType == 0)
				showPurchaseDialog(1);
			else if (purchaseType == 1)
				showPurchaseDialog(2);
			firstResume = false;
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
		// A completed purchase goes to processRestored. An owned item is looked up again through
		// the owned-purchase query and processPurchases. Cancels and errors finish with -1.
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			processRestored(purchases);
		} else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			queryInappPurchases();
		} else {
			finishWithResult(purchaseType, -1);
		}
	}
}
