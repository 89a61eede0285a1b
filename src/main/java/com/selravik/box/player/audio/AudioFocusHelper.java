/*
 * Wraps the system AudioManager to take and release focus for the music stream and relays focus
 * changes to one optional AudioFocusCallback. A single AudioFocusListener is created in the
 * constructor and passed to both requestFocus and abandonFocus. Its events go through static
 * handleFocus bridges to private notify methods, and each of these checks the callback for null.
 * The callback can be set or replaced at any time with setCallback, and events that arrive while
 * it is null are dropped.
 */
package com.selravik.box.player.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

/**
 * Requests and abandons audio focus and forwards focus changes to a callback.
 */
public class AudioFocusHelper
{

	private AudioManager audioManager;
	private Context context;

	private NoisyAudioReceiver noisyReceiver;

	/**
	 * Created once and kept for the helper's lifetime so that the instance passed to requestFocus
	 * is the same one passed to abandonFocus.
	 */
	private AudioFocusListener focusListener;

	private AudioFocusCallback callback;


	AudioFocusHelper(Context context)
	{
		this.context = context;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.focusListener = new AudioFocusListener();

		this.noisyReceiver = new NoisyAudioReceiver();
	}

	private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
	{
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			// Permanent and transient loss both become onFocusLoss; any focus change value not
			// listed here is ignored.
			switch (focusChange)
			{
				case AudioManager.AUDIOFOCUS_GAIN:
					AudioFocusHelper.handleFocusGain(AudioFocusHelper.this);
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					AudioFocusHelper.handleFocusLoss(AudioFocusHelper.this);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					AudioFocusHelper.handleFocusDuck(AudioFocusHelper.this);
					break;
			}
		}
	}

	/**
	 * Static bridges let the inner listener reach the owning helper's private notify methods.
	 */
	static void handleFocusGain(AudioFocusHelper receiver)
	{
		receiver.notifyGain();
	}

	static void handleFocusLoss(AudioFocusHelper receiver)
	{
		receiver.notifyLoss();
	}

	static void handleFocusDuck(AudioFocusHelper receiver)
	{
		receiver.notifyDuck();
	}

	private void notifyGain()
	{
		// With no callback set, the event is dropped rather than kept for later.
		if (this.callback != null)
		{
			this.callback.onFocusGain();
		}
	}

	private void notifyLoss()
	{
		if (this.callback != null)
		{
			this.callback.onFocusLoss();
		}
	}

	private void notifyDuck()
	{
		if (this.callback != null)
		{
			this.callback.onFocusDuck();
		}
	}

	void abandonFocus()
	{
		// Release is matched by listener, so this works only with the same focusListener instance
		// used in requestFocus.
		this.audioManager.abandonAudioFocus(this.focusListener);
	}



	void setCallback(AudioFocusCallback callback)
	{
		this.callback = callback;
	}

	/** Requests permanent audio focus for the music stream. **/
	@SuppressWarnings("deprecation")
	boolean requestFocus()
	{
		// Only AUDIOFOCUS_REQUEST_GRANTED maps to true; every other result returned by
		// requestAudioFocus gives false.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
				this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

	}

	/* Callback that receives audio focus events. */
	public interface AudioFocusCallback
	{
		void onFocusDuck();

		void onFocusLoss();

		void onFocusGain();
	}

	/** Receiver for the audio becoming noisy; it only logs the event. */
	private static class NoisyAudioReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i("TAG", "Audio became noisy - Pause Music");
		}
	}
}
