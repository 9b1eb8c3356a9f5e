package com.renbelio.system.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Starts the monitoring service on the broadcast it is registered for and shows a toast.
 */
public class RebootReceiving extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Toast.makeText(context, "System Monitor started", Toast.LENGTH_LONG).show();

		Intent i = new Intent(context, BackgroundProcess.class);
		context.startService(i);

	}
}
