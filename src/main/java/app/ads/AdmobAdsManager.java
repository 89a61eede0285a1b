/*
 * Builds and loads two AdMob banner views: an adaptive anchored banner sized to the main
 * activity's ad container, and a fixed medium-rectangle banner. Callers attach the views through
 * the getters. setActivity must supply a context before loadAd or loadFoldBanner, or both return
 * without creating a view. initialize starts the Mobile Ads SDK with the application instance and,
 * unless ads are off, logs each adapter's status. The listener callbacks set the public adLoaded
 * and foldBannerLoaded flags, and the first banner load also triggers a broadcast limited to one
 * package.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selravik.box.application.PremiumBoxApplication;

import java.util.Map;

public class AdmobAdsManager {
    private Context context;
    private String TAG = "AdmobAdsManager";

    /**
     * Set true by a successful banner load and not cleared anywhere in this class, so it gates the
     * one-time broadcast across every later loadAd call.
     */
    public boolean adLoaded;
    /**
     * Set by the fold banner listener and not cleared here; no broadcast is tied to it.
     */
    public boolean foldBannerLoaded;
    private AdView bannerAd;
    private AdView foldBannerAd;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this manager, so
     * the delayed broadcast runs on that thread.
     */
    private final Handler handler = new Handler();

    public boolean isBannerLoading = false;
    public boolean isFoldLoading = false;
    private long lastLoadTime = 0;


    private AdSize createAdSize() {
        // context must be an Activity set through setActivity. loadAd only guards against null,
        // so any other Context fails the cast.
        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // Width in pixels of the main activity's ad container; it reads 0 until layout has
        // measured the view.
        float adWidthPixels = PremiumBoxApplication.getInstance().getMainActivity().binding.adContainer.getWidth();

        // An unmeasured container falls back to the full display width, for example 1080 px on a
        // 1080-wide screen.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to dp and truncates: 1080 px at density 2.75 gives 392.7, cast to 392
        // dp.
        int adWidth = (int) (adWidthPixels / density);

        // The SDK picks the banner height for that dp width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    /**
     * This destroys the view but leaves bannerAd and adLoaded as they are.
     */
    public void destroyAdView() {
        if (bannerAd == null) {
            return;
        }
        bannerAd.destroy();
    }

    /**
     * getAdView and getBannerView return the same reference, which stays null until loadAd runs
     * with a context set.
     */
    public AdView getAdView() {
        return bannerAd;
    }

    public AdView getBannerView() {
        return bannerAd;
    }
    /**
     * Null until loadFoldBanner runs with a context; each call replaces it with a new view.
     */
    public AdView getFoldBannerAd() {
        return foldBannerAd;
    }

    public void initialize() {

        // Uses the application instance rather than the stored context, so this can run before
        // setActivity.
        MobileAds.initialize(PremiumBoxApplication.getInstance(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                // When ads are off, the callback does nothing, but the SDK has still been
                // initialized.
                if (!PremiumBoxApplication.getInstance().isAdOff()) {
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    for (String adapterClass : statusMap.keySet()) {
                        AdapterStatus status = statusMap.get(adapterClass);
                        Log.d(
                                TAG, String.format(
                                        "Adapter name: %s, Description: %s, Latency: %d",
                                        adapterClass, status.getDescription(), status.getLatency()));
                    }

                }
            }
        });

    }

    public void loadAd() {
        if (context == null) {
            return;
        }

        // Each call replaces bannerAd with a new view. destroyAdView acts only on the current
        // reference.
        bannerAd = new AdView(context);
        AdSize adSize = createAdSize();
        bannerAd.setAdSize(adSize);
        bannerAd.setAdUnitId("ADMOB_BANNER_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder().build();


        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "Banner onAdLoaded");

                // Only a load that finds adLoaded false posts the broadcast, 1000 ms later.
                // Later refreshes of the banner send nothing.
                if (!adLoaded) {
                    handler.postDelayed(this::sendAdLoadedBroadcast, 1000);
                }
                adLoaded = true;

            }

            private void sendAdLoadedBroadcast() {
                Intent intent = new Intent("com.selravik.box.banner.ad.loaded");
                // The context field is read when the delayed post fires, not when the listener was
                // created; setPackage restricts delivery to that package.
                context.sendBroadcast(intent.setPackage("com.selravik.box"));
            }
        });


        bannerAd.loadAd(adRequest);

    }

    public void loadFoldBanner() {
        if (context == null) {
            return;
        }

        foldBannerAd = new AdView(context);
        // A fixed 300x250 dp size, so no measurement or Activity cast is needed here.
        AdSize adSize = AdSize.MEDIUM_RECTANGLE;
        foldBannerAd.setAdSize(adSize);
        foldBannerAd.setAdUnitId("ADMOB_FOLD_BANNER_AD_UNIT_ID");

        AdRequest adRequest = new AdRequest.Builder().build();


        foldBannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "fold banner onAdLoaded");

                foldBannerLoaded = true;

            }
        });

        foldBannerAd.loadAd(adRequest);

    }

    /**
     * Accepts any Context, but createAdSize casts it to Activity.
     */
    public void setActivity(Context context) {
        this.context = context;
    }

}
