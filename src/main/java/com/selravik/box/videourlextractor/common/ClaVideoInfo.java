/*
 * Holds one extracted video's metadata, such as its title, source page, duration, candidate URLs,
 * referer, format, quality and HTTP headers, and carries it across Android Parcel boundaries.
 * Values come in through the full constructor, or through the empty constructor plus setters, and
 * are read back through getters. writeToParcel and CREATOR.createFromParcel must handle the nine
 * fields in the same order, because a Parcel is read back in sequence with no field names.
 */
package com.selravik.box.videourlextractor.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

public class ClaVideoInfo implements Parcelable
{
	private String title;
	private String pageUrl;
	private long duration;
	private ArrayList<String> alternateUrls;
	private ArrayList<String> videoUrls;
	private String referer;
	private String format;
	private int quality;
	private ArrayList<Header> headers;
	
	
	/**
	 * Getters return the stored objects themselves, not copies, so a caller that changes a
	 * returned list changes this object.
	 */
	public String getPageUrl()
	{
		return pageUrl;
	}

	public ArrayList<Header> getHeaders()
	{
		return headers;
	}
	
	public String getFormat()
	{
		return format;
	}

	@Override
	public int describeContents()
	{
		// Zero, because the parcel holds no file descriptors or other special objects.
		return 0;
	}

	public int getQuality()
	{
		return quality;
	}

	public ArrayList<String> getAlternateUrls()
	{
		return alternateUrls;
	}

	public long getDuration()
	{
		return duration;
	}

	public String getTitle()
	{
		return title;
	}

	public ArrayList<String> getVideoUrls()
	{
		return videoUrls;
	}

	public String getReferer()
	{
		return referer;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public void setHeaders(ArrayList<Header> headers)
	{
		this.headers = headers;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public void setQuality(int quality)
	{
		this.quality = quality;
	}

	public void setAlternateUrls(ArrayList<String> alternateUrls)
	{
		this.alternateUrls = alternateUrls;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setVideoUrls(ArrayList<String> videoUrls)
	{
		this.videoUrls = videoUrls;
	}

	public void setReferer(String referer)
	{
		this.referer = referer;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order is title, pageUrl, duration, alternateUrls, videoUrls, referer, format,
		// quality, headers; a new field must be inserted at the same position in createFromParcel.
		dest.writeString(title);
		dest.writeString(pageUrl);
		dest.writeLong(duration);
		dest.writeList(alternateUrls);
		dest.writeList(videoUrls);
		dest.writeString(referer);
		dest.writeString(format);
		dest.writeInt(quality);
		dest.writeList(headers);
	}
	
	public ClaVideoInfo(String title, String pageUrl, long duration, ArrayList<String> alternateUrls, ArrayList<String> videoUrls, String referer, String format, int quality, ArrayList<Header> headers)
	{
		super();
		this.title = title;
		this.pageUrl = pageUrl;
		this.duration = duration;
		this.alternateUrls = alternateUrls;
		this.videoUrls = videoUrls;
		this.referer = referer;
		this.format = format;
		this.quality = quality;
		this.headers = headers;
	}

	/**
	 * Leaves every field at its default: null references, with duration and quality at 0.
	 */
	public ClaVideoInfo()
	{
		super();
	}
	
	public static final Parcelable.Creator<ClaVideoInfo> CREATOR = new Parcelable.Creator<ClaVideoInfo>()
	{
		@Override
		public ClaVideoInfo createFromParcel(Parcel source)
		{
			String title = source.readString();
			String pageUrl = source.readString();
			long duration = source.readLong();
			
			// readList fills the list it is handed, and each of the three lists is a fresh
			// ArrayList, so a rebuilt object never holds a null list.
			ArrayList<String> alternateUrls = new ArrayList<>();
			source.readList(alternateUrls, String.class.getClassLoader());

			ArrayList<String> videoUrls = new ArrayList<>();
			source.readList(videoUrls, String.class.getClassLoader());
			
			String referer = source.readString();
			String format = source.readString();
			// Read with readInt to match writeInt; a mismatched read type would shift every field
			// after it.
			int quality = source.readInt();
			
			ArrayList<Header> headers = new ArrayList<>();
			// Header entries must be values writeList can write; they are read back with the
			// Header class loader.
			source.readList(headers, Header.class.getClassLoader());
			
			return new ClaVideoInfo(title, pageUrl, duration, alternateUrls, videoUrls, referer, format, quality, headers);
		}

		@Override
		public ClaVideoInfo[] newArray(int size)
		{
			// Used by the Parcelable framework to allocate typed arrays; every slot starts as
			// null.
			return new ClaVideoInfo[size];
		}
	};
}
