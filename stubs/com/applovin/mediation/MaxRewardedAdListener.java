// Stand-in for AppLovin MAX's MaxRewardedAdListener (ad service, not served).
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
