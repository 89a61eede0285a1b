/*
 * Extracts one playable video URL from an animevideojp.com page for the shared extractor
 * framework. The constructor sets up a default site pattern and applies the application's site
 * rule for that host. When isEnable() allows it, startExtract hands GetVideoExtractorTask and the
 * input URL to AppUtils.executeAsync. The task fetches the page and picks a title, then probes in
 * turn for a Blogger iframe and for video, embed and source tags. Its onPostExecute passes the URL
 * and title to finishWithMakeVideoInfo, which stores at most one ClaVideoInfo in videos and then
 * calls finish().
 */
package com.selravik.box.videourlextractor.extractors;

import android.text.TextUtils;

import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.videourlextractor.common.ClaVideoInfo;
import com.selravik.box.videourlextractor.database.ClaSitePatternData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import cz.msebera.android.httpclient.Header;

import app.browser2.AppUtils;
import app.browser2.WebUtils;

import com.selravik.box.videourlextractor.common.ClaContentInfoPatternDefine;

public class ClaVideoExtractorAnimeVideo extends ClaVideoExtractor
{
	public ClaVideoExtractorAnimeVideo(String url)
	{
		super(url);
		this.initPattern();
	}

	@Override
	public ArrayList<ClaVideoInfo> getVideos()
	{
		// A null list and an empty list are both reported as null, so callers need only a null
		// check.
		if (videos != null && videos.size() > 0)
			return videos;
		else
			return null;
	}

	public void initPattern()
	{
		// The default pattern is built only once, but the site rule lookup below runs on every
		// call.
		if (pattern == null)
		{
			pattern = new ClaSitePatternData("animevideojp.com", null, 1);
			
			Map<String, String> keyval = new HashMap<>();
			keyval.put(ClaContentInfoPatternDefine.kPatternForEnable, "NO");
			
			pattern.setOptions(keyval);
		}
		this.updatePatternInfo(PremiumBoxApplication.getInstance().getSiteRule("animevideojp.com"));
	}

	@Override
	public boolean startExtract()
	{
		// True means the task was launched and its result arrives later through finish(); false
		// means nothing was started.
		if (isEnable())
		{
			AppUtils.executeAsync(new GetVideoExtractorTask(this), new String[]{inputUrl});

			return true;
		}
		return false;
	}
	
	/**
	 * Static entry point that lets the nested static task reach the private
	 * finishWithMakeVideoInfo.
	 */
	static void finishFromTask(ClaVideoExtractorAnimeVideo currentTask, String videoUrl, String videoTitle)
	{
		currentTask.finishWithMakeVideoInfo(videoUrl, videoTitle);
	}
	
	private static class GetVideoExtractorTask extends BaseExtractorAsyncTask
	{
		/**
		 * Written in doInBackground and read in onPostExecute once the background work has ended.
		 */
		private String videoTitle;
		
		GetVideoExtractorTask(ClaVideoExtractorAnimeVideo extractor)
		{
			super(extractor);
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				String pageUrl = params[0];
				Header[] headers = this.getStandardHeaderList(true);
				String htmlContent = this.getHtml(pageUrl, headers, "GET", "", null);

				// A response shorter than 50 characters counts as no page; the empty string
				// returned here is treated like null by finishWithMakeVideoInfo.
				if (TextUtils.isEmpty(htmlContent) || htmlContent.length() < 50)
				{
					return "";
				}

				// Find video title
				videoTitle = getFirstGroupPatternWithDetails(htmlContent, Pattern.compile("<title>(.+?)</title>"));
				// Fallback title built from the archive id in the URL; for example, a page URL
				// ending in /archives/ab12 gives animevideojp.com_ab12.
				if (TextUtils.isEmpty(videoTitle))
				{
					String id = getFirstGroupPatternWithDetails(pageUrl, Pattern.compile("/archives/([a-zA-Z0-9]+)"));
					if (!TextUtils.isEmpty(id))
						videoTitle = "animevideojp.com_" + id;
					else
						videoTitle = "animevideojp.com_unknown";
				}

				// Look for video played by Blogger
				String vidBlogger = getFirstGroupPatternWithDetails(htmlContent, Pattern.compile("<iframe[^>]+src=\"(https://.+blogger[0-9A-Za-z?=./_-]+)\""));
				// Once an iframe matches, its result is returned even if the Blogger page holds no
				// play_url, so the tag checks below are skipped. The last play_url in that page is
				// the one used.
				if (!TextUtils.isEmpty(vidBlogger))
				{
					String bloggerHtmlContent = this.getHtml(vidBlogger, headers, "GET", "", null);
					String playUrl = getLastGroupPatternWithDetails(bloggerHtmlContent, Pattern.compile("\"play_url\":\"(https://[^\"]+)\""));
					return playUrl;
				}

				// Look for video with <video> tag
				vidBlogger = getFirstGroupPatternWithDetails(htmlContent, Pattern.compile("<video[^>]+src=\"(https://[^\"]+)\""));
				if (!TextUtils.isEmpty(vidBlogger))
				{
					return vidBlogger;
				}

				// Look for video with <embed> tag
				vidBlogger = getFirstGroupPatternWithDetails(htmlContent, Pattern.compile("<embed[^>]+src=\"(https://[^\"]+)\""));
				if (!TextUtils.isEmpty(vidBlogger))
				{
					return vidBlogger;
				}

				// Look for video with <source> tag
				vidBlogger = getFirstGroupPatternWithDetails(htmlContent, Pattern.compile("<source[^>]+src=\"(https://[^\"]+)\""));
				if (!TextUtils.isEmpty(vidBlogger))
				{
					return vidBlogger;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Reached when no pattern matched or when an exception was thrown.
			return null;
		}

		@Override
		protected void onPostExecute(String videoUrl)
		{
			// The extractor is held weakly; if it has been collected the result is dropped, but
			// the base class's post-execute step still runs.
			if (weakReference.get() != null)
			{
				ClaVideoExtractorAnimeVideo extractor = (ClaVideoExtractorAnimeVideo) weakReference.get();
				ClaVideoExtractorAnimeVideo.finishFromTask(extractor, videoUrl, videoTitle);
			}
			super.onPostExecute(videoUrl);
		}
	}
	
	private void finishWithMakeVideoInfo(String videoUrl, String videoTitle)
	{
		// Covers both null and empty, so a failed extraction calls finish() without touching
		// videos.
		if (TextUtils.isEmpty(videoUrl))
		{
			finish();
			return;
		}
		
		videoUrl = WebUtils.decodeUnicodeEscapes(videoUrl);

		ClaVideoInfo videoInfo = new ClaVideoInfo();
		ArrayList<String> urls = new ArrayList<>();
		urls.add(videoUrl);

		videoInfo.setVideoUrls(urls);
		videoInfo.setTitle(videoTitle);
		
		// videos is replaced by a fresh one-entry list; ClaVideoInfo fields other than the URL
		// list and the title keep their defaults.
		videos = new ArrayList<>();
		videos.add(videoInfo);

		finish();
	}
}
