/*
 * Runs one browser tab. It puts a WebView into the given layout, wraps it in a BrowserView, and
 * wires the address bar so that typed text, chosen suggestions, the home button and Enter all go
 * through searchTheWeb, which turns the input into a URL, loads it and starts content capture.
 * BrowserView reports back through the listener callbacks here (progress, URL, history, long
 * press, new windows), which update the bar icons and the progress bar. Bundles carrying a
 * "webpage_index" deliver media capture, extraction and downloadability results; only the matching
 * tab acts on them, and it updates the shared extraction list, capture flag, download info and
 * downloadable flag, copying the flag to the activity through setDownloadVideo. A background task
 * looks up the bookmark database to pick the bookmark icon.
 */
package com.selravik.box.browser;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.selravik.box.BrowserActivity;
import com.selravik.box.R;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.customize.ClickedEffectDrawable;
import com.selravik.box.customize.IOSStyleMessageDialog;
import com.selravik.box.customize.SearchTextView;
import com.selravik.box.database.DatabaseManager;
import com.selravik.box.download.DownloadVideoCommonInfo;
import com.selravik.box.download.StreamInfo;
import com.selravik.box.listener.OnBrowserControllerListener;
import com.selravik.box.listener.OnEditTextDrawableClickListener;
import com.selravik.box.listener.OnIOSStyleMessageDialogButtonClickListener;
import com.selravik.box.utils.FileUtils;
import com.selravik.box.utils.NetworkUtils;
import com.selravik.box.utils.PreferenceUtils;
import com.selravik.box.utils.UIUtils;
import com.selravik.box.videourlextractor.VideoUrlExtractor;
import com.selravik.box.videourlextractor.common.ClaVideoInfo;
import com.selravik.box.videourlextractor.extractors.ClaVideoExtractor;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class TabPageWebView implements OnEditTextDrawableClickListener, OnBrowserControllerListener {

	private BrowserActivity _browserActivity = null;

	private Context _context = null;
	private View m_llytWebViewParent = null;

	// Views
	private SearchTextView m_stvSearch = null;
	private ProgressBar m_pbPageLoading = null;

	private BrowserView m_browser = null;

	private ClickHandler m_clickHandler = null;

	/**
	 * Pending download description built by setDownloadContentInfo. It is dropped when the bar
	 * shows a new URL, when a new result's name does not overlap its title, or when a result
	 * carries its own MIME type.
	 */
	private DownloadVideoCommonInfo m_DownloadVideoCommonInfo = null;
	/**
	 * Filled by the extraction callback with every returned video whose first URL is not on a
	 * prohibited domain. The list is final and cleared in place, so the list returned by
	 * getLstExtractVideoInfos follows later runs.
	 */
	private final ArrayList<ClaVideoInfo> m_lstExtractVideoInfos = new ArrayList<>();

	private VideoUrlExtractor urlExtractor = null;

	/**
	 * Set after an extraction keeps at least one video, and cleared once a probed URL is accepted
	 * as downloadable. While it is set, the list is non-empty and the activity's download status
	 * is on, capture results for URLs that BrowserUtils.isAllowedExtract accepts are ignored.
	 */
	private boolean isExtractUrlCaptured = false;

	private boolean isDownloadable = false;

	private boolean isBookmarkUrl = false;

	/**
	 * Non-null while an extraction run is pending. It blocks new media captures, and the
	 * extraction callback clears it.
	 */
	private ClaVideoExtractor targetExtractor = null;

	private IOSStyleMessageDialog m_dialogIOSStyleMessage = null;

	// Image for left icon
	private Drawable m_drawableBookmark = null;
	private Drawable m_drawableBookmarkActive = null;

	// Images for right icon
	private Drawable m_drawableStopLoad = null;
	private Drawable m_drawableRefresh = null;

	/**
	 * Text loaded once at the end of initWebView.
	 */
	private String m_strSearch = "";

	/**
	 * Compared with the "webpage_index" of every incoming Bundle, so that each tab handles only
	 * its own results.
	 */
	private int m_tabIndex = 0;

	/**
	 * Returns early on a null context or layout and leaves the views unset, so both must be given
	 * for the tab to be usable. initWebView also starts loading strSearch.
	 */
	public TabPageWebView(Context context, BrowserActivity browserActivity, View layout, int tagIndex, String strSearch) {
		if (context == null)
			return;
		_browserActivity = browserActivity;

		this._context = context;

		if (layout == null)
			return;
		this.m_llytWebViewParent = layout;

		m_tabIndex = tagIndex;
		m_strSearch = strSearch;

		initWebView();
	}

	public void initWebView() {
		// The WebView is created in code and fills llyt_webview. BrowserView is built around it
		// only once.
		WebView controllerWebView = new WebView(_context);
		controllerWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		LinearLayout llyt_webview = m_llytWebViewParent.findViewById(R.id.llyt_webview);
		llyt_webview.addView(controllerWebView);

		if (m_browser == null)
			m_browser = new BrowserView((Activity) _context, _browserActivity, this, null, controllerWebView, m_tabIndex);

		m_pbPageLoading = m_llytWebViewParent.findViewById(R.id.progress_loading_state);

		ImageView mHomeButton = m_llytWebViewParent.findViewById(R.id.iv_home);
		Drawable drawableHome = new ClickedEffectDrawable(ResourcesCompat.getDrawable(_context.getResources(), R.drawable.home_large, _context.getTheme()), null, null);
		mHomeButton.setImageDrawable(drawableHome);
		// Home loads the "DefaultUrl" preference, or the label_default_url string when none is
		// stored, through the same path as typed input.
		mHomeButton.setOnClickListener(view -> {
			String strDefault = PreferenceUtils.getStringPref(_context, "PremiumBox", "DefaultUrl", _context.getString(R.string.label_default_url));
			m_stvSearch.setText(strDefault);
			searchTheWeb(m_stvSearch.getText().toString());
		});

		// images ---------------------------------------------------------------------------------
		// Images to use for the stop loading button

		m_drawableStopLoad = new ClickedEffectDrawable(ResourcesCompat.getDrawable(_context.getResources(), R.drawable.stop_load_large, _context.getTheme()), null, null);
		// ---
		// Images to use for the refresh button
		m_drawableRefresh = new ClickedEffectDrawable(ResourcesCompat.getDrawable(_context.getResources(), R.drawable.refresh_large, _context.getTheme()), null,
				null);

		// Setup the corresponding images
		m_drawableBookmark = ResourcesCompat.getDrawable(_context.getResources(), R.drawable.add_bookmark_large, _context.getTheme());
		m_drawableBookmarkActive = ResourcesCompat.getDrawable(_context.getResources(), R.drawable.add_bookmark_active, _context.getTheme());
		// ----------------------------------------------------------------------------------------

		// delegates -----------------------------------------------------------------------
		m_stvSearch = m_llytWebViewParent.findViewById(R.id.stv_web_url);

		// Taps on the bar's drawables come back to this object, for example as onRefresh and
		// onStopLoading.
		m_stvSearch.setOnEditTextDrawableClickListener(this);

		// Starts with the plain bookmark icon and the stop icon, because a load begins at once in
		// initializeSearchSuggestions.
		m_stvSearch.setCompoundDrawablesWithIntrinsicBounds(m_drawableBookmark, null, m_drawableStopLoad, null);
		// On Enter it hides the keyboard, loads the text and moves focus to the page. Returning
		// true consumes the key so the field does not handle it as well.
		m_stvSearch.setOnKeyListener((v, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				_browserActivity.hideSoftKeyboard(m_stvSearch);// hide
				searchTheWeb(m_stvSearch.getText().toString());
				if (m_browser != null)
					m_browser.requestFocus();
				return true;
			}
			return false;
		});
		// When the bar loses focus, the stop or refresh icon is chosen from the page progress:
		// below 100 counts as still loading.
		m_stvSearch.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
				if (m_browser != null) {
					if (m_browser.getProgress() < 100) {
						setIsLoading();
					} else {
						setIsFinishedLoading();
					}
				}
			}
			if (hasFocus)
				setIsFinishedLoading();
		});
		// Covers the IME action buttons as well as a hardware Enter key-down delivered as an
		// editor action.
		m_stvSearch.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
					|| actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEND
					|| actionId == EditorInfo.IME_ACTION_SEARCH
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
				_browserActivity.hideSoftKeyboard(v);// hide
				searchTheWeb(m_stvSearch.getText().toString());
				if (m_browser != null)
					m_browser.requestFocus();
				return true;
			}
			return false;
		});
		// ------------------------------------------------------------------------------------
		// ---progress bar-----------------------------
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_pbPageLoading.getLayoutParams();
		// The margins equal the widths of the left and right drawables, so the progress bar spans
		// only the text area between the icons.
		params.leftMargin = m_stvSearch.getLeftDrawableWidth();
		params.rightMargin = m_stvSearch.getRightDrawableWidth();

		// Must come after m_stvSearch and the drawables are set up, because it performs the first
		// load of m_strSearch.
		initializeSearchSuggestions(m_stvSearch);
		m_clickHandler = new ClickHandler(this);
	}

	/**
	 * Guards run in this order: wrong tab, an extraction still pending, an extraction result
	 * already held for an extractable URL, then a prohibited domain. Past them, any extractor run
	 * is cancelled, downloadable is reset here and in the activity, and NetworkUtils probes the
	 * URL with the bar text as page URL and the Bundle "title" as name.
	 */
	public void onIntentActionMediaCapture(Bundle data) {
		String contentURL = data.getString("url");
		String htmlBody = data.getString("title");

		if (data.getInt("webpage_index") != m_tabIndex)
			return;
		if (targetExtractor != null)
			return;
		if (isExtractUrlCaptured && m_lstExtractVideoInfos.size() > 0 && _browserActivity.getDownloadVideoStatus()) {
			if (BrowserUtils.isAllowedExtract(contentURL)) {
				return;
			}
		}
		if (_browserActivity.checkIfProhibitDomain(contentURL)) {
			return;
		}

		if (urlExtractor != null) {
			urlExtractor.cancel();
		}

		_browserActivity.setDownloadVideo(m_tabIndex, false);
		setDownloadable(false);

		NetworkUtils.guessDownloadableBrowserUrl(_context, contentURL, m_stvSearch.getText().toString(), htmlBody, m_tabIndex, null);
	}

	/**
	 * Asks BrowserView to try capturing the content URL again.
	 */
	public void onIntentActionMediaCaptureFailed() {
		m_browser.retryCaptureContentURL();
	}

	/**
	 * Starts extraction for the Bundle URL on this tab. A repeat of the URL the extractor is
	 * already working on is ignored. A pending run is stopped before a new one is started on the
	 * shared VideoUrlExtractor instance.
	 */
	public void onIntentActionUrlExtractStart(Bundle data) {
		String rawURL = data.getString("url");
		if (data.getInt("webpage_index") != m_tabIndex)
			return;
		if (TextUtils.isEmpty(rawURL))
			return;
		if (urlExtractor != null) {
			String inputURL = urlExtractor.getInputUrl();
			if (inputURL.equals(rawURL)) {
				return;
			}
		}

		// Clears the old run's videos and finishes it before cancelling, so its callback does not
		// leave stale results behind.
		if (targetExtractor != null) {

			targetExtractor.setVideos(null);
			targetExtractor.finish();
			targetExtractor = null;
			urlExtractor.cancel();
		}

		if (urlExtractor == null) {
			urlExtractor = VideoUrlExtractor.getInstance();
		}
		_browserActivity.setDownloadVideo(m_tabIndex, false);
		setDownloadable(false);

		// The callback may keep the list, re-probe a single video, or report failure to
		// BrowserView.
		targetExtractor = urlExtractor.getVideoWithUrl(rawURL, (videoInfos, hasError) -> {

			// Clearing the input URL lets the same URL be extracted again later, since the check
			// above compares against it.
			urlExtractor.setInputUrl("");

			// A direct download already stored without a captured extraction takes priority while
			// the activity's download status is on, so this result is discarded.
			if (!isExtractUrlCaptured && (m_DownloadVideoCommonInfo != null) && _browserActivity.getDownloadVideoStatus()) {
				targetExtractor = null;
				return;
			}
			if (videoInfos != null && videoInfos.size() > 0) {
				m_lstExtractVideoInfos.clear();
				for (ClaVideoInfo videoInfo : videoInfos) {
					// Only the first URL of each video is checked against prohibited domains.
					if (!_browserActivity.checkIfProhibitDomain(videoInfo.getVideoURLs().get(0)))
						m_lstExtractVideoInfos.add(videoInfo);
				}

				if (m_lstExtractVideoInfos.size() > 0) {
					// A single non-YouTube video is not offered directly. Its first URL is probed
					// through guessDownloadableBrowserUrl with the video's headers. Several
					// videos, or a YouTube page, mark the tab downloadable at once. Example: three
					// videos, one prohibited, leaves two, so the toast branch runs.
					if (m_lstExtractVideoInfos.size() == 1 && !isYoutubeUrl()) {
						ClaVideoInfo info = m_lstExtractVideoInfos.get(0);

						_browserActivity.setDownloadVideo(m_tabIndex, false);
						setDownloadable(false);
						// When referer headers are enabled for the page, the bar URL is sent as
						// Referer, either in a new list or added to the video's existing headers.
						if (PremiumBoxApplication.getContext().getRefererHeaderEnable(m_stvSearch.getText().toString())) {
							if (info.getHeader() == null) {
								ArrayList<Header> headers = new ArrayList<>();
								headers.add(new BasicHeader("Referer", m_stvSearch.getText().toString()));
								info.setHeader(headers);
							} else {
								info.getHeader().add(new BasicHeader("Referer", m_stvSearch.getText().toString()));
							}
						}
						NetworkUtils.guessDownloadableBrowserUrl(_context, info.getVideoURLs().get(0), m_stvSearch.getText().toString(), info.getTitle(), m_tabIndex, info.getHeader());

					} else {

						// Clearing the parse-failed URL stops searchTheWeb from treating a reload
						// of it as a retry.
						PremiumBoxApplication.getContext().setParseFailedUrl("");
						_browserActivity.setDownloadVideo(m_tabIndex, true);
						setDownloadable(true);

						_browserActivity.showDownloadToast(m_tabIndex);
					}
					isExtractUrlCaptured = true;
				} else {
					if (m_browser != null) {
						m_browser.failedExtractUrl();
					}
					targetExtractor = null;
				}
				targetExtractor = null;
			} else {
				// BrowserView is told of the failure only when the extractor did not flag an
				// error.
				if (!hasError) {
					m_browser.failedExtractUrl();
				}
				targetExtractor = null;
			}
		});

		// A null run means nothing was started for this URL.
		if (targetExtractor == null) {
			return;
		}
		targetExtractor.start();
	}

	/**
	 * Handles the probe answer for this tab. A downloadable URL becomes a stream in the download
	 * info, a toast is shown, and the capture flag and the parse-failed URL are reset. A URL that
	 * is not downloadable is reported to BrowserView as a failed extraction. In both cases the
	 * flag is copied to the activity.
	 */
	public void onIntentActionDownloadableBrowserUrl(Bundle data) {
		boolean downloadable = data.getBoolean("downloadable");
		String url = data.getString("url");
		String htmlBody = data.getString("title");
		String mimeType = data.getString("mime-type");
		int wndNo = data.getInt("webpage_index");
		long contentLength = data.getLong("file_size");
		ArrayList<Header> originalHeaders = NetworkUtils.convertStringToHeader(data.getString("original_headers"));

		if (wndNo != m_tabIndex)
			return;

		if (isExtractUrlCaptured && m_lstExtractVideoInfos.size() > 0 && _browserActivity.getDownloadVideoStatus()) {
			if (BrowserUtils.isAllowedExtract(url)) {
				return;
			}
		}
		// Name fallback order: the Bundle title, then the page title, then the "untitled" string.
		if (TextUtils.isEmpty(htmlBody)) {
			if (TextUtils.isEmpty(m_browser.getTitle()))
				htmlBody = _context.getString(R.string.untitled);
			else
				htmlBody = m_browser.getTitle();
		}

		if (downloadable) {
			String fileName = FileUtils.getInstance(_context).getValidFileName(htmlBody);
			if (!TextUtils.isEmpty(fileName)) {
				// Existing info is kept only if the shorter of the stored title and the new name
				// is contained in the longer. Example: stored "Clip" and new "Clip part 2" match,
				// so the new stream is added to that info.
				if (m_DownloadVideoCommonInfo != null) {
					if (!TextUtils.isEmpty(m_DownloadVideoCommonInfo.getTitle())) {
						String title = m_DownloadVideoCommonInfo.getTitle();

						if (fileName.length() > title.length()) {
							if (!fileName.contains(title)) {
								m_DownloadVideoCommonInfo = null;
							}
						} else {
							if (!title.contains(fileName)) {
								m_DownloadVideoCommonInfo = null;
							}
						}
					}
				}
			}

			// A result with its own MIME type always starts fresh info. Without one, "video/mp4"
			// is assumed and the existing info may be reused.
			if (!TextUtils.isEmpty(mimeType)) {
				m_DownloadVideoCommonInfo = null;
			} else {
				mimeType = "video/mp4";
			}
			setDownloadContentInfo(fileName, url, mimeType, contentLength, originalHeaders);
			_browserActivity.showDownloadToast(m_tabIndex);
			isExtractUrlCaptured = false;
			PremiumBoxApplication.getContext().setParseFailedUrl("");
		} else {
			m_browser.failedExtractUrl();
			targetExtractor = null;
		}

		// Runs for both outcomes, so the activity and the local flag always agree with the latest
		// answer.
		_browserActivity.setDownloadVideo(m_tabIndex, downloadable);
		setDownloadable(downloadable);
	}

	/**
	 * Adds one stream to the download info, creating the info if needed. One trailing ".mp4" or
	 * ".mp3" is removed from the name.
	 */
	private void setDownloadContentInfo(String fileName, String url, String mimeType, long content_length, ArrayList<Header> headers) {
		ArrayList<StreamInfo> streamInfos = null;
		if (fileName.endsWith(".mp4")) {
			fileName = fileName.substring(0, fileName.lastIndexOf(".mp4"));
		} else if (fileName.endsWith(".mp3")) {
			fileName = fileName.substring(0, fileName.lastIndexOf(".mp3"));
		}
		// New info starts with a stream count of 1 to match the one stream added below.
		if (m_DownloadVideoCommonInfo == null) {
			m_DownloadVideoCommonInfo = new DownloadVideoCommonInfo();
			m_DownloadVideoCommonInfo.setTitle(fileName);
			m_DownloadVideoCommonInfo.setMimeType(mimeType);
			m_DownloadVideoCommonInfo.setStreamCnt(1);
			streamInfos = new ArrayList<>();
		} else {
			if (!TextUtils.isEmpty(fileName)) {
				m_DownloadVideoCommonInfo.setTitle(fileName);
			}
			m_DownloadVideoCommonInfo.setMimeType(mimeType);
			streamInfos = m_DownloadVideoCommonInfo.getLstStream();
			int stream_cnt = m_DownloadVideoCommonInfo.getStreamCnt();
			for (int i = streamInfos.size() - 1; i >= 0; i--) {
				if (streamInfos.get(i).getIs_parsered() == 0) {
					streamInfos.remove(i);
					stream_cnt--;
				}
			}

			m_DownloadVideoCommonInfo.setStreamCnt(stream_cnt + 1);
		}
		// Headers are replaced, not merged, on every call.
		m_DownloadVideoCommonInfo.setHeaders(headers);

		// Download Video info add
		StreamInfo streamInfo = new StreamInfo();
		// The new stream is marked unparsed, so the next call replaces it unless it gets marked
		// parsed first.
		streamInfo.setIs_parsered(0);
		streamInfo.setSize(String.valueOf(content_length));

		ArrayList<String> urlLists = new ArrayList<>();

		// For a captured YouTube extraction with several URLs, all of the first video's URLs form
		// the stream. Otherwise the stream holds only the probed URL.
		if (isExtractUrlCaptured && m_lstExtractVideoInfos.size() > 0 && m_lstExtractVideoInfos.get(0).getVideoURLs().size() > 1 && isYoutubeUrl()) {
			urlLists.addAll(m_lstExtractVideoInfos.get(0).getVideoURLs());
		} else {
			urlLists.add(url);
		}
		streamInfo.setUrlList(urlLists);

		streamInfos.add(streamInfo);
		m_DownloadVideoCommonInfo.setLstStream(streamInfos);
	}

	public void setSearchUrl(String searchUrl) {
		m_stvSearch.setText(searchUrl);
	}

	public void searchTheWeb(String searchQuery) {
		if (TextUtils.isEmpty(searchQuery))
			return;

		String trimmedSearchQuery = searchQuery.trim();

		// The current load is stopped before the new one starts.
		m_browser.stopLoading();

		String urlString = trimmedSearchQuery;
		if (urlString.startsWith("www."))
			urlString = "http://" + urlString;
		else if (urlString.startsWith("ftp."))
			urlString = "ftp://" + urlString;

		// Any text containing "about:" is neither searched nor given a scheme.
		boolean containsDot = urlString.contains(".");
		boolean isIpAddress = (TextUtils.isDigitsOnly(urlString.replace(".", ""))
				&& ((urlString.replace(".", "")).length() >= 4) && urlString.contains("."));
		boolean isAboutUrl = urlString.contains("about:");
		boolean urlIsProper = (!urlString.startsWith("ftp://") && !urlString.startsWith("http://") && !urlString.startsWith("file://")
				&& !urlString.startsWith("https://") && !isIpAddress && !isAboutUrl);
		boolean containsSpace = urlString.contains(" ");
		boolean isSearch = (containsSpace || !containsDot) && !isAboutUrl;
		if (isIpAddress && (!urlString.startsWith("http://") || !urlString.startsWith("https://"))) {
			urlString = "http://" + urlString;
		}
		if (isSearch) {
			try {
				urlString = URLEncoder.encode(urlString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String search = PreferenceUtils.getStringPref(_context, "PremiumBox", "searchurl", "https://www.google.com/search?q=");
			urlString = search + urlString;
		} else if (urlIsProper) {
			urlString = "http://" + urlString;
		}

		m_browser.loadUrl(urlString);

		// Reloading the URL whose parsing last failed starts URL extraction in place of the normal
		// content capture.
		if (BrowserUtils.isAllowedExtract(urlString) && !TextUtils.isEmpty(PremiumBoxApplication.getContext().getParseFailedUrl())
				&& urlString.equals(PremiumBoxApplication.getContext().getParseFailedUrl())) {
			m_browser.extractUrlCapture(urlString);
		} else {
			m_browser.tryCaptureContentURL();
		}

		// check if its a bookmark
		UIUtils.executeAsyncTask(new HighlightBookmarkTask(TabPageWebView.this), new String[]{urlString});
	}

	/**
	 * Left icon: active bookmark when the page is bookmarked. Right icon: refresh when loaded,
	 * stop while loading.
	 */
	private void updateSearchBarStatusIcon(boolean isLoaded) {
		Drawable leftDrawable = (!isBookmarkUrl) ? m_drawableBookmark : m_drawableBookmarkActive;
		Drawable rightDrawable = (isLoaded) ? m_drawableRefresh : m_drawableStopLoad;

		m_stvSearch.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
	}

	/**
	 * Does nothing while the bar has focus, so the icons do not change during editing. Type 0x1 is
	 * set here and 0x0 when loading finishes.
	 */
	private void setIsLoading() {
		if (!m_stvSearch.hasFocus()) {
			updateSearchBarStatusIcon(false);
			m_stvSearch.setType(0x1);
		}
	}

	private void setIsFinishedLoading() {
		if (!m_stvSearch.hasFocus()) {
			updateSearchBarStatusIcon(true);
			m_stvSearch.setType(0x0);
		}
	}

	/**
	 * A threshold of 1 shows suggestions after the first character, and a drop-down width of -1
	 * matches the parent's width.
	 */
	private void initializeSearchSuggestions(final SearchTextView getUrl) {

		getUrl.setThreshold(1);
		getUrl.setDropDownWidth(-1);
		getUrl.setOnItemClickListener((parent, view, position, id) -> {
			try {
				String url = ((TextView) view.findViewById(R.id.url)).getText().toString();
				if (TextUtils.isEmpty(url))
					return;
				// Rows whose url text starts with the suggestion label are searched by their title
				// text. Other rows put their URL into the bar first. A NullPointerException from
				// missing row views is caught and printed.
				if (url.startsWith(_context.getString(R.string.suggestion))) {
					url = ((TextView) view.findViewById(R.id.title)).getText().toString();
				} else {
					getUrl.setText(url);
				}
				searchTheWeb(url);

				_browserActivity.hideSoftKeyboard(getUrl);
				if (m_browser != null) {
					m_browser.requestFocus();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		});

		// The tab's initial load happens here, before the adapter is set.
		searchTheWeb(m_strSearch);
		getUrl.setSelectAllOnFocus(true);
		// The adapter is created non-incognito, because isIncognito always returns false.
		UrlSearchAdapter mSearchAdapter = new UrlSearchAdapter(_context, getUrl, isIncognito());
		getUrl.setAdapter(mSearchAdapter);
		mSearchAdapter.refreshPreferences();
	}

	// Editable Text Delgate ---------------------------
	@Override
	public void onRefresh() {
		searchTheWeb(m_stvSearch.getText().toString());
	}

	@Override
	public void onStopLoading() {
		if (m_browser != null) {
			m_browser.stopLoading();

			setIsFinishedLoading();
		}
	}

	// Editable Text Delgate ---------------------------

	// Browser Controller Listener --------------------------------------------
	@Override
	public boolean isIncognito() {
		return false;
	}

	@Override
	public Activity getActivity() {
		return (Activity) _context;
	}

	@Override
	public void closeEmptyTab() {
	}

	@Override
	public void onContentClick() {
		onStopLoading();
	}

	@Override
	public void onTouchPage() {
	}

	/**
	 * Offers a download dialog only for image hits. With a URL given, OK runs checkImageDownload
	 * on that URL. With no URL, the hit test's extra is used through downloadFile instead. Both
	 * send "attachment" and "image/jpg".
	 */
	@Override
	public void longClickPage(final String url) {
		WebView.HitTestResult result = null;
		if (m_browser.getWebView() != null) {
			result = m_browser.getWebView().getHitTestResult();
		}

		if (url != null) {

			if (result != null) {
				if ((result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) || (result.getType() == WebView.HitTestResult.IMAGE_TYPE)) {
					OnIOSStyleMessageDialogButtonClickListener listener = new OnIOSStyleMessageDialogButtonClickListener() {
						@Override
						public void onOk() {
							BrowserUtils.checkImageDownload(_context, url, "attachment", "image/jpg", m_tabIndex);

						}

						@Override
						public void onCancel() {

						}
					};
					showIOSStyleMessageDialog(_context.getResources().getString(R.string.label_download), _context.getResources().getString(R.string.dialog_download), listener);
				}
			}
		} else if (result != null && result.getExtra() != null) {
			final String newUrl = result.getExtra();
			if ((result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) || (result.getType() == WebView.HitTestResult.IMAGE_TYPE)) {
				OnIOSStyleMessageDialogButtonClickListener listener = new OnIOSStyleMessageDialogButtonClickListener() {
					@Override
					public void onOk() {
						BrowserUtils.downloadFile((Activity) _context, newUrl, "attachment", "image/jpg", m_tabIndex);

					}

					@Override
					public void onCancel() {

					}
				};
				showIOSStyleMessageDialog(_context.getResources().getString(R.string.label_download), _context.getResources().getString(R.string.dialog_download), listener);
			}
		}
	}

	// Browser Controller Listener --------------------------------------------
	@Override
	public void hideActionBar() {
	}

	@Override
	public void showActionBar() {
	}

	@Override
	public boolean isActionBarShowing() {
		return false;
	}

	/**
	 * Rising progress animates from the current value. Lower progress means a new load, so the
	 * animation restarts from 0. Example: 40 then 70 animates 40 to 70, and 90 then 10 animates 0
	 * to 10. An equal value does not animate.
	 */
	@Override
	public void updateProgress(int progress) {
		if (progress > m_pbPageLoading.getProgress()) {
			ObjectAnimator animator = ObjectAnimator.ofInt(m_pbPageLoading, "progress", progress);
			animator.setDuration(200);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.start();
		} else if (progress < m_pbPageLoading.getProgress()) {
			ObjectAnimator animator = ObjectAnimator.ofInt(m_pbPageLoading, "progress", 0, progress);
			animator.setDuration(200);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.start();
		}

		// At 100 the bar is hidden after 200 ms, the same length as the animation, so the fill can
		// finish first.
		if (progress >= 100) {
			(new Handler()).postDelayed(() -> {
				m_pbPageLoading.setVisibility(View.INVISIBLE);
				setIsFinishedLoading();
			}, 200);
		} else {
			m_pbPageLoading.setVisibility(View.VISIBLE);
			setIsLoading();
		}
	}

	/**
	 * Ignores empty URLs.
	 */
	@Override
	public void updateUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (url.startsWith("file://"))
			url = "";
		// Skipped while the user edits the bar. A changed URL drops the download info, resets
		// downloadable and checks the bookmark again.
		if (!m_stvSearch.isInEditMode() && !m_stvSearch.isFocused()) {
			if (!m_stvSearch.getText().toString().equals(url)) {
				m_DownloadVideoCommonInfo = null;
				m_stvSearch.setText(url);

				_browserActivity.setDownloadVideo(m_tabIndex, false);
				setDownloadable(false);

				UIUtils.executeAsyncTask(new HighlightBookmarkTask(this), new String[]{url});
			}
		}
	}

	/**
	 * Supplies a temporary WebView for a page-opened window. sendToTarget hands it back to the
	 * opener.
	 */
	@Override
	public void onCreateWindow(boolean isUserGesture, Message msg) {
		if (msg == null)
			return;

		WebView newWebview = new WebView(_context);
		WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
		transport.setWebView(newWebview);
		msg.sendToTarget();

		// The temporary view's first navigation opens a new tab through addNewWebPage. Destroying
		// the view is posted so that it happens after this callback returns.
		newWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				_browserActivity.addNewWebPage(url);
				new Handler().post(view::destroy);
				return true;
			}
		});
	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
	}

	@Override
	public void onHideCustomView() {
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadFile) {
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		return null;
	}

	@Override
	public View getVideoLoadingProgressView() {
		return null;
	}

	@Override
	public void update() {
		// Refreshes the activity's back and forward state.
		_browserActivity.setBack();
		_browserActivity.setForward();
	}

	@Override
	public void onBookmarkClick() {
		String title = m_browser.getUrl();
		if (TextUtils.isEmpty(title) || title.startsWith("file://")) {
			return;
		}
		DatabaseManager mDatabaseManager = DatabaseManager.getInstance(_context);
		long value = mDatabaseManager.addBookmark(title, m_browser.getTitle());
		// A result above -1 counts as saved. The bookmark revision is raised, the activity syncs
		// its bookmarks, and the active icon is shown.
		if (value > -1) {
			PremiumBoxApplication.getContext().setBookmarkRevPlus();
			_browserActivity.synchronizedBookmarks();

			isBookmarkUrl = true;
			updateSearchBarStatusIcon(true);
		}
	}

	@Override
	public void openBookmarkPage(WebView view) {

	}

	@Override
	public void updateHistory(String title, String url) {
		_browserActivity.addItemToHistory(m_tabIndex, title, url);
	}

	/**
	 * Shows the shared dialog, sized by UIUtils and centred.
	 */
	private void showIOSStyleMessageDialog(String title, String subTitle, OnIOSStyleMessageDialogButtonClickListener listener) {
		try {
			// Only one dialog is shown at a time. A second request while one is showing is
			// dropped.
			if ((m_dialogIOSStyleMessage != null) && m_dialogIOSStyleMessage.isShowing())
				return;

			// Uses the parent activity as context when this activity is embedded in one. The
			// dialog cannot be cancelled, so it closes only through its buttons.
			m_dialogIOSStyleMessage = new IOSStyleMessageDialog(((Activity) _context).getParent() == null ? _context : ((Activity) _context).getParent(), R.style.Theme_Dialog, title, subTitle, "", "", listener);
			m_dialogIOSStyleMessage.setCancelable(false);
			m_dialogIOSStyleMessage.show();

			// Window attributes are changed after show(). Any exception during creation or sizing
			// is printed.
			final Window window = m_dialogIOSStyleMessage.getWindow();
			if (window == null)
				return;

			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = UIUtils.getDialogSize(_context);
			window.setAttributes(lp);
			window.setGravity(Gravity.CENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onResume() {
		if (m_browser != null)
			m_browser.onResume();
	}

	public void onPause() {
		if (m_browser != null)
			m_browser.onPause();
	}

	/**
	 * Loads the bar text only while the bar has focus.
	 */
	public void onKeyEnter() {
		if (m_stvSearch.hasFocus()) {
			searchTheWeb(m_stvSearch.getText().toString());
		}
	}

	public BrowserView getBrowserView() {
		return m_browser;
	}

	public void setDownloadVideoCommonInfo(DownloadVideoCommonInfo mDownloadVideoCommonInfo) {
		this.m_DownloadVideoCommonInfo = mDownloadVideoCommonInfo;
	}

	public DownloadVideoCommonInfo getDownloadVideoCommonInfo() {
		return m_DownloadVideoCommonInfo;
	}

	public String getSearchUrlString() {
		return m_stvSearch.getText().toString();
	}

	public boolean isExtractUrlCaptured() {
		return isExtractUrlCaptured;
	}

	public ArrayList<ClaVideoInfo> getLstExtractVideoInfos() {
		return m_lstExtractVideoInfos;
	}

	public boolean canGoBack() {
		return (m_browser != null && m_browser.canGoBack());
	}

	public void goBack() {
		m_browser.goBack();
	}

	public boolean canGoForward() {
		return (m_browser != null && m_browser.canGoForward());
	}

	public void goForward() {
		m_browser.goForward();
	}

	/**
	 * Sets only the local flag. Callers copy it to the activity through setDownloadVideo
	 * themselves.
	 */
	public void setDownloadable(boolean downloadable) {
		isDownloadable = downloadable;
	}

	public boolean getDownloadable() {
		return isDownloadable;
	}

	// youtube

	public boolean isYoutubeUrl() {
		// Reads the first extracted video, so the list must not be empty. When that video has no
		// web URL, the bar text is used.
		String webURL = m_lstExtractVideoInfos.get(0).getWebURL();
		if (TextUtils.isEmpty(webURL))
			webURL = getSearchUrlString();
		if (webURL.contains("youtube.com") || webURL.contains("youtu.be")) {
			return true;
		} else
			return false;
	}

	/**
	 * Hides the whole search bar row. showSearchBar shows it again.
	 */
	public void hideSearchBar() {
		RelativeLayout rltSearchBar = m_llytWebViewParent.findViewById(R.id.rlyt_search_bar);
		rltSearchBar.setVisibility(View.GONE);
	}

	public void showSearchBar() {
		RelativeLayout rltSearchBar = m_llytWebViewParent.findViewById(R.id.rlyt_search_bar);
		rltSearchBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Looks up a bookmark off the main thread and applies the result on the main thread. The weak
	 * reference lets a closed tab be collected while a lookup runs.
	 */
	private static class HighlightBookmarkTask extends AsyncTask<String, Void, Boolean> {
		private final WeakReference<TabPageWebView> weakReference;

		HighlightBookmarkTask(TabPageWebView tabPageWebView) {
			this.weakReference = new WeakReference<>(tabPageWebView);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			String url = arg0[0];
			return DatabaseManager.getInstance(PremiumBoxApplication.getContext()).checkIfBookmarkExist(url);
		}

		/**
		 * The icon is redrawn in its loaded state, with refresh on the right.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (weakReference.get() != null) {
				weakReference.get().isBookmarkUrl = result;
				weakReference.get().updateSearchBarStatusIcon(true);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
