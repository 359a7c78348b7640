package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calravik.retail.android.core.CallCompletion;
import com.calravik.retail.android.internal.bootstrap.PlotInstanceProvider;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.internal.util.BroadcastLockFactory;
import com.calravik.retail.android.internal.util.PlotLog;

/**
 * A {@link BroadcastReceiver} that makes it possible to set or change the configuration of the
 * SDK via a {@link PlotConfiguration} instance.
 * <p/>
 * It's up to the application developer to override this {@link BroadcastReceiver} and implement how
 * the configuration should be retrieved. The implementation simply needs to return a {@link
 * PlotConfiguration} instance via the {@link LoadConfigCallback#loadWithConfig(PlotConfiguration)}
 * callback.
 * <p/>
 * Upon loading the configuration, the {@link #loadConfig(PlotConfiguration, LoadConfigCallback)}
 * implementation needs to invoke the {@link LoadConfigCallback} <b>once</b>, if more than once is
 * invoked it throws an {@link IllegalStateException}.
 */
public abstract class ConfigHookBroadcastReceiver extends BroadcastReceiver {
  public interface LoadConfigCallback {
    void loadWithConfig(final PlotConfiguration configuration);
  }

  public Context context = null;

  public Context getContext() {
    return this.context;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  /**
   * Called with the configuration sent with the received broadcast. The implementation passes the
   * configuration to use to the {@link LoadConfigCallback}.
   *
   * @param defaultConfiguration The configuration sent with the broadcast.
   * @param callback The callback that receives the configuration to use.
   */
  public abstract void loadConfig(PlotConfiguration defaultConfiguration,
                                  LoadConfigCallback callback);

  @Override
  public void onReceive(final Context context, final Intent intent) {
    try {
      final LoadConfigCallback callback;
      // The application context is stored because the callback may be invoked after onReceive
      // returns.
      this.context = context.getApplicationContext();

      final Bundle extras = intent.getExtras();

      // Without extras nothing is loaded, so loadConfig is never called and no lock is taken.
      if (extras == null) {
        return;
      }

      final boolean forceUpdateLocation = extras.getBoolean("forceUpdateLocation");
      final boolean startPlot = extras.getBoolean("startPlot");
      PlotConfiguration configuration = (PlotConfiguration)
          extras.getSerializable("plotConfiguration");
      // This defaults to false, so only intents carrying isTest=true take the test path.
      // createTestConfigHookIntent builds such an intent.
      final boolean isTest = extras.getBoolean("isTest", false);

      final BroadcastLockFactory lockFactory =
          (BroadcastLockFactory) PlotInstanceProvider.getInstance(this.context);
      // This lock is completed only in ConfigCallback.loadWithConfig, so loadConfig
      // implementations must invoke the callback for it to be released.
      final CallCompletion lock = lockFactory.newLock("ConfigHook");
      callback =
          new ConfigCallback(isTest, forceUpdateLocation, startPlot, this.context, lock);
      loadConfig(configuration, callback);
    } catch (final Exception e) {
      PlotLog.logError(context, "ConfigHookBroadcastReceiver",
          "Unhandled exception in Config Hook", e);
    }
  }

  /**
   * Guards testConfiguration and wakes threads waiting in getTestConfiguration.
   */
  public static final Object lock = new Object();
  public static PlotConfiguration testConfiguration;

  public static class ConfigCallback implements LoadConfigCallback {
    public final boolean isTest;
    public final boolean forceUpdateLocation;
    public final boolean startPlot;
    public final CallCompletion resource;

    public boolean called = false;
    public Context context;

    public ConfigCallback(final boolean isTest, final boolean forceUpdateLocation,
                          final boolean startPlot, final Context context,
                          final CallCompletion resource) {
      this.isTest = isTest;
      this.forceUpdateLocation = forceUpdateLocation;
      this.startPlot = startPlot;
      this.context = context;
      this.resource = resource;
    }

    public void loadWithConfig(final PlotConfiguration configuration) {
      // A second call throws before the configuration or the lock is touched.
      if (called) {
        throw new IllegalStateException("The callback is called more than once.");
      }
      called = true;

      try {
        if (isTest) {
          // Test configurations are handed to getTestConfiguration waiters instead of being
          // applied to the SDK.
          synchronized (lock) {
            testConfiguration = configuration;
            lock.notifyAll();
          }
        } else {
          // set the configuration into the SDK
          Plot.applyConfiguration(context, configuration, forceUpdateLocation, startPlot);
        }
      } finally {
        // Completed in finally, so the lock is released even when applying the configuration
        // throws.
        resource.onComplete("ConfigHookBroadcastReceiver");
      }

      context = null;
    }
  }

  /**
   * This method waits for the configuration to arrive, but will not wait for more than 3 seconds.
   * It could be null if no configuration arrived in time (either one of the receivers crashed, or
   * nothing is listening).
   *
   * @return The current configuration, waiting for up to 3 seconds if no configuration arrived yet
   */
  public static PlotConfiguration getTestConfiguration() {
    synchronized (lock) {
      PlotConfiguration previous = testConfiguration;

      // There are at most three waits of 1000 ms each, which caps the total at about 3 s. An
      // interrupt returns null at once.
      for (int i = 0; i < 3; i++) {
        if (previous != null) {
          return previous;
        }
        try {
          lock.wait(1000L);
          previous = testConfiguration;
        } catch (final InterruptedException e) {
          return null;
        }
      }
    }

    // Still null if no test configuration arrived within the waits.
    return testConfiguration;
  }

  /**
   * Create a {@link Intent} to trigger the config hook with the given test configuration.
   *
   * @param context       The application's context
   * @param configuration The desired configuration
   * @return The config hook {@link Intent}
   */
  public static Intent createTestConfigHookIntent(final Context context,
                                                  final PlotConfiguration configuration) {
    final String action = PlotUtils.packageQualifiedAction(context, "plot.ConfigHook");

    final Intent i = new Intent(action);
    // Limiting the intent to this app's package means only the app's own receivers get the test
    // configuration.
    i.setPackage(context.getPackageName());
    i.putExtra("forceUpdateLocation", false);
    i.putExtra("startPlot", false);
    i.putExtra("plotConfiguration", configuration);
    i.putExtra("isTest", true);
    return i;
  }
}
