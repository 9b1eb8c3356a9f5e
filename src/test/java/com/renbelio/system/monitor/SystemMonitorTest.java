package com.renbelio.system.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class SystemMonitorTest {

	Application app = RuntimeEnvironment.getApplication();
	File history;
	int rx, tx;

	@Before
	public void device() {
		history = new File(app.getFilesDir(), "Renbelio/System Monitor/cu.dat");
		battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB, 4100);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.totalMem = 4096 * 1048576L;
		mi.availMem = 1024 * 1048576L;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 8000000, 2000000, 2000000);
	}

	void battery(int status, int plug, int voltage) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plug)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage));
	}

	void tick(int rxStep, int txStep) {
		ShadowTrafficStats.setTotalRxBytes(rx += rxStep);
		ShadowTrafficStats.setTotalTxBytes(tx += txStep);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	Notification posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	View shown() {
		return posted().contentView.apply(app, new FrameLayout(app));
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int bar(View view, int id) {
		return ((ProgressBar) view.findViewById(id)).getProgress();
	}

	List<String> history() throws Exception {
		return Files.readAllLines(history.toPath());
	}

	void saveHistory(List<String> lines) throws Exception {
		history.getParentFile().mkdirs();
		Files.write(history.toPath(), lines);
	}

	@Test
	public void bootStartsServiceWithToast() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("System Monitor started", ShadowToast.getTextOfLatestToast());
		assertEquals(BackgroundProcess.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void launcherStartsService() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(HomePage.class, launch).setup();
		assertEquals(BackgroundProcess.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void notificationShowsReadingsAfterFirstTick() {
		Robolectric.buildService(BackgroundProcess.class).create();
		tick(2500000, 3000);
		assertNull(posted());
		tick(2500000, 3000);
		Notification n = posted();
		assertEquals(R.drawable.white1, n.getSmallIcon().getResId());
		assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, n.flags);
		View view = shown();
		assertEquals("2.4 MBps", text(view, R.id.text_download));
		assertEquals("2.9 KBps", text(view, R.id.text_upload));
		assertEquals(75, bar(view, R.id.progressBar));
		assertTrue(bar(view, R.id.progressBar1) < 10);
		assertEquals(76, bar(view, R.id.progressBar2));
		assertEquals(80, bar(view, R.id.battery1));
		assertEquals(80, bar(view, R.id.battery2));
		assertEquals(80, bar(view, R.id.battery3));
		assertEquals("31°C/", text(view, R.id.battery_temperature));
		assertEquals("4V", text(view, R.id.battery_voltage));
		ImageView icon = view.findViewById(R.id.battery_charged);
		assertEquals(R.drawable.usb, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tapOpensHomePage() throws Exception {
		Robolectric.buildService(BackgroundProcess.class).create();
		tick(0, 0);
		tick(0, 0);
		posted().contentIntent.send();
		assertEquals(HomePage.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void historyIsRestoredThenAppended() throws Exception {
		// The last line was cut off mid-write.
		saveHistory(List.of("1,2,3,4", "5,6,7,8", "9,10"));
		ServiceController<BackgroundProcess> service = Robolectric.buildService(BackgroundProcess.class).create();
		tick(0, 0);
		assertEquals(3, history().size());
		tick(700, 300);
		List<String> lines = history();
		assertEquals(List.of("1,2,3,4", "5,6,7,8"), lines.subList(0, 2));
		assertTrue(lines.get(2), lines.get(2).matches("700,300," + 3072 * 1048576L + ",\\d"));
		tick(700, 300);
		assertEquals(4, history().size());
		service.destroy();
		tick(700, 300);
		assertEquals(4, history().size());
	}

	@Test
	public void seriesAtSixtyDropsOldest() throws Exception {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < 60; i++) {
			lines.add(i + "," + i + "," + i + "," + i);
		}
		saveHistory(lines);
		Robolectric.buildService(BackgroundProcess.class).create();
		tick(0, 0);
		tick(100, 100);
		List<String> saved = history();
		assertEquals(60, saved.size());
		assertEquals("1,1,1,1", saved.get(0));
		assertTrue(saved.get(59).startsWith("100,100,"));
	}

	@Test
	public void loadDataSkipsEmptyField() throws Exception {
		saveHistory(List.of("1,,3,4"));
		BackgroundProcess service = Robolectric.buildService(BackgroundProcess.class).create().get();
		service.LoadData();
		assertArrayEquals(new long[] {1}, service.download_list);
		assertArrayEquals(new long[0], service.upload_list);
		assertArrayEquals(new long[] {3}, service.ram_list);
		assertArrayEquals(new long[] {4}, service.cpu_list);
	}

	@Test
	public void speedUnitsStepAt1024() {
		Robolectric.buildService(BackgroundProcess.class).create();
		tick(0, 0);
		int[] steps = {1024, 1025, 2500000, 1500000000};
		String[] shown = {"1024 Bps", "1.0 KBps", "2.4 MBps", "1.4 GBps"};
		for (int i = 0; i < steps.length; i++) {
			tick(steps[i], steps[i]);
			View view = shown();
			assertEquals(shown[i], text(view, R.id.text_download));
			assertEquals(shown[i], text(view, R.id.text_upload));
		}
		Locale.setDefault(Locale.GERMANY);
		tick(2500000, 0);
		assertEquals("2.4 MBps", text(shown(), R.id.text_download));
	}

	public static class ReadableCpu extends BackgroundProcess {
		@Override
		protected String getCPUFrequency() {
			return "1200000";
		}

		@Override
		protected String getCPUMaxFrequency() {
			return "2400000";
		}
	}

	@Test
	public void cpuBarFromReadableFrequency() throws Exception {
		Robolectric.buildService(ReadableCpu.class).create();
		tick(0, 0);
		tick(0, 0);
		assertEquals(50, bar(shown(), R.id.progressBar1));
		assertTrue(history().get(0).endsWith(",1200000"));
	}

	@Test
	public void storageAndBatteryReadings() {
		BackgroundProcess service = Robolectric.buildService(BackgroundProcess.class).create().get();
		assertEquals(8000000L * 4096, service.TotalMemory());
		assertEquals(2000000L * 4096, service.FreeMemory());
		assertEquals(6000000L * 4096, service.BusyMemory());
		assertArrayEquals(new int[] {1, 80, 31, 4}, service.getBatteryStats());
		battery(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC, 5);
		assertArrayEquals(new int[] {2, 80, 31, 5}, service.getBatteryStats());
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0, 4100);
		assertArrayEquals(new int[] {0, 80, 31, 4}, service.getBatteryStats());
	}
}
