/*
 * Downloads every item of a group as an HLS stream and then joins the items into one MP4. For each
 * item, fetchIndex saves the remote playlist as index.m3u8 in the group's temp storage and
 * parseLocalIndex reads it. A master playlist makes selectVariant swap the item URL for its
 * highest-bandwidth variant and fetch again. A media playlist makes buildSegmentTasks queue one
 * StreamDownloadTask per segment, plus one for the key. updateTaskStatus starts those tasks within
 * the threadCount limit, onThreadStatusChanged records their results, and notifyStatus launches
 * MergeTask once every item reaches status 2; MergeTask then runs the FFmpeg conversions and the
 * final merge.
 */
package com.selravik.box.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.DownloadingGroupEntity;
import com.selravik.box.data.DownloadingItemEntity;
import com.selravik.box.data.ThreadItemEntity;

import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.browser2.AppUtils;
import app.browser2.FileOpenUtils;
import app.browser2.StorageHelper;
import app.browser2.WebUtils;

import com.selravik.box.browser.BrowserUtils;
import com.selravik.box.utils.M3U8Parser;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;

import com.selravik.box.listener.OnTaskStateListener;

import com.iheartradio.m3u8.data.EncryptionData;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;
import com.iheartradio.m3u8.data.TrackData;

import com.selravik.box.database.DatabaseManager;

public class M3u8DownloadTask extends GroupDownloader {
	/**
	 * Static and raised before each per-item conversion, so every FFmpeg run in the process gets
	 * its own id.
	 */
	public static int ffmpegExecutionId = 10;
	private Playlist playlist;
	/**
	 * Outcome of the latest index fetch: onStart sets 1, onSuccess 2, onFailure 3 and onRetry 7;
	 * onFinish reads it to decide what happens next.
	 */
	public int status = 0;
	/**
	 * True while a delayed retry of the index fetch is queued, so onFinish leaves the result
	 * alone; each fetchIndex call clears it.
	 */
	private boolean retryPending = false;
	private int currentIndex = 0;
	/**
	 * Per tag, the number of segment tasks started by updateTaskStatus that have not yet reported
	 * status 2, 3 or 4 to onThreadStatusChanged.
	 */
	private final Map<String, Integer> runningCounts = new WeakHashMap<>();
	/**
	 * Per tag, the thread index of the task last started; buildSegmentTasks sets it to -1 so the
	 * first pick always passes the start guard.
	 */
	private final Map<String, Integer> lastTaskIds = new WeakHashMap<>();
	/**
	 * Per tag, the number of queued tasks (segments plus any key); startNextTask zeroes it before
	 * the index is known, and it is the total in both completion checks and progress.
	 */
	private final Map<String, Integer> totalCounts = new WeakHashMap<>();
	private final Map<String, Integer> tagRecords = new WeakHashMap<>();
	/**
	 * Text handed to the callback with every status 3 report; this class only ever leaves it
	 * empty.
	 */
	public String statusMessage = "";
	/**
	 * Segment tasks for each item, keyed by item tag; cancel and MergeTask remove entries, and
	 * restartAll uses their presence to resume instead of rebuilding.
	 */
	private final Map<String, List<StreamDownloadTask>> threadsByTag = Collections.synchronizedMap(new WeakHashMap<>());

	M3u8DownloadTask(Context context, DownloadingGroupEntity entity) {
		super(context, entity);
	}

	@Override
	public void setSelected(boolean value) {
		selected = value;
	}

	@Override
	public void setCallback(OnTaskStateListener download2Callback) {
		callback = download2Callback;
	}

	/**
	 * The restart flag is not read; every call persists group status 3 and either resumes or
	 * rebuilds each item.
	 */
	@Override
	public void restartAll(boolean restart) {
		if (group.getStatus() != 3){
			group.setStatus(3);
			DatabaseManager.getInstance(context).updateDownloadingTask(group);
		}
		// From API 23, missing storage permissions turn the call into a permission request
		// broadcast, and no download state is touched.
		if (Build.VERSION.SDK_INT >= 23) {
			if(FileOpenUtils.getMissingStoragePermissions(context) != null){
				context.sendBroadcast(new Intent("com.selravik.box.request.storage.permission").setPackage("com.selravik.box"));
				return;
			}
		}
		// A zero lastBroadcastTime makes the next broadcastProgress pass its one-second test at
		// once, so fresh progress goes out straight away.
		nextIndex = 0;
		groupDownloaded = 0;
		lastBroadcastTime = 0;
		for (int index = 0; index < group.getUrls().size(); index++) {
			final String tag = group.getItems().get(index).getTag();
			if(!hasIndexFile(index)){
				// Items start 2 s apart by position, so index 0 starts at once and index 3 after 6
				// s. startNextTask fetches the index of the tag it is given.
				uiHandler.postDelayed(() -> startNextTask(tag), 2000L * index);
			}else {
				// With tasks already built and a parsed playlist, scheduling resumes from the task
				// states; otherwise the tasks are rebuilt from the cached index file without
				// network.
				List<StreamDownloadTask> tasks = threadsByTag.get(tag);
				if ((tasks != null && tasks.size() >0)&&playlist!=null){
					updateTaskStatus(tag);
				}else {
					parseLocalIndex(tag);
				}
			}
		}
	}

