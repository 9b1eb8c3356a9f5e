package com.renbelio.system.monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity, also opened by the notification: starts the monitoring service.
 */
public class HomePage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = new Intent(this, BackgroundProcess.class);
		startService(i);

	}
}
