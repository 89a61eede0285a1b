/*
 * Shows a store or review prompt whose title, body and button text depend on an integer type, and
 * reports the outcome through ResultCallback on dismissal. The buy image sets a flag before
 * dismissing. The overridden dismiss turns that flag into the result: the type when bought, -1
 * otherwise.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravik.box.R;

import app.browser2.PrefsUtils;

public class PurchaseDialog extends Dialog {

    private final Context context;
    private final ResultCallback callback;

    /**
     * Expected to be 0 to 3. Any other value leaves the title and button with the layout's text
     * and an empty body.
     */
    private final int type;

    public PurchaseDialog(final Context context, int theme, final int type, final ResultCallback callback) {
        super(context, theme);

        this.context = context;
        this.callback = callback;
        this.type = type;
    }

    /**
     * Set only by the buy image and never cleared, so any later dismiss also reports the type.
     */
    private boolean purchased = false;

    private void onCloseClicked(final View v) {
        dismiss();
    }

    private void onBuyClicked(final View v) {
        purchased = true;
        dismiss();
    }

    protected void populate() {
        String limitRelease = "";
        TextView textView = (TextView) findViewById(R.id.tv_purchase_title);
        // Types 0 and 1 share the store texts, 2 uses the ad-limit text, and 3 the review texts.
        switch (type) {
            case 0:
            case 1: {
                textView.setText(context.getString(R.string.label_setting_store));

                PrefsUtils.getInt2(context, "PremiumBox", "productPrice", 480);
                limitRelease = context.getString(R.string.label_setting_limit_release);
                break;
            }

            case 2: {
                textView.setText(context.getString(R.string.label_setting_store));
                PrefsUtils.getInt2(context, "PremiumBox", "adOffPrice", 120);
                limitRelease = context.getString(R.string.label_setting_ad_limit);
                break;
            }

            case 3: {
                textView.setText(context.getString(R.string.label_review));
                limitRelease = context.getString(R.string.message_review);
                break;
            }
        }
        ((TextView) findViewById(R.id.tv_purchase_limit_release)).setText(limitRelease);

        TextView buyButton = (TextView) findViewById(R.id.tv_purchase_button_title);
        // Button label: 1 and 2 read buy now, 0 reads go to buy, and 3 uses the review label.
        switch (type) {
            case 1:
            case 2:
                buyButton.setText(context.getString(R.string.label_buy_now));
                break;

            case 3:
                buyButton.setText(context.getString(R.string.label_btn_review));
                break;

            case 0:
                buyButton.setText(context.getString(R.string.label_go_to_buy));
                break;
        }

        final ImageView closeButton = ((ImageView) findViewById(R.id.iv_purchase_close));
        closeButton.setOnClickListener(v -> onCloseClicked(v));

        ImageView buyPurchaseBtn = (ImageView) findViewById(R.id.iv_purchase);
        buyPurchaseBtn.setOnClickListener(v -> onBuyClicked(v));
    }

    /**
     * Every dismissal ends here, including the close image and Dialog.cancel. callback must
     * therefore be non-null, and it is called once per dismiss call.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (purchased) {
            callback.onResult(type);
        } else {
            callback.onResult(-1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_iosstyle_purchase_dialog);

        populate();
    }

    public interface ResultCallback {
        void onResult(int type);
    }
}