	@Override
	public void startThreadAt(Context context, String tag, int threadIndex) {
		// Does nothing for a tag that has no task list yet, for example before its playlist was
		// parsed or after cancel.
		List<StreamDownloadTask> threadList = threadsByTag.get(tag);
		if (threadList == null) {
			return;
		}
		for (StreamDownloadTask task : threadList) {
			ThreadItemEntity thread = task.getThreadItem();
			// Only tasks with the given thread index are started.
			if (thread.getIndex() == threadIndex) {
				task.start();
			}
		}
	}

	/**
	 * Looks for the item's cached index.m3u8; restartAll uses the answer to choose between
	 * fetching and parsing.
	 */
	private boolean hasIndexFile(int index){
		String path = StorageHelper.getInstance(context).getTempFilePath(group.getHid(), (group.getItems().get(index)).getTag() + "/index.m3u8");
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		}
		if (!file.exists()) {
			return false;
		}
		return true;
	}

	private void retryFetchIndex(int index) {
		fetchIndex(index);
	}

	/**
	 * Collects the request headers: a cookie, then the group headers, then a Referer. The cookie
	 * comes from the WebView cookie store for the referer, or for the item URL when there is no
	 * referer. It is skipped when the group headers already hold one.
	 */
	private void fetchIndex(final int index) {
		String cookie;
		currentIndex = index;
		retryPending = false;

		List headersList = new ArrayList<>();
		if (!PremiumBoxApplication.getInstance().hasCookie(group.getHeaders())) {
			if (!TextUtils.isEmpty(group.getReferer())) {
				cookie = CookieManager.getInstance().getCookie(group.getReferer());
			}else {
				cookie = CookieManager.getInstance().getCookie(group.getUrls().get(index));
			}
		}
		else {
			cookie = "";
		}
		if (!TextUtils.isEmpty(cookie)) {
			headersList.add(new BasicHeader("Cookie", cookie));
		}
		if (group.getHeaders()!=null && group.getHeaders().size()>0) {
			headersList.addAll(group.getHeaders());
		}
		if (!TextUtils.isEmpty(group.getReferer())) {
			headersList.add(new BasicHeader("Referer", group.getReferer()));
		}
		// The raw list holds only Header objects, so the typed array copy succeeds.
		Header[] headers = (Header[]) headersList.toArray(new Header[0]);

		// Written in place of any earlier copy, which lets a variant fetch replace a master
		// playlist under the same name.
		final File targetFile = new File(StorageHelper.getInstance(context).getTempFilePath(group.getHid(), group.getItems().get(index).getTag() + "/index.m3u8"));
		// loopj 1.4.11 refuses a handler made off a looper thread; such a one answers on the pool thread.
		FileAsyncHttpResponseHandler indexHandler = new FileAsyncHttpResponseHandler(targetFile, false, false, Looper.myLooper() == null) {
			@Override
			public boolean getUseSynchronousMode() {
				return false;
			}

        @Override
		public void onFailure(int responseCode, Header[] responseHeaders, Throwable errorResponse, File file) {
			status = 3;
			if (responseCode == 403 || responseCode == 404) {
                deleteTargetFile();
				return;
			}
			// Kept in the field so a later onFinish can remove it from retryHandler.
			retryRunnable = () -> retryFetchIndex(index);
			retryPending = true;
			retryHandler.postDelayed(retryRunnable, 5000);
		}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				status = 2;
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
			}
			@Override
			public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
			}
			// Streams the body straight into the target file in 4 KB chunks and returns null, so
			// no copy is kept in memory. The loop stops early when the pool thread is interrupted.
			// The size sent to progress is the entity length cast to int, which is -1 when the
			// server sends none.
			@Override
			protected byte[] getResponseData(HttpEntity entity) throws IOException {
				if (entity != null) {
					InputStream instream = entity.getContent();
					int currentBytes = 0;
					final long contentLength = entity.getContentLength();
					final FileOutputStream buffer = new FileOutputStream(getTargetFile(), false);
					if (instream != null) {
						try {
							byte[] tmp = new byte[4096];
							int l;
							while ((l = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
								currentBytes += l;
								buffer.write(tmp, 0, l);
								sendProgressMessage(currentBytes, (int) contentLength);
							}
						}
						finally {
							AsyncHttpClient.silentCloseInputStream(instream);
							buffer.flush();
							AsyncHttpClient.silentCloseOutputStream(buffer);
						}
					}
				}
				return null;
			}

			@Override
			public void onStart() {
				status = 1;
			}
			@Override
			public void onRetry(int retryNo) {
				status = 7;
			}
			@Override
			public void onCancel() {
			}

			// Runs after success or failure: a queued retry means this attempt is not final. A
			// status 2 goes on to parse the saved file; a status 3 is sent with an empty tag,
			// which notifyStatus treats as a failure of the whole group.
			@Override
			public void onFinish() {
				if (retryPending) {
					return;
				}
				retryHandler.removeCallbacks(retryRunnable);
				if (status == 2) {
					final String tag = group.getItems().get(index).getTag();
					parseLocalIndex(tag);
					return;
				}
				if (status == 3) {
					notifyStatus(3, "");
				}
			}
		};
		// The shared client is reused, so cancelAllRequests in pause and cancel also aborts index
		// fetches in flight.
		AsyncHttpClient client = httpClient;
		client.setEnableRedirects(true);

		// The user agent is chosen per URL and left unchanged when WebUtils returns an empty one.
		String userAgent = WebUtils.userAgentFor(group.getUrls().get(index));
		if (!TextUtils.isEmpty(userAgent)) {
			client.setUserAgent(userAgent);
		}

		if (headers.length == 0) {
			client.get(context, group.getUrls().get(index), indexHandler);
		}
		else {
			client.get(context, group.getUrls().get(index), headers, null, indexHandler);
		}
	}

	/**
	 * A missing index file, a null parse result or any exception marks only this item with status
	 * 3. A playlist that is neither master nor media is left with no action. The playlist field
	 * keeps whatever was parsed last.
	 */
	private void parseLocalIndex(String tag) {
		try {
			File indexFile = new File(StorageHelper.getInstance(context).getTempFilePath(group.getHid(), tag + "/index.m3u8"));
			if (!indexFile.isFile()) {
				notifyStatus(3, tag);
				return;
			}
			if (!indexFile.exists()) {
				notifyStatus(3, tag);
				return;
			}
			playlist = M3U8Parser.readPlaylist(indexFile);
			if (playlist == null) {
				notifyStatus(3, tag);
				return;
			}
			if (playlist.hasMasterPlaylist()) {
				selectVariant(tag);
			}
			else if (playlist.hasMediaPlaylist()) {
				buildSegmentTasks(tag);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			notifyStatus(3, tag);
		}
	}

	/**
	 * Picks one variant, rewrites the item's URL to it, and fetches again so the variant's media
	 * playlist replaces the master one. An empty variant list leaves the item with no further
	 * action.
	 */
	private void selectVariant(String tag) {
		List<PlaylistData> variants = playlist.getMasterPlaylist().getPlaylists();
		if (variants == null) {
			return;
		}
		if (variants.size() > 0) {
			int itemIndex = indexOfTag(tag);
			String url = "";
			// For example, bandwidths 800000, 1500000 and 1500000 give a maximum of 1500000, and
			// url ends up as the third variant's URI.
			int maxBandwidth = 0;
			for (int i = 0; i < variants.size(); i++) {
				// Picks the highest bandwidth among variants that carry stream info. The second loop
				// overwrites url, so on a tie the last matching variant wins.
				if ((variants.get(i).getStreamInfo() != null) && (variants.get(i).getStreamInfo().getBandwidth() > maxBandwidth)) {
					maxBandwidth = variants.get(i).getStreamInfo().getBandwidth();
				}
			}
			for (int i = 0; i < variants.size(); i++) {
				if (variants.get(i).getStreamInfo() != null && variants.get(i).getStreamInfo().getBandwidth() == maxBandwidth) {
					url = variants.get(i).getUri();
				}
			}
			if (!AppUtils.isValidUrl(url)) {
				ArrayList<String> urlList = group.getUrls();
				int x = urlList.indexOf(group.getItems().get(itemIndex).getUrl());
				String masterPlaylistUrl = urlList.get(x);
				String tempUrl = masterPlaylistUrl.substring(0, masterPlaylistUrl.lastIndexOf("/") + 1) + url;
				urlList.remove(x);
				urlList.add(x, tempUrl);
				group.getItems().get(itemIndex).setUrl(tempUrl);
				group.setUrls(urlList);
			}
			else {
				// Any fragment after the last '#' is dropped before the absolute variant URL is
				// stored.
				int hashPosition = url.lastIndexOf("#");
				if (hashPosition != -1) {
					url = url.substring(0, hashPosition);
				}
				ArrayList<String> urlList = group.getUrls();
				int x = urlList.indexOf(group.getItems().get(itemIndex).getUrl());
				urlList.remove(x);
				urlList.add(x, url);
				group.getItems().get(itemIndex).setUrl(url);
				group.setUrls(urlList);
			}
			// Fetching again overwrites index.m3u8 with the chosen variant, and the later parse
			// takes the other branch. itemIndex is the position of the item with this tag.
			fetchIndex(itemIndex);
			return;
		}
	}

	/**
	 * Builds one task per segment of this item's media playlist, plus a key task when one is
	 * needed. It then sets up the per-tag counters and calls updateTaskStatus to start the first
	 * download. A playlist without tracks, or a tag that matches no item, leaves nothing queued.
	 */
	private void buildSegmentTasks(String tag) {
		MediaPlaylist media = playlist.getMediaPlaylist();
		if (!media.hasTracks()) {
			return;
		}
		List<TrackData> segments = media.getTracks();
		// A fresh entity stands in until the loop finds the item with this tag; the emptiness
		// check below ends the method when none was found.
		DownloadingItemEntity itemEntity = new DownloadingItemEntity();
		for (DownloadingItemEntity item : group.getItems()) {
			if (item.getTag().equals(tag)) {
				itemEntity = item;
				break;
			}
		}
		if (TextUtils.isEmpty(itemEntity.getTag())) {
			return;
		}
		itemEntity.setDuration(media.getTargetDuration());
		itemEntity.setSegmentCount(segments.size());

		// The group size becomes the sum of item sizes. groupDownloaded is only borrowed as the
		// accumulator and is reset to 0, because broadcastProgress uses it as its byte baseline.
		totalDownloaded = segments.size();
		for (DownloadingItemEntity groupItem : group.getItems()) {
			groupDownloaded += groupItem.getSize();
		}
		group.setSize(groupDownloaded);
		groupDownloaded = 0;

		// An existing list is reused and appended to; a new one is wrapped as a synchronized list,
		// because onThreadStatusChanged iterates it under its own lock.
		List<StreamDownloadTask> threadList = threadsByTag.get(itemEntity.getTag());
		if (threadList == null) {
			threadList = Collections.synchronizedList(new LinkedList<>());
			threadsByTag.put(itemEntity.getTag(), threadList);
		}

		EncryptionData encryption = null;
		String mapInfo = null;
		boolean hasEncryption = false;
		// open-m3u8 0.2.6 has no EXT-X-MAP (its strict parser refuses the tag), so this stays false.
		boolean hasMapInfo = false;
		try {
			for (int i = 0; i < segments.size(); i++) {
				TrackData seg = segments.get(i);
				// Only the last segment's key info survives the loop, so each tag gets at most one
				// index.key.
				if (seg.hasEncryptionData()) {
					hasEncryption = true;
					encryption = seg.getEncryptionData();
				}
				// Relative segment URIs are joined to the prefix from BrowserUtils, and a slash is
				// added only when the URI does not start with one.
				String segmentTsUrl = seg.getUri();
				if (!AppUtils.isValidUrl(segmentTsUrl)) {
					if (segmentTsUrl.startsWith("/")) {
						segmentTsUrl = BrowserUtils.getM3u8UrlPrefix(itemEntity.getUrl()) + segmentTsUrl;
					}
					else {
						segmentTsUrl = BrowserUtils.getM3u8UrlPrefix(itemEntity.getUrl()) + "/" + segmentTsUrl;
					}
				}
				// Offsets of 0 and -1 and a content length of -1 mean no range is known yet. The
				// index i is what onThreadStatusChanged and startThreadAt match on. The file name
				// is zero-padded, so i = 7 gives tag/0007.ts, the same name MergeTask later writes
				// into the playlist.
				ThreadItemEntity thread = new ThreadItemEntity();
				thread.setGroupHid(group.getHid());
				thread.setTag(tag);
				thread.setIndex(i);
				thread.setStatus(itemEntity.getStatus());
				thread.setStartOffset(0);
				thread.setContentLength(-1);
				thread.setDownloadedSize(0);
				thread.setEndOffset(-1);
				thread.setUrl(segmentTsUrl);
				thread.setFilePath(tag + "/" + String.format("%04d.ts", i));
				StreamDownloadTask task = new StreamDownloadTask();
				task.setContext(context);
				task.setListener(this);
				task.setThreadItem(thread);
				synchronized (threadsByTag) {
					threadList.add(task);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The key is queued only when it has a URI and no non-empty index.key exists yet. It takes
		// the next free index, so after 120 segments it gets index 120, and it alone carries the
		// group headers.
		if (hasEncryption && encryption.hasUri()) {
			File keyFile = new File(StorageHelper.getInstance(context).getTempFilePath(group.getHid(), tag + "/index.key"));
			if (!keyFile.isFile() || !keyFile.exists() || keyFile.length() <= 0) {
				try {
					String keyUrl = encryption.getUri();
					if (!AppUtils.isValidUrl(keyUrl)) {
						if (keyUrl.startsWith("/")) {
							keyUrl = BrowserUtils.getM3u8UrlPrefix(itemEntity.getUrl()) + keyUrl;
						}
						else {
							keyUrl = BrowserUtils.getM3u8UrlPrefix(itemEntity.getUrl()) + "/" + keyUrl;
						}
					}
					ThreadItemEntity thread = new ThreadItemEntity();
					thread.setGroupHid(group.getHid());
					thread.setTag(tag);
					thread.setIndex(threadList.size());
					thread.setStatus(itemEntity.getStatus());
					thread.setStartOffset(0);
					thread.setContentLength(-1);
					thread.setDownloadedSize(0);
					thread.setEndOffset(-1);
					thread.setUrl(keyUrl);
					thread.setHeaders(group.getHeaders());
					thread.setFilePath(tag + "/index.key");
					StreamDownloadTask task = new StreamDownloadTask();
					task.setContext(context);
					task.setListener(this);
					task.setThreadItem(thread);
					synchronized (threadsByTag) {
						threadList.add(task);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (hasMapInfo) {
			File mapFile = new File(StorageHelper.getInstance(context).getTempFilePath(group.getHid(), tag + "/index.map"));
			if (!mapFile.isFile() || !mapFile.exists() || mapFile.length() <= 0) {
				try {
					String mapUrl = mapInfo;
					if (!AppUtils.isValidUrl(mapUrl)) {
						if (mapUrl.startsWith("/")) {
							mapUrl = BrowserUtils.getM3u8UrlPrefix(itemEntity.getUrl()) + mapUrl;
						}
						else {
							mapUrl = BrowserUtils.getM3u8UrlPrefix(itemEntity.getUrl()) + "/" + mapUrl;
						}
					}
					ThreadItemEntity thread = new ThreadItemEntity();
					thread.setGroupHid(group.getHid());
					thread.setTag(tag);
					thread.setIndex(threadList.size());
					thread.setStatus(itemEntity.getStatus());
					thread.setStartOffset(0);
					thread.setContentLength(-1);
					thread.setDownloadedSize(0);
					thread.setEndOffset(-1);
					thread.setUrl(mapUrl);
					thread.setFilePath(tag + "/index.map");
					StreamDownloadTask task = new StreamDownloadTask();
					task.setContext(context);
					task.setListener(this);
					task.setThreadItem(thread);
					synchronized (threadsByTag) {
						threadList.add(task);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The counters must be in place before updateTaskStatus, which unboxes all three for this
		// tag. The total counts the key task as well.
		broadcastProgress(tag);
		runningCounts.put(tag, 0);
		totalCounts.put(tag, threadList.size());
		lastTaskIds.put(tag, -1);
		updateTaskStatus(tag);
	}

	/**
	 * Zeroes the total so progress does not count this item's earlier tasks while its index is
	 * re-fetched; nextIndex counts the items launched.
	 */
	private void startNextTask(String tag) {
		totalCounts.put(tag, 0);
		fetchIndex(indexOfTag(tag));
		nextIndex++;
	}

	/**
	 * Returns -1 when no item has the tag.
	 */
	private int indexOfTag(String tag) {
		for (int i = 0; i < group.getItems().size(); i++) {
			if (group.getItems().get(i).getTag().equals(tag)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Starts at most one task per call. The first task in status 0, 3 or 4 is chosen. If there is
	 * none, each task in status 2 is checked on disk. A missing or empty part file is set back to
	 * 3 and becomes the candidate, so the last such task wins. With no candidate at all, the
	 * completed count decides the item's outcome.
	 */
	@Override
	public void updateTaskStatus(String tag) {
		if (isConcurrencyFull(tag)) {
			// Still running the max number of connections
			return;
		}
		List<StreamDownloadTask> threadList = threadsByTag.get(tag);
		if (threadList == null) {
			return;
		}
		StreamDownloadTask targetTask = null;
		for (StreamDownloadTask streamTask : threadList) {
			ThreadItemEntity thread = streamTask.getThreadItem();
			if (thread.getStatus() == 0 || thread.getStatus() == 3 || thread.getStatus() == 4) {
				targetTask = streamTask;
				break;
			}
		}
		int completed = 0;
		if (targetTask == null) {
			// Count finished parts and requeue those whose file is missing or empty
			for (StreamDownloadTask streamTask : threadList) {
				if(streamTask.getThreadItem().getStatus() == 2){
					String partPath = StorageHelper.getInstance(context).getTempFilePath(group.getHid(), streamTask.getThreadItem().getFilePath());
					File partFile = new File(partPath);
					if(partFile.isFile() && partFile.exists()){
						if (partFile.length() >= 1) {
							completed++;
							continue;
						} else {
							streamTask.getThreadItem().setStatus(3);
						}
					} else {
						streamTask.getThreadItem().setStatus(3);
					}
					targetTask = streamTask;
				}
			}
		}
		if (targetTask != null) {
			ThreadItemEntity targetThread = targetTask.getThreadItem();
			// The same task is not started twice in a row while others are running. With nothing
			// running, even the last one may start again, for example a part whose file was found
			// empty.
			if (lastTaskIds.get(tag).intValue() != targetThread.getIndex() || runningCounts.get(tag).intValue() == 0) {
				lastTaskIds.put(tag, targetThread.getIndex());
				runningCounts.put(tag, runningCounts.get(tag).intValue() + 1);
				targetTask.start();
			}
			return;
		}
		// For example, 10 tasks with 10 completed reports status 2. With 8 completed and 2 still
		// running, nothing is reported until they finish. With 8 completed and none running,
		// status 3 is reported.
		int taskTotal = totalCounts.get(tag).intValue();
		if (taskTotal > 0 && completed > 0) {
			if (taskTotal == completed) {
				notifyStatus(2, tag);
			}
			else {
				if (runningCounts.get(tag).intValue() == 0) {
					notifyStatus(3, tag);
				}
			}
		}
		else if (runningCounts.get(tag).intValue() == 0 && completed <= 0) {
			notifyStatus(3, tag);
		}
	}

	/**
	 * Sums the task totals, the tasks in status 2 and the downloaded bytes over all items, then
	 * sends a broadcast with the group id and both counts. A broadcast goes out when everything is
	 * complete, when more than 1 s has passed, or after over 307200 bytes since the last one.
	 * Before any task exists, 0 equals 0, so it always sends.
	 */
	@Override
	public void broadcastProgress(String tag){
		int completed = 0;
		int total = 0;
		long downloaded = 0;
		for (DownloadingItemEntity groupItem : group.getItems()) {
			List<StreamDownloadTask> threadList = threadsByTag.get(groupItem.getTag());
			if(totalCounts.get(groupItem.getTag()) != null){
				total += totalCounts.get(groupItem.getTag()).intValue();
			}
			if (threadList != null) {
				for (StreamDownloadTask task : threadList) {
					if (task.getThreadItem().getStatus() == 2) {
						completed++;
					}
					downloaded += task.getThreadItem().getDownloadedSize();
				}
			}
		}
		long curTime = System.currentTimeMillis();
		if(completed == total || curTime - lastBroadcastTime > 1000 || downloaded - groupDownloaded > 300 * 1024) {
			groupDownloaded = downloaded;
			lastBroadcastTime = curTime;
			Intent intent = new Intent("com.selravik.box.download.progress.update");
			intent.setPackage("com.selravik.box");
			intent.putExtra("TaskHid", group.getHid());
			intent.putExtra("TaskPercent", (long) completed);
			intent.putExtra("TaskSize", (long) total);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * An item already at status 2 makes the call do nothing, so a late report cannot undo it.
	 * Status 2 reaches no callback here. Any other op is reported, and status 3 also cancels the
	 * tasks of every item. Merging starts only when this update leaves every item at 2.
	 */
	@Override
	public void notifyStatus(int op, String tag) {

		boolean allDone = true;
		for (DownloadingItemEntity groupItem : group.getItems()) {
			if(groupItem.getTag().equals(tag)){
				if(groupItem.getStatus() == 2){
					return;
				}
				groupItem.setStatus(op);
			}
			// allDone stays true only when every item is in status 2 after this update. Only then
			// does the merge start.
			if(groupItem.getStatus() != 2){
				allDone = false;
			}
		}
		// An empty tag matches no item, so no item status changes and the group is reported with
		// status 3.
		if(tag.equals("")){
			callback.downloadTaskCompleted(group.getHid(), 3, statusMessage);
			return;
		}
		switch (op) {
		case 2:
			break;
		default:
            callback.downloadTaskCompleted(group.getHid(), op, statusMessage);
			if(op == 3){
                cancel();
			}
            break;
		}
		if(!allDone){
            return;
		}
		Log.d("ClaM3u8DownloadTask", String.format("updateTaskStatus MergeThreadFileTask>>>>>>> op = %d, tag =%s", Integer.valueOf(op), tag));
		AppUtils.executeAsync(new MergeTask(), new Void[0]);
	}

	/**
	 * Statuses 2, 3 and 4 end a running task and lower the tag's running count before the lookup,
	 * so the tag must already have counters from buildSegmentTasks. The list lock is held while
	 * iterating, as a synchronized list requires. Status 8 only records the content length, and
	 * unlisted statuses are ignored.
	 */
	@Override
	public void onThreadStatusChanged(int threadStatus, long contentLength, String tag, int threadIndex){
		if (threadStatus == 4 || threadStatus == 2 || threadStatus == 3) {
			runningCounts.put(tag, runningCounts.get(tag).intValue() - 1);
		}
		List<StreamDownloadTask> threadList = threadsByTag.get(tag);
		if (threadList != null) {
			synchronized (threadList) {
				for (StreamDownloadTask streamTask : threadList) {
					ThreadItemEntity thread = streamTask.getThreadItem();
					if(thread.getIndex() != threadIndex){
						continue;
					}
					switch (threadStatus) {
					case 2:
					case 5:
						thread.setStatus(threadStatus);
						broadcastProgress(tag);
						break;
					case 1:
					case 3:
					case 4:
					case 6:
						thread.setStatus(threadStatus);
						break;
					case 8:
						thread.setContentLength(contentLength);
						break;
					}
					break;
				}
			}
		}
	}

	@Override
	public DownloadingGroupEntity getGroup() {
		return group;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public boolean getSizeKnown() {
		return sizeKnown;
	}

	void markSizeUnknown() {
		sizeKnown = false;
	}

	/**
	 * Returns the live map, so callers see and change the same task lists this class uses.
	 */
	Map<String, List<StreamDownloadTask>> getThreads() {
		return threadsByTag;
	}

	/**
	 * Statuses 5, 1 and 7 count as active. With threadCount 3 and three active tasks this returns
	 * true, and updateTaskStatus starts nothing. A tag without tasks is never full.
	 */
	private boolean isConcurrencyFull(String tag) {
		List<StreamDownloadTask> threadList = threadsByTag.get(tag);
		if (threadList != null) {
			int concurrentCount = 0;
			for (StreamDownloadTask task : threadList) {
				ThreadItemEntity thread = task.getThreadItem();
				if (thread.getStatus() == 5 || thread.getStatus() == 1 || thread.getStatus() == 7) {
					concurrentCount++;
				}
			}
			if (concurrentCount >= threadCount) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Persists group status 2 and cancels every task but keeps the lists, so restartAll can resume
	 * them through updateTaskStatus. It also aborts HTTP requests and drops queued index retries.
	 */
	@Override
	public void pause() {
		if (group.getStatus() != 2){
			group.setStatus(2);
			DatabaseManager.getInstance(context).updateDownloadingTask(group);
		}
		for(DownloadingItemEntity groupItem : group.getItems()){
			String tag = groupItem.getTag();
			List<StreamDownloadTask> threadList = threadsByTag.get(tag);
			if (threadList != null) {
				for (StreamDownloadTask thread : threadList) {
					thread.cancel();
				}
			}
		}
		httpClient.cancelAllRequests(true);
		retryHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Stops and discards every task list, so a later restartAll must parse the index files again.
	 * It also aborts requests and drops queued retries.
	 */
	@Override
	public void cancel() {
		for (DownloadingItemEntity groupTask : group.getItems()) {
			String tag = groupTask.getTag();
			List<StreamDownloadTask> threadList = threadsByTag.get(tag);
			if (threadList != null) {
				for (StreamDownloadTask task : threadList) {
					task.stop();
				}
				threadList.clear();
			}
			threadsByTag.remove(tag);
		}
		httpClient.cancelAllRequests(true);
		retryHandler.removeCallbacksAndMessages(null);
	}

	void onProgressTick(int opCode){
	}

	/**
	 * Runs after every item reaches status 2. In the background it rewrites each item's playlist
	 * to point at the downloaded local files. On the main thread it then converts each playlist to
	 * MP4 with FFmpeg and merges the results.
	 */
	public class MergeTask extends AsyncTask<Void, Void, Boolean> {

		MergeTask() {
		}

		@Override
		protected Boolean doInBackground(Void[] params) {
            // Each item's tasks are dropped first, so the rewrite happens only when no other tags
            // remain in the map. An unreadable playlist or any exception makes the result false.
            for (DownloadingItemEntity groupItem : group.getItems()) {
                threadsByTag.remove(groupItem.getTag());
            }
            if(threadsByTag.size() == 0){
                List<String> cmdList = new ArrayList<>();
                for (DownloadingItemEntity groupItem : group.getItems()) {
					File file = new File(StorageHelper.getInstance(context).getTempFilePath(group.getHid(), groupItem.getTag() + "/index.m3u8"));
					try {
						Playlist playList = M3U8Parser.readPlaylist(file);
						if (playList == null) {
							return false;
						}
						MediaPlaylist mediaPlaylist;
						if (playList.hasMediaPlaylist()) {
							mediaPlaylist = playList.getMediaPlaylist();
							if (mediaPlaylist.hasTracks()) {
								List<TrackData> segList = mediaPlaylist.getTracks();
								List<TrackData> updatedList = new ArrayList<>();
								for (int segIndex = 0; segIndex < segList.size(); segIndex++) {
									// Point every segment, key and map at the local file names
									TrackData mediaSegment = segList.get(segIndex).buildUpon().withUri(String.format("%04d.ts", Integer.valueOf(segIndex))).build();
									if (mediaSegment.hasEncryptionData()) {
										EncryptionData decryptionInfo = mediaSegment.getEncryptionData();
										if (decryptionInfo.hasUri()) {
											decryptionInfo = decryptionInfo.buildUpon().withUri("index.key").build();
										}
										mediaSegment = mediaSegment.buildUpon().withEncryptionData(decryptionInfo).build();
									}
									updatedList.add(mediaSegment);
								}
								mediaPlaylist = mediaPlaylist.buildUpon().withTracks(updatedList).build();
							}
							// Overwrites the item's index.m3u8 in place. A playlist that is not a
							// media playlist is left unwritten.
							M3U8Parser.writePlaylist(playList.buildUpon().withMediaPlaylist(mediaPlaylist).build(), StorageHelper.getInstance(context).getTempFilePath(group.getHid(), groupItem.getTag() + "/index.m3u8"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
            }
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

            // For each item, FFmpeg reads the rewritten index.m3u8 and writes temp.mp4 beside it.
            // The protocol whitelist and allowed_extensions ALL let it open the local .ts and
            // index.key files. The conversion options come from the app config, with a fixed
            // default.
            if (result) {
                try {
                    group.setStatus(9);

                    String convertStr = PremiumBoxApplication.getInstance().getConfigString("m3u8_to_mp4_cmd", "-bsf:a aac_adtstoasc -vcodec copy -c copy -crf 50");
                    AtomicInteger requestCount = new AtomicInteger();
                    for (DownloadingItemEntity groupItem : group.getItems()) {
                        ffmpegExecutionId++;
                        String indexPath = StorageHelper.getInstance(context).getTempFilePath(group.getHid(), groupItem.getTag() + "/index.m3u8");
                        String cmdOut = StorageHelper.getInstance(context).getTempFilePath(group.getHid(), groupItem.getTag() + "/temp.mp4");
                        String cmdFile = "";
                        cmdFile += "-i \"" + indexPath + "\" ";
                        String cmd = "-protocol_whitelist file,tls,tcp,https,crypto -allowed_extensions ALL -y " + cmdFile + convertStr + " \"" + cmdOut + "\"";
                        Log.d("ClaM3u8DownloadTask", "ffmpeg executionId=" + ffmpegExecutionId);
                        AppUtils.runFfmpegAsync(ffmpegExecutionId, (executionId, returnCode) -> onItemConverted(requestCount, executionId, returnCode), cmd);
                        // The counter rises once per submitted conversion, and onItemConverted
                        // counts it back down.
                        requestCount.incrementAndGet();
                    }
                } catch (Exception ignored) {
                }
            }
            else {
                // A failed rewrite reports status 3 for the group and discards all task state.
                callback.downloadTaskCompleted(group.getHid(), 3, statusMessage);
                M3u8DownloadTask.this.cancel();
            }
			super.onPostExecute(result);
		}

		/**
		 * Callback invoked when one FFmpeg conversion of an item's playlist to MP4 completes.
		 * Decrements the request counter and, when the last conversion succeeds,
		 * triggers the merge step via {@link #mergeItems()}.
		 */
		private void onItemConverted(AtomicInteger requestCount, long executionId, int returnCode) {
			// Only the result of the call that brings the count to zero decides the outcome:
			// return code 0 starts the merge, and anything else reports status 3.
			int remaining = requestCount.decrementAndGet();
			if (returnCode == 0) {
				if (remaining == 0) {
					mergeItems();
				}
			}
			else if (remaining == 0) {
				callback.downloadTaskCompleted(group.getHid(), 3, M3u8DownloadTask.this.statusMessage);
			}
		}

		/**
		 * Merges all converted item MP4 files into a single output temp.mp4
		 * using FFmpeg and sends an attach broadcast.
		 */
		private void mergeItems() {
			// Each item's temp.mp4 becomes an input, and the streams are copied into the
			// group-level temp.mp4. For example, two items give -i "a/temp.mp4" -i "b/temp.mp4" -c
			// copy "out". On success the group size becomes the output's length.
			String files = "";
			for (DownloadingItemEntity groupItem : group.getItems()) {
				files += "-i \"" + StorageHelper.getInstance(context).getTempFilePath(group.getHid(), groupItem.getTag() + "/temp.mp4") + "\" ";
			}
			String cmdOut = StorageHelper.getInstance(context).getTempFilePath(group.getHid(), "temp.mp4");
			String cmd = files + " -c copy \"" + cmdOut + "\"";
			AppUtils.runFfmpegCommandAsync((executionId, returnCode) -> {
				if (returnCode == 0) {
					File f=new File(cmdOut);
					long tmpLength=f.length();
					group.setSize( tmpLength);
					callback.downloadTaskCompleted(group.getHid(), 2, "temp.mp4");
				}
				else {
					callback.downloadTaskCompleted(group.getHid(), 3, M3u8DownloadTask.this.statusMessage);
				}
			}, cmd);
			// Sent as soon as the merge is submitted, before FFmpeg returns a result.
			PremiumBoxApplication.getInstance().sendBroadcast(new Intent("com.selravik.box.download.attach").setPackage("com.selravik.box"));
		}
	}
}
