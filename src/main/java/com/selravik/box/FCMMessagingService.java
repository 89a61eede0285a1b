/*
 * Relays Firebase Cloud Messaging events to the rest of the app as broadcasts limited to this
 * package. Each incoming message with a data payload becomes a show-push broadcast, and each new
 * registration token becomes a token-changed broadcast. No state is kept between calls.
 */
package com.selravik.box;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {
    public FCMMessagingService() {
    }

    private void showPushNotification(RemoteMessage remoteMessage) {
        Map<String,String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Messages with an empty data map are dropped, even if they carry a notification title and
        // body.
        if (data.size() <= 0) {
            return;
        }
        String title = "";
        String content = "";
        if (notification != null) {
            title = notification.getTitle();
            content = notification.getBody();
        }

        String type = "";
        if (data.containsKey("type")) {
            type = data.get("type");
        }
        String url = "";
        if (data.containsKey("url")) {
            url = data.get("url");
        }
        String purchaseFlg = "";
        if (data.containsKey("purchase_flg")) {
            purchaseFlg = data.get("purchase_flg");
        }
        int intExternal = 0;
        // Only a value that parses to 1 marks the link as external. A value that is not an integer
        // makes parseInt throw NumberFormatException.
        if (data.containsKey("external")) {
            intExternal = Integer.parseInt(data.get("external"));
        }
        if (intExternal == 1) {
            // The suffix is appended without checking for a query string, so "page?id=3" becomes
            // "page?id=3&target=_external", and an empty url becomes just the suffix.
            url += "&target=_external";
        }

        Intent intent = new Intent("com.selravik.box.base.push.show");
        intent.setPackage("com.selravik.box");
        intent.putExtra("push_type", type);
        intent.putExtra("push_title", title);
        intent.putExtra("push_message", content);
        intent.putExtra("purchase_flg", purchaseFlg);
        intent.putExtra("push_url", url);
        sendBroadcast(intent);
    }

    private void broadcastPushToken(String token) {
        // Null or empty tokens are not broadcast.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        Intent intent = new Intent("com.selravik.box.push.token.changed");
        intent.setPackage("com.selravik.box");
        intent.putExtra("PushToken", token);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        showPushNotification(remoteMessage);
    }

    @Override
    public void onNewToken(@NonNull String s) {
        broadcastPushToken(s);
    }
}
