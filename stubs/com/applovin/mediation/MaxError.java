// Stand-in for AppLovin MAX's MaxError (ad service, not served).
package com.applovin.mediation;

public interface MaxError {
    String getMessage();
}
