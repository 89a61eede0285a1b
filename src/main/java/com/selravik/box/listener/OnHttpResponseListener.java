package com.selravik.box.listener;

/**
 * HTTP result callbacks; failures arrive with either a message or a status code.
 */
public interface OnHttpResponseListener {
	public void onSuccess(String url, String response);
	public void onFailure(String response);
	public void onFailure(String url, int statusCode);
}
