// Stand-in for AppLovin MAX's MaxReward (ad service, not served).
package com.applovin.mediation;

public interface MaxReward {
}
