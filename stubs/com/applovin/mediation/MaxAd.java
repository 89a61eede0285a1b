// Stand-in for AppLovin MAX's MaxAd (ad service, not served).
package com.applovin.mediation;

public interface MaxAd {
}
