// Stand-in for AppLovin MAX's AppLovinSdkConfiguration (ad service, not served): carries nothing.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
