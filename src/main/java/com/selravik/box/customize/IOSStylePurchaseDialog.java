/*
 * Shows an upsell or review prompt with a close control and a purchase control. Its title, message
 * and button text depend on a type constant. Both controls end in dismiss, which is overridden to
 * report the outcome to the listener: the type if purchase was pressed, or -1 otherwise. Upsell
 * prices come from stored integer preferences with fallbacks and are formatted into the message
 * strings.
 */
package com.selravik.box.customize;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravik.box.R;
import com.selravik.box.utils.PreferenceUtils;

public class IOSStylePurchaseDialog extends Dialog {

    private final Context m_context;
    private final OnPurchaseListener m_listener;
    private final int m_type;
    /**
     * Set only by the purchase control and read in dismiss. It is never reset, so once set, every
     * later dismiss reports the type.
     */
    private boolean mbPressedPurchase = false;

    /**
     * The download type is private while the rest are public. A type matching none of them leaves
     * the title and button text as the layout has them and sets the message to "".
     */
    private final static int PURCHASE_DIALOG_DOWNLOAD 	= 0;
    public final static int PURCHASE_DIALOG_SETTING_LIMIT        = 1;
    public final static int PURCHASE_DIALOG_SETTING_AD        = 2;
    public final static int PURCHASE_DIALOG_REVIEW        = 3;

    public interface OnPurchaseListener {
        void onPurchase(int type);
    }

    public IOSStylePurchaseDialog(Context context, int theme, int type, OnPurchaseListener listener) {
        super(context, theme);
        this.m_context = context;
        this.m_listener = listener;
        this.m_type = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_iosstyle_purchase_dialog);

        init();
    }

    /**
     * Every call to dismiss reports exactly once per call, after the dialog is closed. -1 means
     * closed without purchase. m_listener must be non-null, since it is called unconditionally.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if(mbPressedPurchase) {
            m_listener.onPurchase(m_type);
        }else{
            m_listener.onPurchase(-1);
        }
    }

    protected void init() {
        TextView txt_purchase_title = findViewById(R.id.tv_purchase_title);
        // The download, limit and ad types all show the store title; only review differs.
        if(m_type == PURCHASE_DIALOG_DOWNLOAD || m_type == PURCHASE_DIALOG_SETTING_LIMIT) {
            txt_purchase_title.setText(m_context.getString(R.string.label_setting_store));
        }else if(m_type == PURCHASE_DIALOG_SETTING_AD){
            txt_purchase_title.setText(m_context.getString(R.string.label_setting_store));
        }else if(m_type == PURCHASE_DIALOG_REVIEW){
            txt_purchase_title.setText(m_context.getString(R.string.label_review));
        }

        String upsell_message = "";
        if(m_type == PURCHASE_DIALOG_SETTING_LIMIT || m_type == PURCHASE_DIALOG_DOWNLOAD){
            // Reads the price from the "PremiumBox" preferences under "productPrice", using 480
            // when nothing is stored. String.format puts that integer into the resource's format
            // string.
            int fileRelease = PreferenceUtils.getIntPref(m_context, "PremiumBox", "productPrice", 480);
            upsell_message = String.format(m_context.getString(R.string.label_limit_release), fileRelease);
        }else if(m_type == PURCHASE_DIALOG_SETTING_AD){
            // Same pattern for the ad removal price, with 120 as the fallback.
            int removeAdsRelease = PreferenceUtils.getIntPref(m_context, "PremiumBox", "adOffPrice", 120);
            upsell_message = String.format(m_context.getString(R.string.label_ad_limit), removeAdsRelease);
        }else if(m_type == PURCHASE_DIALOG_REVIEW){
            upsell_message = m_context.getString(R.string.message_review);
        }
        TextView txt_limit_release = findViewById(R.id.tv_purchase_limit_release);
        txt_limit_release.setText(upsell_message);

        TextView txt_purchase_button_title = findViewById(R.id.tv_purchase_button_title);

        // Download gets its own button label, while the limit and ad types share the buy now
        // label.
        if(m_type == PURCHASE_DIALOG_DOWNLOAD){
            txt_purchase_button_title.setText(m_context.getString(R.string.label_go_to_buy));
        }else if(m_type == PURCHASE_DIALOG_SETTING_LIMIT || m_type == PURCHASE_DIALOG_SETTING_AD) {
            txt_purchase_button_title.setText(m_context.getString(R.string.label_buy_now));
        }else if(m_type == PURCHASE_DIALOG_REVIEW) {
            txt_purchase_button_title.setText(m_context.getString(R.string.label_btn_review));
        }

        final ImageView btn_purchase_close = findViewById(R.id.iv_purchase_close);
        btn_purchase_close.setOnClickListener(v -> dismiss());

        final ImageView btn_purchase = findViewById(R.id.iv_purchase);
        // The flag must be set before dismiss, because the overridden dismiss reads it to choose
        // between the type and -1.
        btn_purchase.setOnClickListener(v -> {
            mbPressedPurchase = true;
            dismiss();
        });
    }
}
