package server;

/**
 * Address of the app's server. It is a setting: the system property "premiumbox.server.url",
 * pointing at this machine unless set otherwise.
 */
public final class ServerConfig {
    private ServerConfig() {
    }

    public static String getBaseUrl() {
        return System.getProperty("premiumbox.server.url", "http://localhost:8080");
    }
}
