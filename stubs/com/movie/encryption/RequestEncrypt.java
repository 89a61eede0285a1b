// Stand-in for the maker's own request cipher com.movie.encryption.RequestEncrypt: writes its own plain JSON and decodes nothing; no key is made.
package com.movie.encryption;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RequestEncrypt {
    private static RequestEncrypt instance;
    private JSONObject params = new JSONObject();
    private final Map<String, String> extras = new HashMap<>();

    private RequestEncrypt() {
    }

    public static synchronized RequestEncrypt getInstance() {
        if (instance == null) {
            instance = new RequestEncrypt();
        }
        return instance;
    }

    public void init() {
        params = new JSONObject();
        extras.clear();
    }

    public void put(String key, String value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    public String toJsonParam2() {
        return params.toString();
    }

    public String decryptParam(String param) {
        return "";
    }
}
