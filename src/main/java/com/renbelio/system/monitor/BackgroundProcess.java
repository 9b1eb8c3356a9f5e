package com.renbelio.system.monitor;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Service that samples network, RAM, CPU, storage and battery once a second and shows them in an
 * ongoing notification, keeping up to 60 samples per series in cu.dat.
 */
public class BackgroundProcess extends Service
{
	String TAG = "SYSTEM MONITOR";
	boolean isFirst = true;
	long before_bytesu = 0;
	long difference_bytesu = 0;
	long before_bytesd = 0;
	long difference_bytesd = 0;

	long[] download_list = new long[0];
	long[] upload_list = new long[0];
	long[] ram_list = new long[0];
	long[] cpu_list = new long[0];

	int charged_status = -1;

	Handler handler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		GetCurrentNetworkSpeed();
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		handler.removeCallbacks(NetworkRunnable);
	}
	
	protected Runnable NetworkRunnable = new Runnable()
	{
		public void run()
		{
			difference_bytesd = TrafficStats.getTotalRxBytes()-before_bytesd;
			before_bytesd = TrafficStats.getTotalRxBytes();
			
			difference_bytesu = TrafficStats.getTotalTxBytes()-before_bytesu;
			before_bytesu = TrafficStats.getTotalTxBytes();
			
			// On the first tick before_bytes* are 0, so the difference is the whole total since
			// boot; that tick only loads data and is not recorded or shown.
			long current_upload = difference_bytesu;
			long current_download = difference_bytesd;
			
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// Dividing by 1048576 gives whole megabytes, e.g. 3221225472 bytes gives 3072.
			int availableMegs = (int) (mi.availMem / 1048576L); // Total RAM Free and Available
			int totalMegs = (int) (mi.totalMem / 1048576L); // Total installed RAM in device
			long ram_state = (mi.totalMem - mi.availMem); // RAM usage
			// Share of RAM still available, e.g. 1024 of 4096 MB gives 25; the bar shows 100 minus
			// this as used.
			int percentAvail = (int) ((float) availableMegs / (float) totalMegs * 100);
			
			boolean cpu_error = false;
			String frequency = getCPUFrequency();
			long currentCPUf = 0;
			// An empty string means the frequency file could not be read.
			if(frequency.equals("")) {
				cpu_error = true;
				// if the current cpu frequency can't be read, use a random value from 0 to 9
				currentCPUf = (long) (Math.random() * 10);
			} else {
				currentCPUf = Long.parseLong(frequency); // CPU Current Frequency
			}
			// With the default of 100 and a random current value of 0 to 9, the CPU bar stays
			// between 0 and 9 percent when the frequency is unreadable.
			long maxCPUf = 100;
			if(!cpu_error) {
				frequency = getCPUMaxFrequency();
				if(!frequency.equals("")) {
					maxCPUf = Long.parseLong(frequency);
				}
			}
			// Current over max frequency as a percentage, e.g. 1200000 of 2400000 gives 50.
			int percentCPU = (int) ((float) currentCPUf / (float) maxCPUf * 100);

			long totalStorage = TotalMemory() / (1024 * 1024);
			long freeStorage = FreeMemory() / (1024 * 1024);
			// A totalStorage of 0 would give a float NaN or infinity before the int cast.
			int percentMEM = (int) ((float) freeStorage / (float) totalStorage * 100);
			
			int[] list = getBatteryStats(); // Battery informations
			
			// The first tick only restores saved history; later ticks append a sample and rewrite
			// the file.
			if(!isFirst) {
				AddValueInDownloadList(current_download);
				AddValueInUploadList(current_upload);
				AddValueInRamList(ram_state);
				AddValueInCpuList(currentCPUf);
				
				SaveCurrentUptime();
			} else {
				LoadData();
			}

			if(!isFirst) {
				RemoteViews remoteViews = new RemoteViews(getPackageName(),
						R.layout.notification);
				
				String download_string = ""+current_download+" Bps";
				String upload_string = ""+current_upload+" Bps";
				// Each step divides by 1024 so the next check can move one unit up, e.g. 2500000
				// Bps gives 2441.4 KBps, then 2.4 MBps.
				if(current_download > 1024) {
					DecimalFormat decimalFormat=new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
					float _current = (float) current_download / 1024;
					current_download /= 1024;
					// Float.valueOf puts back the ".0" that "#.#" leaves off, e.g. 2 gives "2.0"; US
					// symbols give the "." it parses.
					download_string = Float.valueOf(decimalFormat.format(_current)) + " KBps";
				}
				if(current_download > 1024) {
					DecimalFormat decimalFormat=new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
					float _current = (float) current_download / 1024;
					current_download /= 1024;
					download_string = Float.valueOf(decimalFormat.format(_current)) + " MBps";
				}
				if(current_download > 1024) {
					DecimalFormat decimalFormat=new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
					float _current = (float) current_download / 1024;
					download_string = Float.valueOf(decimalFormat.format(_current)) + " GBps";
				}
				if(current_upload > 1024) {
					DecimalFormat decimalFormat=new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
					float _current = (float) current_upload / 1024;
					current_upload /= 1024;
					upload_string = Float.valueOf(decimalFormat.format(_current)) + " KBps";
				}
				if(current_upload > 1024) {
					DecimalFormat decimalFormat=new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
					float _current = (float) current_upload / 1024;
					current_upload /= 1024;
					upload_string = Float.valueOf(decimalFormat.format(_current)) + " MBps";
				}
				if(current_upload > 1024) {
					DecimalFormat decimalFormat=new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
					float _current = (float) current_upload / 1024;
					upload_string = Float.valueOf(decimalFormat.format(_current)) + " GBps";
				}
				
				remoteViews.setTextViewText(R.id.text_download, download_string);
				remoteViews.setTextViewText(R.id.text_upload, upload_string);
				remoteViews.setProgressBar(R.id.progressBar, 100, 100 - percentAvail, false);
				remoteViews.setProgressBar(R.id.progressBar1, 100, percentCPU, false);
				remoteViews.setProgressBar(R.id.progressBar2, 100, 100 - percentMEM, false);
				// list[1] is the raw EXTRA_LEVEL, used directly against a scale of 100.
				remoteViews.setProgressBar(R.id.battery1, 100, list[1], false);
				remoteViews.setProgressBar(R.id.battery2, 100, list[1], false);
				remoteViews.setProgressBar(R.id.battery3, 100, list[1], false);
				remoteViews.setTextViewText(R.id.battery_temperature, list[2]+"°C/");
				remoteViews.setTextViewText(R.id.battery_voltage, list[3]+"V");
				// The icon is set on every tick, as each tick posts a new RemoteViews.
				charged_status = list[0];
				if(charged_status > 0) {
					remoteViews.setImageViewResource(R.id.battery_charged, R.drawable.usb);
				} else {
					remoteViews.setImageViewResource(R.id.battery_charged, R.drawable.null_);
				}

				Intent notificationIntent = new Intent(getApplicationContext(),
						HomePage.class);
				PendingIntent contentIntent = PendingIntent
						.getActivity(getApplicationContext(), 0, notificationIntent,
								0);
	
				getResources().getDisplayMetrics();
	
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						getApplicationContext()).setSmallIcon(R.drawable.white1).setContent(remoteViews)
						.setPriority(Notification.PRIORITY_MAX).setNumber(0);
				Intent resultIntent = new Intent(getApplicationContext(), HomePage.class);
				
				TaskStackBuilder stackBuilder = TaskStackBuilder
						.create(getApplicationContext());
				stackBuilder.addParentStack(HomePage.class);
				stackBuilder.addNextIntent(resultIntent);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification n = mBuilder.build();
				n.contentIntent = contentIntent;
				n.flags = Notification.FLAG_ONGOING_EVENT;
				n.flags |= Notification.FLAG_NO_CLEAR;
				// The fixed id 0 makes each tick update the same notification instead of adding
				// new ones.
				mNotificationManager.notify(0, n);
			} else {
				isFirst = false;
			}
			
			// Re-posts itself, so sampling continues about every second.
			GetCurrentNetworkSpeed();
		}
	};
	
	/**
	 * Posts NetworkRunnable after 1000 ms on the service's Handler, so onDestroy can remove it.
	 */
	public void GetCurrentNetworkSpeed() {
		handler.removeCallbacks(NetworkRunnable);
		handler.postDelayed(NetworkRunnable, 1000);
	}

	/**
	 * Returns a new array one longer with value appended; the input array is not changed.
	 */
	protected long[] AddValueInLongList(long value, long[] list)
	{
		long[] l = new long[list.length + 1];
		for (int i = 0; i < list.length; i++){
			l[i] = list[i];
		}
		l[list.length] = value;
		return l;
	}	

	/**
	 * Rewrites cu.dat from scratch with one "download,upload,ram,cpu" line per sample; it relies
	 * on all four lists having the same length.
	 */
	protected void SaveCurrentUptime()
	{
		// Folders creating

		File dir1 = new File(getFilesDir().getPath(), "/Renbelio");
		if(!dir1.exists()) {
			dir1.mkdir();
		}

		File dir11 = new File(getFilesDir().getPath(), "/Renbelio/System Monitor");
		if(!dir11.exists()) {
			dir11.mkdir();
		}
		
		// File creating
		File file1 = new File(getFilesDir().getPath(), "/Renbelio/System Monitor/cu.dat");
		if(file1.exists()) {
			file1.delete();
		}

		try {

			FileOutputStream fileOut = new FileOutputStream(file1);
			OutputStreamWriter osw = new OutputStreamWriter(fileOut);
			Writer w = new BufferedWriter(osw);
			for (int i = 0; i < download_list.length; i++)
			{
				String write_string = download_list[i]+","+upload_list[i]+","+ram_list[i]+","+cpu_list[i]+"\n";
				w.write(write_string);
			}
			w.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the four lists from cu.dat, taking fields 0 to 3 of each line by position; a line
	 * with fewer fields, as one cut off mid-write, is skipped. A non-numeric field throws
	 * NumberFormatException, which is not caught here.
	 */
	protected void LoadData()
	{
		File file1 = new File(getFilesDir().getPath(),"/Renbelio/System Monitor/cu.dat");
		if(file1.exists()) {

			download_list = new long[0];
			upload_list = new long[0];
			ram_list = new long[0];
			cpu_list = new long[0];

			try {

				File dir1 = new File(getFilesDir().getPath(), "/Renbelio/System Monitor");
				FileReader fr = new FileReader(dir1.toString()+"/cu.dat");
				BufferedReader textReader = new BufferedReader(fr);

				String line;
				while ((line = textReader.readLine()) != null) {
					String[] list = line.split(",");
					if(list.length < 4) {
						continue;
					}
					for (int i = 0; i < list.length; i++)
					{
						// Empty fields are skipped, so a line with a blank field leaves that list
						// shorter than the others.
						if(!list[i].equals("") && !list[i].equals("\n")) {
							if(i == 0) {
								download_list = AddValueInLongList(Long.parseLong(list[i]), download_list);
							} else if(i == 1) {
								upload_list = AddValueInLongList(Long.parseLong(list[i]), upload_list);
							} else if(i == 2) {
								ram_list = AddValueInLongList(Long.parseLong(list[i]), ram_list);
							} else if(i == 3) {
								cpu_list = AddValueInLongList(Long.parseLong(list[i]), cpu_list);
							}
						}
					}
				}
				textReader.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public long TotalMemory() {

		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		return (long) statFs.getBlockCount() * statFs.getBlockSize();
	}

	public long FreeMemory() {

		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
	}

	/**
	 * Used space is block count minus available blocks, times block size.
	 */
	public long BusyMemory() {

		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		long total = (long) statFs.getBlockCount() * statFs.getBlockSize();
		long free = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
		return total - free;
	}

	// This method will return Battery status
	public int[] getBatteryStats() {
		
		int[] l = new int[4];

		// Get Battery Current Status
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
		// anything.
		Intent batteryStatus = registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;
		
		if(isCharging) {
			int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
			if(usbCharge) {
				l[0] = 1;
			} else {
				l[0] = 2;
			}
		} else {
			l[0] = 0;
		}
		
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		l[1] = level;

		// EXTRA_TEMPERATURE is in tenths of a degree, e.g. 325 gives 32.
		int temp = (int) (batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f);
		l[2] = temp;

		int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		l[3] = voltage;
		// Readings over 1000 are taken as millivolts, e.g. 4200 gives 4.
		if(l[3] > 1000) {
			l[3] = (int) (l[3] / 1000f);
		}

		return l;
	}
	
	/**
	 * Reads cpu0's current frequency through cat; returns "" if nothing was read, with line breaks
	 * removed so Long.parseLong can take the result.
	 */
	protected String getCPUFrequency() {
		String result = "";
		try
		{
			String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"};
			ProcessBuilder cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024 * 32];
			while (true) {
				int read = in.read(re, 0, re.length);
				if(read == -1) {
					break;
				}
				else {
					String string = new String(re, 0, read);
					Log.e(getClass().getSimpleName(), string);
					result = result + string;
				}
			}
			in.close();
			process.destroy();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		String[] l = result.split("\n");
		result = "";
		for (int i = 0; i < l.length; i++) {
			result += l[i];
		}
		return result;
	}
	
	/**
	 * Same as getCPUFrequency but for cpu0's maximum frequency.
	 */
	protected String getCPUMaxFrequency() {
		String result = "";
		try
		{
			String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
			ProcessBuilder cmd = new ProcessBuilder(args);

			Process process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024 * 32];
			while (true) {
				int read = in.read(re, 0, re.length);
				if(read == -1) {
					break;
				}
				else {
					String string = new String(re, 0, read);
					Log.e(getClass().getSimpleName(), string);
					result = result + string;
				}
			}
			in.close();
			process.destroy();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		String[] l = result.split("\n");
		result = "";
		for (int i = 0; i < l.length; i++) {
			result += l[i];
		}
		return result;
	}

	/**
	 * Keeps at most 60 samples: below 60 the array grows by one, at 60 the oldest is dropped and
	 * the new value goes into the last slot.
	 */
	void AddValueInDownloadList(long value)
	{
		if(download_list.length == 60) {
			RemoveValueInDownloadList();
			download_list[59] = value;
		} else {
			long[] l = new long[download_list.length + 1];
			for (int i = 0; i < l.length - 1; i++)
			{
				l[i] = download_list[i];
			}
			l[download_list.length] = value;
			download_list = l;
		}
	}

	/**
	 * Shifts every element one place left, dropping index 0; the last slot is cleared for the
	 * caller to fill.
	 */
	void RemoveValueInDownloadList() {
		long[] l = new long[60];
		for (int i = 0; i < l.length - 1; i++)
		{
			l[i] = download_list[i+1];
		}
		l[59] = 0;
		download_list = l;
	}
	
	void AddValueInUploadList(long value)
	{
		if(upload_list.length == 60) {
			RemoveValueInUploadList();
			upload_list[59] = value;
		} else {
			long[] l = new long[upload_list.length + 1];
			for (int i = 0; i < l.length - 1; i++)
			{
				l[i] = upload_list[i];
			}
			l[upload_list.length] = value;
			upload_list = l;
		}
	}
	
	void RemoveValueInUploadList() {
		long[] l = new long[60];
		for (int i = 0; i < l.length - 1; i++)
		{
			l[i] = upload_list[i+1];
		}
		l[59] = 0;
		upload_list = l;
	}
	
	void AddValueInRamList(long value)
	{
		if(ram_list.length == 60) {
			RemoveValueInRamList();
			ram_list[59] = value;
		} else {
			long[] l = new long[ram_list.length + 1];
			for (int i = 0; i < l.length - 1; i++)
			{
				l[i] = ram_list[i];
			}
			l[ram_list.length] = value;
			ram_list = l;
		}
	}
	
	void RemoveValueInRamList() {
		long[] l = new long[60];
		for (int i = 0; i < l.length - 1; i++)
		{
			l[i] = ram_list[i+1];
		}
		l[59] = 0;
		ram_list = l;
	}
	
	void AddValueInCpuList(long value)
	{
		if(cpu_list.length == 60) {
			RemoveValueInCpuList();
			cpu_list[59] = value;
		} else {
			long[] l = new long[cpu_list.length + 1];
			for (int i = 0; i < l.length - 1; i++)
			{
				l[i] = cpu_list[i];
			}
			l[cpu_list.length] = value;
			cpu_list = l;
		}
	}
	
	void RemoveValueInCpuList() {
		long[] l = new long[60];
		for (int i = 0; i < l.length - 1; i++)
		{
			l[i] = cpu_list[i+1];
		}
		l[59] = 0;
		cpu_list = l;
	}
	
}
