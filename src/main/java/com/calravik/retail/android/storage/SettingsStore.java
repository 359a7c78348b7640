/*
 * Persists settings and properties in two SQLite tables: settings maps a text key to a text value,
 * and properties adds a server-side flag. Typed setters turn their value into text through
 * putString. The get...Setting methods read values back through getSetting and return an empty
 * Option when the key is absent. The constructor registers a migration that creates both tables.
 * When upgrading from before version 5, that migration also copies chosen SharedPreferences
 * entries into settings and then clears those preferences. Dates pass through one shared format
 * pattern.
 */
package com.calravik.retail.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.core2.LogClock;
import com.calravik.retail.android.core2.LogSource;
import com.calravik.retail.android.device.ServicePreferences;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.model.Location2;
import com.calravik.retail.android.model.LocationWithAccuracy;
import com.calravik.retail.android.model.RegionType;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsStore implements LogSource {
  public final DatabaseHelper database;
  public final LogClock settingsSource;
  /**
   * putDate and getDateSetting both use this format, so a stored date reads back only through the
   * same pattern. The text keeps seconds but no milliseconds, so milliseconds are lost on a round
   * trip.
   */
  public SimpleDateFormat dateFormat;

  public SettingsStore(DatabaseHelper database, LogClock settingsSource, Context context, String prefsName) {
    this.database = database;
    this.settingsSource = settingsSource;
    dateFormat = PlotUtils.createDateFormat("HH:mm:ss MMM d yyyy");
    database.addMigration(new DatabaseMigration() {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS settings;");
        // key is the primary key, so db.replace in putString overwrites an existing entry instead
        // of adding a second row.
        db.execSQL("CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT" + ");");

        db.execSQL("DROP TABLE IF EXISTS properties;");
        db.execSQL("CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT," +
                   "  is_server_side INTEGER NOT NULL DEFAULT 0);");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions before 5 drop and recreate both tables, discarding their rows, before the
        // preference copy below refills settings.
        if (oldVersion < 5) {
          db.execSQL("DROP TABLE IF EXISTS settings;");
          db.execSQL("CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT" + ");");

          db.execSQL("DROP TABLE IF EXISTS properties;");
          db.execSQL("CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT," +
                     "  is_server_side INTEGER NOT NULL DEFAULT 0);");

          // Migrate settings from SharedPreferences to the settings table; PLOT_BEACON_UUIDS is not migrated.

          final SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);

          // Each preference is copied only when present, so absent ones leave no row; long values
          // go through putLong as decimal text.
          if (sharedPreferences.contains("PLOT_DEVICE_ID")) {
            putString("PLOT_DEVICE_ID", sharedPreferences.getString("PLOT_DEVICE_ID", null));
          }

          if (sharedPreferences.contains("PLOT_PUBLIC_KEY")) {
            putString("PLOT_PUBLIC_KEY", sharedPreferences.getString("PLOT_PUBLIC_KEY", null));
          }

          if (sharedPreferences.contains("PLOT_NOTIFICATIONS_TIMESTAMP")) {
            putLong("PLOT_NOTIFICATIONS_TIMESTAMP", sharedPreferences.getLong("PLOT_NOTIFICATIONS_TIMESTAMP", 0));
          }

          if (sharedPreferences.contains("PLOT_LOCATION_TIMESTAMP")) {
            putLong("PLOT_LOCATION_TIMESTAMP", sharedPreferences.getLong("PLOT_LOCATION_TIMESTAMP", 0));
          }

          if (sharedPreferences.contains("PLOT_APP_NAME")) {
            putString("PLOT_APP_NAME", sharedPreferences.getString("PLOT_APP_NAME", null));
          }

          if (sharedPreferences.contains("PLOT_APP_VERSION")) {
            putString("PLOT_APP_VERSION", sharedPreferences.getString("PLOT_APP_VERSION", null));
          }

          if (sharedPreferences.contains("PLOT_PLATFORM")) {
            putString("PLOT_PLATFORM", sharedPreferences.getString("PLOT_PLATFORM", null));
          }

          if (sharedPreferences.contains("PLOT_PLATFORM_VERSION")) {
            putString("PLOT_PLATFORM_VERSION", sharedPreferences.getString("PLOT_PLATFORM_VERSION", null));
          }

          if (sharedPreferences.contains("PLOT_HARDWARE_MANUFACTURER")) {
            putString("PLOT_HARDWARE_MANUFACTURER", sharedPreferences.getString("PLOT_HARDWARE_MANUFACTURER", null));
          }

          if (sharedPreferences.contains("PLOT_HARDWARE_MODEL")) {
            putString("PLOT_HARDWARE_MODEL", sharedPreferences.getString("PLOT_HARDWARE_MODEL", null));
          }

          if (sharedPreferences.contains("PLOT_PLOT_VERSION")) {
            putString("PLOT_PLOT_VERSION", sharedPreferences.getString("PLOT_PLOT_VERSION", null));
          }

          if (sharedPreferences.contains("PLOT_LAST_MATCH_TIMESTAMP")) {
            putLong("PLOT_LAST_MATCH_TIMESTAMP", sharedPreferences.getLong("PLOT_LAST_MATCH_TIMESTAMP", 0));
          }

          if (sharedPreferences.contains("PLOT_EMULATOR_TESTING")) {
            // The boolean becomes the text "true" or "false", the form getBooleanSetting reads
            // back.
            putString("PLOT_EMULATOR_TESTING", sharedPreferences.getBoolean("PLOT_EMULATOR_TESTING", false) ? "true" : "false");
          }

          // Both presence and value are read now because the clear below removes them.
          boolean wasEnabled = sharedPreferences.contains("PLOT_SERVICE_ENABLED");
          boolean serviceEnabled = sharedPreferences.getBoolean("PLOT_SERVICE_ENABLED", false);

          final SharedPreferences.Editor editor = sharedPreferences.edit();
          // clear removes every key in this preferences file, whether it was copied or not.
          editor.clear();
          editor.apply();

          if (wasEnabled) {
            // Runs after the clear, so the flag is written to the settings table and mirrored to
            // preferences instead of being lost.
            setServiceEnabled(serviceEnabled);
          }
        } else if (oldVersion < 28) {
          // Versions 5 through 27 keep their rows and only gain the is_server_side column, which
          // the create statements above already include.
          db.execSQL("ALTER TABLE properties ADD COLUMN is_server_side INTEGER NOT NULL DEFAULT 0");
        }

        // Remove timestamp settings from the settings table
        db.execSQL("DELETE FROM settings WHERE KEY='PLOT_NOTIFICATIONS_TIMESTAMP'");
        // These deletes run on every upgrade, whatever oldVersion was.
        db.execSQL("DELETE FROM settings WHERE KEY='PLOT_LAST_MATCH_TIMESTAMP'");
        db.execSQL("DELETE FROM settings WHERE KEY='PLOT_LOCATION_TIMESTAMP'");
      }
    });
  }

  public Option<Date> getLastMatchRunDate(RegionType regionType) {
    // One setting per region type, keyed by this prefix plus regionType.name and parsed with
    // dateFormat.
    return getDateSetting("PLOT_LAST_MATCH_RUN_REGION_" + regionType.name);
  }

  public Set<String> getBeaconUuids() {
    Option<String> value = getSetting("PLOT_BEACON_UUIDS");
    if (value.isPresent()) {
      // setBeaconUuids stores this as comma-separated text. The set drops duplicates and does not
      // keep the stored order.
      final String[] uuids = value.get().split(",");
      final HashSet<String> result = new HashSet<>(uuids.length);
      for (String uuid : uuids) {
        result.add(uuid);
      }
      return result;
    } else {
      return Collections.emptySet();
    }
  }

  public void setSuspendInterval(Option<Integer> suspendIntervalMultiplier) {
    if (suspendIntervalMultiplier.isEmpty()) {
      // Deleting the key, rather than storing a marker, makes getIntSetting report empty for it
      // afterwards.
      deleteSetting("PLOT_SUSPEND_INTERVAL");
    } else {
      putInt("PLOT_SUSPEND_INTERVAL", suspendIntervalMultiplier.get());
    }
  }

  public final void deleteSetting(String key) {
    SQLiteDatabase db = database.getDatabase();
    // Deleting a key that has no row changes nothing.
    db.delete("settings", "key = ?", new String[] { key });
  }

  public final void putDouble(String key, double value) {
    putString(key, Double.toString(value));
  }

  public final void putInt(String key, int value) {
    putString(key, Integer.toString(value));
  }

  public final void putLong(String key, long value) {
    putString(key, Long.toString(value));
  }

  public final void putString(String key, String value) {
    SQLiteDatabase db = database.getDatabase();
    ContentValues v = new ContentValues();
    v.put("key", key);
    v.put("value", value);
    // Numbers, dates and flags all land here as text, and the typed getters parse them back.
    db.replace("settings", null, v);
  }

  public final void putProperty(String property, String value, boolean isServerSide) {
    SQLiteDatabase db = database.getDatabase();
    // An empty string deletes the property instead of storing it. Any other value replaces the row
    // for that property, with the flag stored as 1 or 0.
    if ("".equals(value)) {
      db.delete("properties", "property = ?", new String[]{ property });
    } else {
      ContentValues v = new ContentValues();
      v.put("property", property);
      v.put("value", value);
      v.put("is_server_side", isServerSide ? 1 : 0);
      db.replace("properties", null, v);
    }
  }

  public final void putDate(String key, Date date) {
    putString(key, dateFormat.format(date));
  }

  public void setTransitionRecognitionActivities(List<String> activities) {
    StringBuilder sb = new StringBuilder();
    for (String activity : activities) {
      // Each activity is followed by "&": ["a", "b"] becomes "a&b&", and an empty list stores "".
      sb.append(activity + "&");
    }

    putString("PLOT_TRANSITION_RECOGNITION_ACTIVITIES", sb.toString());
  }

  public void setBeaconUuids(Set<String> uuids) {
    // An empty set deletes the key, so getBeaconUuids then returns an empty set.
    if (uuids.isEmpty()) {
      deleteSetting("PLOT_BEACON_UUIDS");
    } else {
      final StringBuilder sb = new StringBuilder();
      int i = 0;
      for (Object u : uuids) {
        sb.append(u.toString());
        // Comparing i with size - 1 leaves no comma after the last element, so two UUIDs give
        // "x,y".
        if (i < uuids.size() - 1) {
          sb.append(",");
        }
        i++;
      }
      putString("PLOT_BEACON_UUIDS", sb.toString());
    }
  }

  public void setNotificationsForceUpdate(boolean forceUpdate) {
    putString("PLOT_NOTIFICATIONS_FORCE_UPDATE", forceUpdate ? "true" : "false");
  }

  public Option<LocationWithAccuracy> getLastLocationAcquired() {
    // A missing key becomes "", whose parse fails, so it yields an empty Option like any malformed
    // value. "51.5:-0.12:20" gives latitude 51.5, longitude -0.12 and accuracy 20. Fewer than
    // three parts throws, which also gives empty.
    String locationString = getSetting("PLOT_LAST_LOCATION_ACQUIRED").orElse("");

    try {
      String[] latAndLongString = locationString.split(":");
      return new SomeOption<>(new LocationWithAccuracy(Double.valueOf(latAndLongString[0]),
                                         Double.valueOf(latAndLongString[1]),
                                               Float.valueOf(latAndLongString[2])));
    } catch (Exception e) {
      return EmptyOption.empty();
    }
  }

  public final Option<Boolean> getBooleanSetting(String key) {
    Option<String> value = getSetting(key);
    if (value.isEmpty()) {
      return EmptyOption.empty();
    } else {
      // Only the exact text "true" counts as true; "TRUE" or "1" read as false.
      return new SomeOption<>("true".equals(value.get()));
    }
  }

  public void setServiceEnabled(boolean enabled) {
    final String serviceEnabled = enabled ? "true" : "false";
    // The settings table is written before the cast below, which requires settingsSource to be a
    // ServicePreferences. If it is not, the ClassCastException leaves the table updated and
    // preferences unchanged.
    putString("PLOT_SERVICE_ENABLED", serviceEnabled);

    // Mirror the setting into SharedPreferences
    SharedPreferences.Editor editor = ((ServicePreferences) this.settingsSource).getPreferences().edit();
    editor.putBoolean("PLOT_SERVICE_ENABLED", enabled);
    editor.apply();
  }

  public final Option<Date> getDateSetting(String key) {
    Option<String> v = getSetting(key);

    if (!v.isEmpty()) {
      try {
        // A parse failure prints the stack trace and falls through to the empty result.
        return new SomeOption<>(dateFormat.parse(v.get()));
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }

    return EmptyOption.empty();
  }

  public Map<String,String> getProperties() {
    Map<String, String> result = new HashMap<>();

    SQLiteDatabase db = database.getDatabase();

    Cursor c = null;
    try {
      // Reads every row and ignores is_server_side, so client and server properties come back
      // together in one new map.
      c = db.query("properties", new String[]{ "property", "value" }, null, null, null, null, null);
      while (c.moveToNext()) {
        String property = c.getString(c.getColumnIndex("property"));
        String value = c.getString(c.getColumnIndex("value"));
        result.put(property, value);
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }

    return result;
  }

  public Option<LocationWithAccuracy> getTestLocation() {
    LocationWithAccuracy mockLocation;
    Option<Double> latitudeOption = getDoubleSetting("PLOT_TEST_LOCATION_LATITUDE");
    Option<Double> longitudeOption = getDoubleSetting("PLOT_TEST_LOCATION_LONGITUDE");

    Option<Float> accuracyOption;

    Option<String> accuracyStringOption = getSetting("PLOT_TEST_LOCATION_ACCURACY");
    if (accuracyStringOption.isEmpty()) {
      accuracyOption = EmptyOption.empty();
    } else {
      // Like parseDouble in getDoubleSetting, parseFloat throws NumberFormatException on malformed
      // text, and nothing here catches it.
      accuracyOption = new SomeOption<>(Float.parseFloat( accuracyStringOption.get() ));
    }

    // All three settings must exist; one missing value gives an empty result even when the other
    // two are set.
    if (latitudeOption.isEmpty() || longitudeOption.isEmpty() || accuracyOption.isEmpty()) {
      return EmptyOption.empty();
    } else {

      mockLocation = new LocationWithAccuracy(latitudeOption.get(), longitudeOption.get(), accuracyOption.get());
      return new SomeOption<>(mockLocation);
    }

  }

  public final Option<Double> getDoubleSetting(String key) {
    Option<String> v = getSetting(key);

    if (v.isEmpty()) {
      return EmptyOption.empty();
    } else {
      return new SomeOption<>(Double.parseDouble(v.get()));
    }
  }

  public Option<List<String>> getTransitionRecognitionActivities() {
    Option<String> v = getSetting("PLOT_TRANSITION_RECOGNITION_ACTIVITIES");

    if (v.isPresent()) {
      String s = v.get();
      List<String> transitionActivities = new ArrayList<>();
      // split drops trailing empty strings, so "a&b&" reads back as ["a", "b"], while a stored ""
      // reads back as a one-element list holding "".
      String[] activities =  s.split("&");
      for (String activity : activities) {
        transitionActivities.add(activity);
      }

      return new SomeOption<>(transitionActivities);
    } else {
      return EmptyOption.empty();
    }
  }

  public final Option<Integer> getIntSetting(String key) {
    Option<String> v = getSetting(key);

    if (v.isEmpty()) {
      return EmptyOption.empty();
    } else {
      // Integer.parseInt throws on text that is not a whole number in int range, such as "1.5";
      // getLongSetting does the same with Long.parseLong.
      return new SomeOption<>(Integer.parseInt(v.get()));
    }
  }

  public Option<Location2> getNotificationsLocation() {
    Option<Double> latitude = getDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LATITUDE");
    Option<Double> longitude = getDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE");

    // Both coordinates are needed; if either is missing the result is an empty Option.
    if (latitude.isEmpty() || longitude.isEmpty()) {
      return EmptyOption.empty();
    } else {
      Location2 location = new Location2(latitude.get(), longitude.get());
      return new SomeOption<>(location);
    }
  }

  public final Option<Long> getLongSetting(String key) {
    Option<String> v = getSetting(key);

    if (v.isEmpty()) {
      return EmptyOption.empty();
    } else {
      return new SomeOption<>(Long.parseLong(v.get()));
    }
  }

  public final Option<String> getSetting(String key) {
    SQLiteDatabase db = database.getDatabase();

    Cursor c = null;
    try {
     c = db.query("settings", new String[] { "value" }, "key = ?", new String[] { key }, null, null, null);
      // key is the primary key, so at most one row matches; moveToFirst is false when the key is
      // absent.
      if (c.moveToFirst()) {
        return new SomeOption<>(c.getString(0));
      } else {
        return EmptyOption.empty();
      }
    } finally {
      // The finally block closes the cursor on both return paths, after the value has been copied
      // out.
      if (c != null) {
        c.close();
      }
    }
  }
}
