/*
 * Carries a notification's id and message as a Parcelable: writeToParcel writes id then message,
 * and CREATOR reads them back in that order through the constructor.
 */
package com.android.app.plotprojectextensions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The id and message of a notification Plot offers for filtering, as NotificationFilterReceiver
 * hands it to PlotNotificationsModule in a broadcast.
 */
public class NotificationData implements Parcelable {
    private final String id;
    private final String message;

    public NotificationData(String id, String message) {
        this.id = id;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(message);
    }

    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @Override
        public NotificationData createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read becomes the id; a
            // null written for either field reads back as null.
            return new NotificationData(in.readString(), in.readString());
        }

        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };
}
