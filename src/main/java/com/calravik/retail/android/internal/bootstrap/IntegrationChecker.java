/*
 * Checks the host app's manifest setup and reports the first failure it finds. verifyIntegration
 * runs the checks in this order: permissions and the boot receiver (only when requireBootReceiver
 * is set), the LandingPageActivity registration, the count of plot.OpenNotification receivers, and
 * the ban on declaring PlotBackgroundService. Each check signals failure by throwing
 * IntegrationException. verifyIntegration catches it and turns it into two error log lines and a
 * long toast, and the remaining checks are skipped.
 */
package com.calravik.retail.android.internal.bootstrap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.PlotBootReceiver;

import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.RECEIVE_BOOT_COMPLETED;
import static android.Manifest.permission.WAKE_LOCK;

/**
 * Helper class to verify if a Plot integration meets the requirements outlined in the handbook.
 */
public class IntegrationChecker {
	public final Context context;
	public final PackageManager packageManager;
	/**
	 * When false, verifyIntegration skips both the permission check and the boot receiver lookup.
	 */
	public final boolean requireBootReceiver;

	public IntegrationChecker(Context context, boolean requireBootReceiver) {
		this.context = context;
		this.requireBootReceiver = requireBootReceiver;
		packageManager = context.getPackageManager();
	}

	/**
	 * Verifies whether AndroidManifest.xml has the required permissions
	 */
	public final void checkPermissions() {
		final String[] permissions;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			permissions = new String[]{
					RECEIVE_BOOT_COMPLETED,
					INTERNET,
					ACCESS_FINE_LOCATION,
					WAKE_LOCK
			};
		} else {
			// ACCESS_FINE_LOCATION isn't checked from M on
			permissions = new String[]{
					RECEIVE_BOOT_COMPLETED,
					INTERNET,
					WAKE_LOCK
			};
		}
		for (String permission : permissions) {
			// -1 is PackageManager.PERMISSION_DENIED; the loop throws on the first missing
			// permission, so the permissions after it go unchecked.
			if (packageManager.checkPermission(permission, context.getPackageName()) == -1) {
				throw new IntegrationException("Permission '" + permission + "' not defined");
			}
		}
	}

	public final void checkServices() {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
			// services is null when the package declares no services, so there is nothing to
			// reject.
			if (packageInfo.services == null) {
				return;
			}

			for (ServiceInfo serviceInfo : packageInfo.services) {
				// contains matches any declared service name that includes this class name, not
				// only an exact match.
				if (serviceInfo.name.contains("com.calravik.retail.android.PlotBackgroundService")) {
					throw new IntegrationException("Service " + "com.calravik.retail.android.PlotBackgroundService" + " must not be registered in the manifest");
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package cannot be found, only the stack trace is printed and the
			// check passes without throwing.
			e.printStackTrace();
		}
	}
	/**
	 * Verifies whether the integration steps were completed and reports a failed step in the log
	 * and in a toast.
	 */
	public void verifyIntegration() {
		String message;
		try {
			if (requireBootReceiver) {
				// check if permissions are set in manifest
				checkPermissions();
				// check if PlotBootReceiver is active in manifest
				Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
				intent.addCategory(Intent.CATEGORY_HOME);
				// setClass targets PlotBootReceiver in this app, so an empty result means no
				// matching receiver was found.
				intent.setClass(context, PlotBootReceiver.class);

				List<ResolveInfo> list = packageManager.queryBroadcastReceivers(intent, 0);
				if (list.isEmpty()) {
					throw new IntegrationException("Unable to find PlotBootReceiver, Plot won't automatically start after reboot");
				}
			}

			// Search for landing page
			try {
				ComponentName componentName = new ComponentName(context, LandingPageActivity.class);
				// getActivityInfo throws NameNotFoundException when the activity is absent from
				// the manifest, and that is turned into an IntegrationException.
				packageManager.getActivityInfo(componentName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new IntegrationException("Activity com.calravik.retail.android.LandingPageActivity isn't registered in manifest");
			}

			// check if there is more than a single receiver for intent "plot.OpenNotification"
			int receivers = PlotUtils.countOpenNotificationReceivers(context);

			// Zero or one receiver passes; only two or more fail.
			if (receivers > 1) {
				String intent = PlotUtils.packageQualifiedAction(context, "plot.OpenNotification");
				throw new IntegrationException("More than one receiver for Intent '" + intent + "'");
			}

			checkServices();

			// null marks success; any IntegrationException above sets the message instead.
			message = null;

		} catch (IntegrationException e) {
			message = e.getMessage();
		}

		if (message != null) {
			final String pkgName = context.getPackageName();
			// The package name is used as the log tag when the label lookup fails or returns null.
			String appName = pkgName;
			try {
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkgName, 0);
				final CharSequence charSequence = context.getPackageManager().getApplicationLabel(appInfo);
				if (charSequence != null) {
					appName = charSequence.toString();
				}
			} catch (Exception ignored){
			}

			// Both log lines use the app label as their tag, and a long toast then shows the same
			// message.
			Log.e(appName, "Not all steps that are mentioned in the integration manual are completed. Please consult our documentation at https://docs.example/app-library-documentation-latest/");
			Log.e(appName, "Error message: " + message);

			Toast t = Toast.makeText(context, "Plot integration error:\n" + message, Toast.LENGTH_LONG);
			t.show();
		}
	}
	/**
	 * Thrown when an integration check fails. The message will give a description what requirement
	 * is not met.
	 */
	public static class IntegrationException extends RuntimeException {
		public IntegrationException(String message) {
			super(message);
		}
	}
}
