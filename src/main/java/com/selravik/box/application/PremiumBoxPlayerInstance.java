package com.selravik.box.application;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

/**
 * Holds one LibVLC and one MediaPlayer for the whole process, so every caller shares the same
 * playback state.
 */
public class PremiumBoxPlayerInstance{

	/**
	 * Static libVLC
	 */
	private static LibVLC sLibVLC = null;

	/**
	 * Static media player
	 */
	private static MediaPlayer sMediaPlayer = null;

	/**
	 * Create or return the media player instance, synchronized.
	 *
	 * @return the shared media player
	 * @throws IllegalStateException
	 */
	public synchronized static MediaPlayer get() throws IllegalStateException
	{
		if (sMediaPlayer == null)
		{
			if (sLibVLC == null)
			{
				ArrayList<String> options = new ArrayList<String>();
				// Full verbosity
				options.add("-vvv");
				sLibVLC = new LibVLC (PremiumBoxApplication.getContext(), options);
			}
			// The player is built on the shared LibVLC, so get() and getVLC() always use one
			// instance.
			sMediaPlayer = new MediaPlayer(sLibVLC);
		}
		return sMediaPlayer;
	}

	/**
	 * Create or return the libVLC instance, synchronized.
	 *
	 * @return the shared libVLC instance
	 */
	public synchronized static LibVLC getVLC()
	{
		if (sLibVLC == null)
		{
			ArrayList<String> options = new ArrayList<String>();
			// Full verbosity
			options.add("-vvv");
			sLibVLC = new LibVLC(PremiumBoxApplication.getContext(),options);
		}
		return sLibVLC;
	}
}
