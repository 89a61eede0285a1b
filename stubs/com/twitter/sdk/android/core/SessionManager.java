// Stand-in for Twitter Kit's SessionManager (sign-in service, not served): no one is ever signed in.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    public T getActiveSession() {
        return null;
    }
}
