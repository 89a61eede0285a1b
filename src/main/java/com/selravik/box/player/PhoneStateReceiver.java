/*
 * Relays phone call state to the rest of the app: a ringing or off-hook state sends the
 * com.selravik.box.incoming.call broadcast through the application instance, and an idle state
 * sends com.selravik.box.call.ended.
 */
package com.selravik.box.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.selravik.box.application.PremiumBoxApplication;

public class PhoneStateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		
		// An intent without EXTRA_STATE sends nothing, and any other state value falls through
		// both checks without a broadcast.
		if (state==null)
			return;

		if(state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
		{
			Intent broadcastIntent = new Intent("com.selravik.box.incoming.call");
			PremiumBoxApplication.getInstance().sendBroadcast(broadcastIntent);
		}
		if(state.equals(TelephonyManager.EXTRA_STATE_IDLE))
		{
			Intent broadcastIntent = new Intent("com.selravik.box.call.ended");
			PremiumBoxApplication.getInstance().sendBroadcast(broadcastIntent);
		}
	}
}
