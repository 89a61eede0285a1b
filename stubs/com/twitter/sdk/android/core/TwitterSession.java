// Stand-in for Twitter Kit's TwitterSession (sign-in service, not served).
package com.twitter.sdk.android.core;

public class TwitterSession {
}
