/*
 * Extracts one playable video URL from an anitube.biz page for the shared extractor framework.
 * Construction builds a default site pattern and applies the application's site rule for
 * anitube.biz. If isEnable() permits, startExtract submits GetVideoExtractorTask with the input
 * URL through AppUtils.executeAsync. That task downloads the page, settles on a title, and looks
 * first for a Blogger iframe and then for video, embed and source tags, stopping at the first
 * https match. onPostExecute forwards the URL and title to finishWithMakeVideoInfo, which keeps at
 * most one ClaVideoInfo in videos and then calls finish().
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

public class ClaVideoExtractorAnitube extends ClaVideoExtractor
{
	public ClaVideoExtractorAnitube(String url)
	{
		super(url);
		this.initPattern();
	}

	@Override
	public ArrayList<ClaVideoInfo> getVideos()
	{
		// Callers see null both when extraction has produced nothing and when the list is empty.
		if (videos != null && videos.size() > 0)
			return videos;
		else
			return null;
	}

	public void initPattern()
	{
		// Only the first call builds the fallback pattern; every call reapplies the current
		// anitube.biz site rule.
		if (pattern == null)
		{
			pattern = new ClaSitePatternData("anitube.biz", null, 1);
			
			Map<String, String> keyval = new HashMap<>();
			keyval.put(ClaContentInfoPatternDefine.kPatternForEnable, "NO");
			
			pattern.setOptions(keyval);
		}
		this.updatePatternInfo(PremiumBoxApplication.getInstance().getSiteRule("anitube.biz"));
	}

	@Override
	public boolean startExtract()
	{
		// Returns false without starting anything when the site is disabled; true only says the
		// task was handed off.
		if (isEnable())
		{
			AppUtils.executeAsync(new GetVideoExtractorTask(this), new String[]{inputUrl});

			return true;
		}
		return false;
	}
	
	/**
	 * Gives the nested static task a path to the private finishWithMakeVideoInfo.
	 */
	static void finishFromTask(ClaVideoExtractorAnitube currentTask, String videoUrl, String videoTitle)
	{
		currentTask.finishWithMakeVideoInfo(videoUrl, videoTitle);
	}
	
	private static class GetVideoExtractorTask extends BaseExtractorAsyncTask
	{
		/**
		 * Set during doInBackground and consumed by onPostExecute after it returns.
		 */
		private String videoTitle;
		
		GetVideoExtractorTask(ClaVideoExtractorAnitube extractor)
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

				// A page under 50 characters is treated as missing; the empty string returned is
				// handled the same as null later on.
				if (TextUtils.isEmpty(htmlContent) || htmlContent.length() < 50)
				{
					return "";
				}

				// Find video title 
				videoTitle = getFirstGroupPatternWithDetails(htmlContent, Pattern.compile("<title>(.+?)</title>"));
				// Fallback title from the first alphanumeric run after the host; for example,
				// anitube.biz/ep12x gives anitube.biz_ep12x, while anitube.biz/ep-12 gives only
				// anitube.biz_ep because the hyphen ends the match.
				if (TextUtils.isEmpty(videoTitle))
				{
					String id = getFirstGroupPatternWithDetails(pageUrl, Pattern.compile("anitube.biz/([a-zA-Z0-9]+)"));
					if (!TextUtils.isEmpty(id))
						videoTitle = "anitube.biz_" + id;
					else
						videoTitle = "anitube.biz_unknown";						
				}

				// Look for video played by Blogger
				String vidBlogger = getFirstGroupPatternWithDetails(htmlContent, Pattern.compile("<iframe[^>]+src=\"(https://.+blogger[0-9A-Za-z?=./_-]+)\""));
				// A matched iframe decides the result on its own: the last play_url found in the
				// Blogger page is returned, even if there is none, and the tag searches below are
				// not tried.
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
			// Null here means either that nothing matched or that an exception occurred.
			return null;
		}

		@Override
		protected void onPostExecute(String videoUrl)
		{
			// Results are delivered only while the weakly held extractor still exists; the
			// superclass step runs either way.
			if (weakReference.get() != null)
			{
				ClaVideoExtractorAnitube extractor = (ClaVideoExtractorAnitube) weakReference.get();
				ClaVideoExtractorAnitube.finishFromTask(extractor, videoUrl, videoTitle);
			}
			super.onPostExecute(videoUrl);
		}
	}
	
	private void finishWithMakeVideoInfo(String videoUrl, String videoTitle)
	{
		// A null or empty URL ends extraction with videos left as it was.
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

		// A new single-entry list replaces videos; duration, quality, headers and the other unset
		// fields stay at their defaults.
		videos = new ArrayList<>();
		videos.add(videoInfo);

		finish();
	}
}
