// Stand-in for the app's usage-analytics hook (an analytics service, not rebuilt): records nothing.
package app.ads;

public class AnalyticsHelper {

    public static void trackUsage() {
    }
}
