/*
 * Manages AppLovin MAX interstitial and rewarded ads. loadAds creates the interstitial when ads
 * are on and the rewarded ad when the app is unlicensed. The listeners reload an ad after it is
 * hidden, after a display failure, or 3 s after a load failure. app.trackingEnabled is shared
 * state: it becomes true when an interstitial loads and false when one is hidden, and
 * loadInterstitial and showFullScreenAd both read it. showAd pauses the shared media player before
 * showing an ad; onUserRewarded resumes it and runs the action given to showRewardAd on the main
 * activity's UI thread. One AdCallback, set through setCallback, is told when either ad closes.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.selravik.box.application.PremiumBoxApplication;

import app.listener.AdCallback;

import java.util.Date;

import org.videolan.libvlc.MediaPlayer;

import com.selravik.box.application.PremiumBoxPlayerInstance;

public class AppOpenManager {
    private String TAG  = "AppOpenManager";
    public boolean isAppOpenLoading = false;
    public boolean isAppOpenShowing = false;
    private long appOpenLoadTime = 0;
    public MaxInterstitialAd interstitialAd = null;
    /**
     * Kept as a field so the interstitial's onAdHidden can post the same loadInterstitial call
     * through the handler.
     */
    Runnable loadInterstitialRunnable = this::loadInterstitial;

    private final Context context;
    private PremiumBoxApplication app;

    /**
     * Bound to the looper of the thread that constructs this manager.
     */
    private final Handler handler = new Handler();
    /**
     * Milliseconds of the last time showFullScreenAd passed its interval test. It starts at 0, so
     * the first call passes for any ordinary video_ad_time.
     */
    private long lastInterstitialTime = 0;
    public MaxRewardedAd pendingAd = null;
    private AdCallback callback = null;
    /**
     * Set by showAd only when it paused a playing player; resumePlayback restarts the player only
     * in that case and then clears the flag.
     */
    private boolean isRewardedPlaying = false;
    /**
     * Holds the showRewardAd action until onUserRewarded runs it once and clears it.
     */
    private Runnable rewardAction = null;

    public AppOpenManager(Context context) {
        this.context = context;
        app = PremiumBoxApplication.getInstance();
    }

    private final MaxAdListener appOpenListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(@NonNull MaxAd ad) {
            isAppOpenLoading = false;
            // Load time in epoch milliseconds.
            appOpenLoadTime = new Date().getTime();

            Log.d(TAG, "App Open Ad onAdLoaded");
        }

        @Override
        public void onAdLoadFailed(@NonNull String s, @NonNull MaxError maxError) {
            isAppOpenLoading = false;

            Log.d(TAG, "App Open Ad onAdLoadFailed" + maxError.getMessage());
        }

        @Override
        public void onAdDisplayed(@NonNull MaxAd ad) {
            // A displayed app-open ad stamps the application's lastSyncTime.
            PremiumBoxApplication.getInstance().lastSyncTime = System.currentTimeMillis();
            Log.d(TAG, "App Open Ad onAdDisplayed");
        }

        @Override
        public void onAdHidden(@NonNull MaxAd ad) {
            // No app-open ad exists to act on here.
            throw new NullPointerException();
        }

        @Override
        public void onAdClicked(@NonNull MaxAd ad) {

        }

        @Override
        public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError maxError) {
            Log.d(TAG, "App Open Ad onAdDisplayFailed" + maxError.getMessage());
            // No app-open ad exists to act on here.
            throw new NullPointerException();
        }
    };

    private final MaxAdListener interstitialListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            // A loaded interstitial sets trackingEnabled. While it is true, loadInterstitial skips
            // loading; while it is false, showFullScreenAd returns early.
            app.trackingEnabled = true;
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // Retries after 3000 ms on a new Handler bound to the calling thread's looper.
            new Handler().postDelayed(this::reloadInterstitial, 3000);
        }

        private void reloadInterstitial() {
            interstitialAd.loadAd();
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // Clearing trackingEnabled first lets the posted loadInterstitial pass its guard and
            // fetch the next ad.
            app.trackingEnabled = false;
            handler.post(loadInterstitialRunnable);
            if (callback != null) {
                callback.onAdClosed();
            }

        }

        @Override
        public void onAdClicked(MaxAd ad) {

        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // A display failure reloads directly, bypassing the trackingEnabled guard in
            // loadInterstitial.
            interstitialAd.loadAd();
        }

    };

    private void createInterstitialAd() {
        interstitialAd = new MaxInterstitialAd("APPLOVIN_INTERSTITIAL_AD_UNIT_ID", context);

        interstitialAd.setListener(interstitialListener);

        // Returns without loading if trackingEnabled is already true from an earlier interstitial.
        loadInterstitial();

    }


    private final MaxRewardedAdListener rewardedListener = new MaxRewardedAdListener() {

        @Override
        public void onAdLoaded(MaxAd ad) {
            Log.d("AppLovin", "Reward ad loaded.");
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            Log.d("AppLovin", "Reward ad failed.");

            // Retry failed ad every 3 seconds
            new Handler().postDelayed(this::reloadRewarded, 3000);
        }

        private void reloadRewarded() {
            // Reloads whatever pendingAd refers to when the retry fires.
            pendingAd.loadAd();
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {

        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            Log.d("RewardAd", "onAdHidden");
            if (callback != null) {
                callback.onAdClosed();
            }
            // After the callback, the next rewarded ad is fetched for a later showRewardAd or
            // showAd.
            pendingAd.loadAd();
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            pendingAd.loadAd();
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            Log.d("RewardAd", "onUserRewarded.");
            // Both calls go through runOnUiThread in this order, so playback resumes before the
            // reward action runs.
            PremiumBoxApplication.getInstance().getMainActivity().runOnUiThread(this::resumePlayback);
            if (rewardAction != null) {
                PremiumBoxApplication.getInstance().getMainActivity().runOnUiThread(rewardAction);
                // Cleared so a later reward does not repeat the action.
                rewardAction = null;
            }
        }

        private void resumePlayback() {
            if (isRewardedPlaying) {
                MediaPlayer mediaPlayer = PremiumBoxPlayerInstance.get();
                mediaPlayer.play();
                isRewardedPlaying = false;
            }
        }
    };

    public void loadRewardedAd() {
        // The instance is fetched and given its listener only once; later calls only trigger a
        // load.
        if (pendingAd == null) {
            pendingAd = MaxRewardedAd.getInstance("APPLOVIN_REWARDED_AD_UNIT_ID", context);
            pendingAd.setListener(rewardedListener);
        }

        // Loads only when the SDK is ready, the app is unlicensed and a context exists. Otherwise
        // the instance exists but stays unloaded until onDeviceRegistered or preloadAd calls
        // again.
        if (PremiumBoxApplication.getInstance().sdkReady && !app.isLicensed() && context != null) {
            pendingAd.loadAd();
        }
    }

    public void loadAds() {
        if (!PremiumBoxApplication.getInstance().isAdOff()) {
            createInterstitialAd();
        }

        if (!PremiumBoxApplication.getInstance().isLicensed()) {
            loadRewardedAd();
        }


    }

    /**
     * Checks the interstitial first, in the same order showAd uses.
     */
    public boolean isAdReady() {
        if (interstitialAd != null && interstitialAd.isReady()) {
            return true;
        } else
            return pendingAd != null && pendingAd.isReady();
    }

    public void loadInterstitial() {
        if (app.trackingEnabled) return;
        // interstitialAd is created by loadAds through createInterstitialAd, which must have run
        // before this is called.
        interstitialAd.loadAd();
    }

    public void onDeviceRegistered() {
        loadRewardedAd();
    }

    public boolean isRewardReady() {
        return pendingAd != null && pendingAd.isReady();
    }

    public void preloadAd() {
        loadRewardedAd();
    }

    /**
     * Shows the rewarded ad; onRewarded runs once the user has earned the reward.
     */
    public void showRewardAd(Runnable onRewarded) {
        if (!isRewardReady()) {
            return;
        }
        // Stored before showing so onUserRewarded can find it.
        rewardAction = onRewarded;
        pendingAd.showAd(app.getCurrentActivity());
    }

    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    public void showFullScreenAd(boolean force) {

        // Returns unless an interstitial has loaded and has not yet been hidden.
        if (!app.trackingEnabled) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // The interval is in seconds and defaults to 600.
        int showInterval = app.getConfigInt("video_ad_time", 600);

        // force shows it at once. Otherwise video_ad_time seconds (default 600, so 600000 ms) must have
        // passed. The timestamp and broadcast are updated before isReady is checked, so the
        // interval restarts even if nothing is shown.
        if (force || currentTime - lastInterstitialTime >= showInterval * 1000L) {
            lastInterstitialTime = currentTime;
            Intent intent = new Intent("com.selravik.box.resumetimer.all.webview");
            context.sendBroadcast(intent.setPackage("com.selravik.box"));
        } else {
            return;
        }

        // If the ad is not ready, nothing is shown, even though the timestamp and broadcast were
        // already updated.
        if (interstitialAd.isReady()) {
            interstitialAd.showAd(app.getCurrentActivity());
        }

    }

    public void showAd() {
        // Returns only when both ads are null; an ad that exists but is not ready still leads to
        // the broadcast and pause below.
        if (interstitialAd == null && pendingAd == null) {
            Log.d("RewardAd", "The rewarded ad wasn't ready yet.");
            return;
        } else {
            Intent intent = new Intent("com.selravik.box.resumetimer.all.webview");
            context.sendBroadcast(intent.setPackage("com.selravik.box"));
            MediaPlayer mediaPlayer = PremiumBoxPlayerInstance.get();
            // The flag is set only when playback was running, and resumePlayback runs only from
            // onUserRewarded.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                isRewardedPlaying = true;
            }
        }
        // Tries the interstitial first and the rewarded ad second; if neither is ready, nothing is
        // shown after the pause.
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd(PremiumBoxApplication.getInstance().getCurrentActivity());
        } else if (pendingAd != null && pendingAd.isReady()) {
            pendingAd.showAd(PremiumBoxApplication.getInstance().getCurrentActivity());
        }

    }



}
