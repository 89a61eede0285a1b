/*
 * Static helpers for the in-app browser that handle downloads and classify URLs and MIME types.
 * downloadFile and checkImageDownload build a display title in the same way: a guessed file name,
 * or "unknown" plus a date string. downloadFile broadcasts an allowed download as captured media,
 * and checkImageDownload passes the URL to NetworkUtils instead. The other methods test MIME types
 * and extensions for media, M3U8 and images, strip a URL down to its domain or its M3U8 base path,
 * and ask the application whether an extractor matches a URL.
 */
package com.selravik.box.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.selravik.box.application.PremiumBoxApplication;
import com.selravik.box.data.ContentItemData;
import com.selravik.box.utils.DateUtils;
import app.browser2.WebUtils;
import com.selravik.box.utils.NetworkUtils;

import java.net.URI;
import java.net.URISyntaxException;

public class BrowserUtils {

    /**
     * Broadcasts the download as captured media when its MIME type is allowed.
     */
    public static void downloadFile(final Activity activity, final String url, final String contentDisposition,
                                    final String mimetype, final int webtab_index){

        // A null activity or an empty url or mimetype drops the request with no feedback.
        if(activity==null||TextUtils.isEmpty(url)||TextUtils.isEmpty(mimetype)) return;

        final Activity a = activity;
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        String title;
        if (!TextUtils.isEmpty(filename)) {
            title = WebUtils.fileNameFromUrl(filename);
        }else{
            // The fallback title appends DateUtils.getCurrDate(17), so two unnamed downloads
            // differ only by that date string.
            title="unknown"+ DateUtils.getCurrDate(17);
        }

        // The MIME filter runs only after the title is built, and a disallowed type sends no
        // broadcast.
        if(!isAllowedMimeType(mimetype)) return;

        Intent intent = new Intent();
        // Receivers register for this action string and read the extras by these exact keys, so
        // renaming any of them breaks the handoff.
        intent.setAction("com.selravik.box.media.captured");
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("mime-type", mimetype);
        intent.putExtra("webpage_index",webtab_index);
        a.sendBroadcast(intent);

    }

    public static void checkImageDownload(final Context context, final String url, final String contentDisposition,
                                  final String mimetype, final int webtab_index){

        if(context==null||TextUtils.isEmpty(url)||TextUtils.isEmpty(mimetype)) return;

        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        String title;
        if (!TextUtils.isEmpty(filename)) {
            title = WebUtils.fileNameFromUrl(filename);
        }else{
            title="unknown"+DateUtils.getCurrDate(17);
        }

        NetworkUtils.guessDownloadableImage(context,url,title,webtab_index);

    }


    public static boolean isAllowedMimeType(String mimeType){
        if(TextUtils.isEmpty(mimeType)) return false;
        boolean result=false;

        // Matching is a case-sensitive substring test, so "video/mp4" and "application/pdf" pass,
        // while "text/html" and "Video/MP4" fail.
        if(mimeType.contains("video")
                ||mimeType.contains("image")
                ||mimeType.contains("pdf")
                ||mimeType.contains("audio")
                ||mimeType.contains("msword")
                ||mimeType.contains("wordprocessingml.document")
                ||mimeType.contains("excel")
                ||mimeType.contains("spreadsheetml.sheet")
                ||mimeType.contains("ms-powerpoint")
                ||mimeType.contains("presentationml.presentation")
                ||mimeType.contains("application/rtf")
                ||mimeType.contains("application/x-rar-compressed")){
            result=true;
        }
        return result;
    }

    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String domain = uri.getHost();
        if(domain==null) return url;
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    public static String getM3u8UrlPrefix(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String scheme = uri.getScheme();
        String domain = uri.getRawAuthority();
        String path = uri.getPath();
        if(scheme==null||domain==null||path==null) return url;
        int index = path.lastIndexOf("/");
        return scheme+"://"+domain+path.substring(0,Math.max(index,0));
    }

    public static boolean checkM3U8MimeType(String mimeType){
        if(TextUtils.isEmpty(mimeType)) return false;

        boolean result=false;;
        // Lowercasing lets "Application/X-MpegURL" match.
        String originMimeType =mimeType.toLowerCase();
        String[] m3u8MimeTypes= "application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl".split(",");
        for(String m3u8MimeType:m3u8MimeTypes){
            if(originMimeType.contains(m3u8MimeType)){
                result=true;
                break;
            }
        }
        return result;
    }

    public static boolean isImageType(String mimeType){
        return !TextUtils.isEmpty(mimeType) && mimeType.toLowerCase().startsWith("image");
    }

    public static boolean checkM3u8Extension(ContentItemData itemData){
        // Throws if the item has no sub file paths, and only the first path is checked.
        String filePath = itemData.getSubFilePaths().get(0);
        int i = filePath.lastIndexOf(".");
        boolean result;
        // An index of 0 or less means there is no dot, or the dot is the first character, as in
        // ".m3u8". Otherwise the text from the last dot onward is searched, so "a.m3u8?x" matches.
        if(i<=0){
            result=false;
        }else{
            String ext = filePath.substring(i);
            result=ext.contains("m3u8");
        }
        return result;
    }

    public static boolean isAllowedExtract(String url){
        if(TextUtils.isEmpty(url)) return false;
        // A non-empty extractor name from the application means the site is supported.
        String supportExtractSite = PremiumBoxApplication.getInstance().findExtractor(url);
        return !TextUtils.isEmpty(supportExtractSite);
    }

}
