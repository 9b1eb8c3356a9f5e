package com.renbelio.system.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The device's stand-in: Robolectric hosts the app and this class plays the phone. It starts the
 * app as the launcher would, sends the battery broadcast, sets memory and storage, grows the
 * traffic counters each second and prints what the status bar shows of the notification.
 * Run: mvn -q test -Dtest=DeviceStandIn [-Dseconds=5 -Drx=2500000 -Dtx=3000 ...] (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStandIn {

	static int prop(String name, int value) {
		return Integer.getInteger(name, value);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int plug = prop("plug", BatteryManager.BATTERY_PLUGGED_USB);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, plug > 0
						? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plug)
				.putExtra(BatteryManager.EXTRA_LEVEL, prop("level", 80))
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, prop("temperature", 315))
				.putExtra(BatteryManager.EXTRA_VOLTAGE, prop("voltage", 4100)));
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.totalMem = prop("ramTotalMb", 4096) * 1048576L;
		mi.availMem = prop("ramAvailMb", 1024) * 1048576L;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), prop("storageBlocks", 8000000),
				prop("storageFreeBlocks", 2000000), prop("storageFreeBlocks", 2000000));

		// The launcher starts the MAIN/LAUNCHER activity; the system then starts what it asks for.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
				.create().startCommand(0, 1);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int rx = 0, tx = 0;
		Notification shown = null;
		View view = null;
		for (int second = 1; second <= prop("seconds", 5); second++) {
			ShadowTrafficStats.setTotalRxBytes(rx += prop("rx", 2500000));
			ShadowTrafficStats.setTotalTxBytes(tx += prop("tx", 3000));
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Notification n = shadowOf(nm).getNotification(0);
			if (n == null || n == shown) {
				System.out.println("second " + second + ": no notification");
				continue;
			}
			if (view == null) {
				view = n.contentView.apply(app, new FrameLayout(app));
			} else {
				n.contentView.reapply(app, view);
			}
			shown = n;
			ImageView icon = view.findViewById(R.id.battery_charged);
			System.out.println("second " + second
					+ ": download " + text(view, R.id.text_download) + ", upload " + text(view, R.id.text_upload)
					+ ", RAM " + bar(view, R.id.progressBar) + "%, CPU " + bar(view, R.id.progressBar1)
					+ "%, storage " + bar(view, R.id.progressBar2) + "%, battery " + bar(view, R.id.battery1)
					+ "/" + bar(view, R.id.battery2) + "/" + bar(view, R.id.battery3) + " "
					+ text(view, R.id.battery_temperature) + text(view, R.id.battery_voltage) + ", charge icon "
					+ app.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
		}
	}

	static CharSequence text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText();
	}

	static int bar(View view, int id) {
		return ((ProgressBar) view.findViewById(id)).getProgress();
	}
}
