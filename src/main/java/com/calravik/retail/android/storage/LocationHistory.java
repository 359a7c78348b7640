/*
 * Reads location samples from the locationhistory SQLite table and judges whether the recent ones
 * cluster together. The constructor registers a LocationHistoryMigration with the DatabaseHelper,
 * and that migration creates the table. getRecentLocations fetches the newest rows and returns
 * them oldest first. hasStableLocation first checks that at least minSamples rows exist, then
 * loads that many and compares each pair by distance against their combined accuracy.
 */
package com.calravik.retail.android.storage;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.calravik.retail.android.core2.LogLevelProvider;
import com.calravik.retail.android.device.Clock;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class LocationHistory implements LogLevelProvider {
  public final DatabaseHelper database;
  public final Clock settings;
  public final int historyLimit;
  /**
   * How many of the newest samples hasStableLocation compares, and the least row count it needs
   * before comparing.
   */
  public final int minSamples;

  public LocationHistory(DatabaseHelper database, Clock settings, int historyLimit, int minSamples) {
    PlotUtils.checkNotNull(database);
    PlotUtils.checkNotNull(settings);

    this.database = database;
    this.settings = settings;
    this.historyLimit = historyLimit;
    this.minSamples = minSamples;

    database.addMigration(new LocationHistoryMigration(this));
  }

  public final List<Location> getRecentLocations(int count) {
    final SQLiteDatabase db = database.getDatabase();
    final LinkedList<Location> result = new LinkedList<>();

    // rowid DESC puts the newest rows first, and the limit, passed as text, keeps only count of
    // them: count 5 becomes LIMIT "5".
    Cursor c = db.query("locationhistory", new String[] { "timestamp", "latitude", "longitude", "accuracy" }, null, null, null, null, "rowid DESC", "" + count);

    try {
      if (c.moveToFirst()) {
        while (!c.isAfterLast()) {
          Location location = new Location("SQLite");
          location.setTime(c.getLong(0));
          location.setLatitude(c.getDouble(1));
          location.setLongitude(c.getDouble(2));
          location.setAccuracy(c.getFloat(3));
          result.add(location);
          c.moveToNext();
        }
      }

      // Reversing turns the newest-first query order into oldest-first, so the list ends with the
      // most recent sample.
      Collections.reverse(result);
    } finally {
      c.close();
    }

    return result;
  }

  public boolean hasStableLocation() {
    final long locationSamplesCount = DatabaseUtils.queryNumEntries(database.getDatabase(), "locationhistory");

    if (locationSamplesCount < minSamples) {
      return false;
    }

    final List<Location> recentLocations = getRecentLocations(minSamples);

    boolean result = true;
    final ListIterator<Location> recentLocationsIterator = recentLocations.listIterator(recentLocations.size());

    // Walks back from the newest sample and compares sample i with the i samples newer than it, so
    // each pair is checked once. With A, B, C (C newest): i=0 checks nothing, i=1 checks B against
    // C, and i=2 checks A against C, then A against B. A false result stops both loops. With
    // minSamples 0 or 1 no pair is compared and the result stays true.
    for (int i = 0; i < minSamples && recentLocationsIterator.hasPrevious() && result; i++) {
      Location location = recentLocationsIterator.previous();

      final ListIterator<Location> iterator = recentLocations.listIterator(recentLocations.size());
      for (int j = 0; j < i && iterator.hasPrevious() && result; j++) {
        Location otherLocation = iterator.previous();

        double distance = PlotUtils.haversineDistance(
          location.getLatitude(),
          location.getLongitude(),
          otherLocation.getLatitude(),
          otherLocation.getLongitude()
        );

        // Two samples agree when their distance is at most the sum of their accuracy values:
        // accuracies 20 and 30 allow up to 50, while 51 sets result to false.
        if (distance <= location.getAccuracy() + otherLocation.getAccuracy()) {
          result = true;
        } else {
          result = false;
        }
      }
    }

    return result;
  }
}
