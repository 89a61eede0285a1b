package app.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.movie.encryption.RequestEncrypt;
import com.selravik.box.application.PremiumBoxApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.listener.AdCallback;
import app.listener.ApiCallback;
import server.ServerConfig;

/**
 * Sends one request to the app's server (ServerConfig) on a background thread and hands the reply
 * to the callback on the main thread. The statement travels in the User-Agent built by the
 * application; the parameters are encrypted into the form field "param".
 */
public class ApiRequest {
    private static boolean settingInfoRunning = false;

    private final Context context;
    private final ApiCallback callback;
    private final AdCallback adCallback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiRequest(Context context, ApiCallback callback) {
        this.context = context;
        this.callback = callback;
        this.adCallback = null;
    }

    public ApiRequest(Context context, AdCallback adCallback) {
        this.context = context;
        this.callback = null;
        this.adCallback = adCallback;
    }

    /**
     * Asks for a bonus of free time. type is the bonus category (1 tweet, 2 review, 5 invitation,
     * 6 special tweet, 7 LINE share) and arg its value, for example the invitation id.
     */
    public void request(int type, String arg) {
        send("ADD_BONUS_FREE_TIME", String.valueOf(type), arg);
    }

    public void requestGuideInfo() {
        send("GET_GUIDE_APP_INFO", "", "");
    }

    /** Registers this device; the reply's field 3 is its user tag. */
    public void requestNewUser() {
        send("NEW_USER", "", PremiumBoxApplication.getInstance().buildDeviceInfo());
    }

    /** Asks for the site rules; the reply's field 4 is their JSON object. */
    public void requestSiteRules() {
        send("GET_PATTERN", "", "");
    }

    /** Asks for the prohibited sites; the reply's field 4 is their tab-separated patterns. */
    public void requestProhibitedSites() {
        send("GET_PROHIBIT_DOMAIN", "", "");
    }

    /** Sends the push token (data) that Firebase handed over. */
    public void requestPushToken(String token) {
        send("REGIST_PUSH_TOKEN", "", token);
    }

    /** Sends the bookmark list (data) with its revision; the reply comes as SYNC_BOOKMARK. */
    public void requestBookmarkSync(String data, String revision) {
        send("SYNC_BOOKMARK", revision, data);
    }

    /**
     * Asks for the setting info unless such a request is still running. Returns whether a
     * request was started.
     */
    public boolean startOnce() {
        synchronized (ApiRequest.class) {
            if (settingInfoRunning)
                return false;
            settingInfoRunning = true;
        }
        send("GET_SETTING_INFO", "", "");
        return true;
    }

    private void send(String statement, String type, String data) {
        PremiumBoxApplication app = PremiumBoxApplication.getInstance();
        final String agent = app.buildRequestAgent(statement);
        RequestEncrypt.getInstance().init();
        RequestEncrypt.getInstance().put("para1", app.getUserTag());
        RequestEncrypt.getInstance().put("para2", app.getSourceUrl());
        RequestEncrypt.getInstance().put("version", app.getVersionName());
        RequestEncrypt.getInstance().put("type", type);
        RequestEncrypt.getInstance().put("data", data);
        final String param = RequestEncrypt.getInstance().toJsonParam2();

        new Thread(() -> {
            int status = -1;
            String body;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(ServerConfig.getBaseUrl()).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("User-Agent", agent);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(("param=" + URLEncoder.encode(param, "UTF-8")).getBytes("UTF-8"));
                }
                status = connection.getResponseCode();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    if (in != null) {
                        byte[] chunk = new byte[4096];
                        int n;
                        while ((n = in.read(chunk)) > 0)
                            buffer.write(chunk, 0, n);
                    }
                }
                body = buffer.toString("UTF-8");
            } catch (Exception e) {
                body = String.valueOf(e.getMessage());
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            final int code = status;
            final String reply = body;
            mainHandler.post(() -> deliver(statement, code, reply));
        }).start();
    }

    private void deliver(String statement, int status, String reply) {
        if ("GET_SETTING_INFO".equals(statement)) {
            synchronized (ApiRequest.class) {
                settingInfoRunning = false;
            }
        }
        if (status == HttpURLConnection.HTTP_OK) {
            if (callback != null)
                callback.onSuccess(statement, reply);
            else if (adCallback != null)
                adCallback.onSuccess(statement, reply);
        } else if (status > 0) {
            if (callback != null)
                callback.onError(reply, status);
            else if (adCallback != null)
                adCallback.onFailure(reply);
        } else {
            if (callback != null)
                callback.onFailure(reply);
            else if (adCallback != null)
                adCallback.onFailure(reply);
        }
    }
}
