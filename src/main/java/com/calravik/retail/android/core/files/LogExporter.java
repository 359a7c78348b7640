/*
 * Builds the debug log export once a LocationPermission arrives. The export holds optional device
 * lines, then the daily log files of the last seven days and today, gzipped into plotdebug.log.gz
 * in the cache directory. The wrapped callback receives an Option holding the archive, or an empty
 * Option when no log file exists or writing fails. Without at least one log file the device lines
 * are dropped.
 */
package com.calravik.retail.android.core.files;

import android.os.Build;

import com.calravik.retail.android.Plot;
import com.calravik.retail.android.device.AppInfo;
import com.calravik.retail.android.executor.LocationPermission;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.storage.SettingsStore;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.PlotLog;
import com.calravik.retail.android.internal.util.ValueCallback;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class LogExporter implements ValueCallback {
	
	public final LogArchiver exporter;
	public final ValueCallback callback;
	public final boolean includeDeviceInfo;

	public LogExporter(LogArchiver exporter, boolean includeDeviceInfo, ValueCallback callback) {
		this.exporter = exporter;
		this.includeDeviceInfo = includeDeviceInfo;
		this.callback = callback;
	}

	@Override
	public void accept(Object arg) {
		// arg must be a LocationPermission; anything else throws ClassCastException before any
		// work is done.
		final LocationPermission locationPermission = (LocationPermission) arg;
		final String outpath = exporter.context.getCacheDir() + File.separator + "plotdebug.log.gz";
		File f0 = new File(outpath);
		// Removes the previous export so a skipped or failed run leaves no old archive at this
		// path.
		f0.delete();
		final ArrayList<File> files = new ArrayList<>();

		Objects.requireNonNull(exporter.config);
		final Date currentDate = new Date();

		// Stays empty unless includeDeviceInfo is set, so the archive then holds only log file
		// contents.
		ArrayList<String> lines = new ArrayList<>();

		if(includeDeviceInfo) {
			Objects.requireNonNull(exporter.config);
			Date date = new Date();
			// Computed once, so every info line carries the same timestamp and INFO tag.
			String timestamp = DateFormat.getDateTimeInstance().format(date) + " INFO  ";
			lines = new ArrayList<>();
			AppInfo appInfo = (AppInfo) exporter.appInfo;

			// The sizeLimit value is reported as the Play services line, and an empty Option
			// prints Not used!.
			final String usedPlayServices = exporter.sizeLimit.isEmpty() ? "Not used!" : exporter.sizeLimit.get().toString();
			lines.add(timestamp + "Plot debug log - Phone information:");
			lines.add(timestamp + " plot_status: " + (Plot.isEnabled()?"enabled":"disabled"));
			lines.add(timestamp + " plot_version: " + Plot.getVersion());
			lines.add(timestamp + " location_services: " + locationPermission.value);


			lines.add(timestamp + " app_name: " + appInfo.getAppName());
			lines.add(timestamp + " app_version: " + appInfo.getAppVersion());
			lines.add(timestamp + " platform: " + "Android");
			lines.add(timestamp + " platform_version: " + (Build.VERSION.RELEASE == null ? "unknown" : Build.VERSION.RELEASE));
			lines.add(timestamp + " framework: " + appInfo.getPlatform());
			lines.add(timestamp + " framework_version: " + appInfo.getPlatformVersion());
			lines.add(timestamp + " hardware_manufacturer: " + appInfo.getManufacturer());
			lines.add(timestamp + " hardware_model: " + appInfo.getModel());

			// Each has_ line checks the app context for a receiver or counts notification
			// receivers; a missing one reads false.
			lines.add(timestamp + " has_notification_filter: " + !AppInfo.findReceiverClass("plot.FilterNotifications", EmptyOption.empty(), appInfo.context).isEmpty());
			lines.add(timestamp + " has_custom_notification_handler: " + (PlotUtils.countOpenNotificationReceivers(appInfo.context) > 0));
			lines.add(timestamp + " has_custom_geotrigger_handler: " + !AppInfo.findReceiverClass("plot.HandleGeotriggers", EmptyOption.empty(), appInfo.context).isEmpty());
			lines.add(timestamp + " google_play_services_library_version: " + usedPlayServices);
			// compressor must be a SettingsStore; an absent setting reports false.
			lines.add(timestamp + " combined_monitoring: " + ((SettingsStore) exporter.compressor).getBooleanSetting("PLOT_USE_AWARENESS").orElse(Boolean.valueOf(false)));
			// Unlike the lines above, this one prints 1 or 0.
			lines.add(timestamp + " has_event_filter: " + (AppInfo.findReceiverClass("plot.FilterEvents", EmptyOption.empty(), appInfo.context).isPresent() ? 1 : 0));
		}

		// collect the log files of the last 7 days and today
		for (int i = -7; i <= 0; i++) {
			// i runs from -7 to 0, giving eight dates that end today; 86400000 * -7 is -604800000,
			// which is inside int range.
			Date date = new Date(currentDate.getTime() + 86400000 * i);
			File file = FileLog.fileFor(exporter.cachePrefix, exporter.cacheSuffix, date);
			if (file.exists()) {
				files.add(file);
			}
		}
		Option<File> emailTask;
		if(files.isEmpty()) {
			emailTask = EmptyOption.empty();
		} else {
			try {
				// Files go in oldest first, in the order of the loop.
				exporter.writeArchive(lines, files, outpath);
				emailTask = new SomeOption<>(new File(outpath));
			} catch (IOException e) {
				PlotLog.logError(exporter.context,  "PublicLogExporter", "Failed to mail log.", e);
				emailTask =  EmptyOption.empty();
			}
		}
		callback.accept(emailTask);
	}
	
}
