/*
 * Forwards each received broadcast to the WifiReceiver callback given at construction, handing
 * over the intent's extras as text.
 */
package net.solledor.geolib.otherData.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Set once by the constructor and called on every broadcast.
	 */
	WifiReceiver wr; 

	public interface WifiReceiver {
		public void onWifiReceive(String data);
	}

	public WifiBroadcastReceiver(WifiReceiver wr){
		this.wr = wr;
	} 

	@Override
	public void onReceive(Context context, Intent intent) {
		// Passes on what the broadcast carries: its extras as text.
		wr.onWifiReceive(String.valueOf(intent.getExtras()));
	}

}
