/*
 * Value object for an event made of an id, a type string, a timestamp and a string-to-string map
 * of extras, with equality over all four fields. It implements Parcelable so it can travel in
 * Intents and Bundles. writeToParcel writes the extras count and pairs first, then id and type,
 * then the time as text in PlotUtils' default date format, and CREATOR reads them back in that
 * same order.
 */
package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * This class represents events.
 */
public final class Event implements Parcelable {
  public final String id;
  public final String type;
  public final Date time;
  public final Map<String, String> extra;

  public Event(final String id, final String type, final Date time,
               final Map<String, String> extra) {
    this.id = id;
    this.type = type;
    this.time = time;
    this.extra = extra;
  }

  /**
   * Create a new Event, generate a 'random' id for it.
   *
   * @param type  Type of the event,
   * @param time  The time of the event
   * @param extra Any extra data that should be attached to the event
   */
  public Event(final String type, final Date time, final Map<String, String> extra) {
    // Each call gets a fresh random UUID string, so two events created separately with the same
    // type, time and extras are still unequal, because equals compares ids.
    this(UUID.randomUUID().toString(), type, time, extra);
  }

  /**
   * Create a new event with empty extra, using the given time and a generated id.
   *
   * @param type Type of the event,
   * @param time The time of the event
   */
  public Event(final String type, final Date time) {
    // Uses Collections.emptyMap, which is unmodifiable, so extras cannot be added to this event
    // later.
    this(UUID.randomUUID().toString(), type, time, Collections.<String, String>emptyMap());
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Event event = (Event) o;

    // Extras are compared by map content, so equal entries held in different Map implementations
    // still match.
    if (!extra.equals(event.extra)) {
      return false;
    }
    if (!id.equals(event.id)) {
      return false;
    }
    if (!time.equals(event.time)) {
      return false;
    }
    if (!type.equals(event.type)) {
      return false;
    }

    return true;
  }

  public Map<String, String> getExtra() {
    return extra;
  }

  public String getId() {
    return id;
  }

  public Date getTime() {
    return time;
  }

  public String getType() {
    return type;
  }

  @Override
  public int hashCode() {
    // Combines the same four fields that equals compares with the usual 31 multiplier, so equal
    // events produce equal hash codes.
    int result = id.hashCode();
    result = 31 * result + type.hashCode();
    result = 31 * result + time.hashCode();
    result = 31 * result + extra.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "Event{" +
      "id='" + id + '\'' +
      ", type='" + type + '\'' +
      ", time=" + time +
      ", extra=" + extra +
      '}';
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(final Parcel dest, final int flags) {
    Set<Map.Entry<String, String>> entries = extra.entrySet();

    // The entry count is written first so that createFromParcel knows how many key/value string
    // pairs to read back.
    dest.writeInt(extra.size());

    for (Map.Entry<String, String> entry : entries) {
      dest.writeString(entry.getKey());
      dest.writeString(entry.getValue());
    }

    dest.writeString(id);
    dest.writeString(type);

    DateFormat dateFormat = PlotUtils.createDefaultDateFormat();
    // The time is sent as formatted text, so the rebuilt Date carries only what this format
    // writes.
    dest.writeString(dateFormat.format(time));
  }

  public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
    public Event createFromParcel(final Parcel src) {
      // Reads fields in exactly the order writeToParcel wrote them, so any change on one side must
      // be mirrored on the other.
      HashMap<String, String> extra = new HashMap<>();
      int extraSize = src.readInt();
      for (int i = 0; i < extraSize; i++) {
        String key = src.readString();
        String value = src.readString();
        extra.put(key, value);
      }

      String id = src.readString();
      String type = src.readString();

      DateFormat dateFormat = PlotUtils.createDefaultDateFormat();
      Date time = null;
      try {
        // If the text does not parse, time stays null, the stack trace is printed and the event is
        // still built.
        time = dateFormat.parse(src.readString());
      } catch (ParseException e) {
        e.printStackTrace();
      }
      return new Event(id, type, time, extra);
    }

    public Event[] newArray(final int size) {
      return new Event[size];
    }
  };
}
