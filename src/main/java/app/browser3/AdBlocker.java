package app.browser3;

import android.app.Activity;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells ad requests apart by their host. The app ships no block list, so the set of ad hosts is
 * empty and no request counts as an ad.
 */
class AdBlocker {
    private final Set<String> adHosts = new HashSet<>();

    AdBlocker(Activity activity) {
    }

    void updatePreference() {
    }

    boolean isAd(String url) {
        if (url == null || adHosts.isEmpty()) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return host != null && adHosts.contains(host);
    }
}
