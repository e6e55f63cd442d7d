/*
 * Wraps a Bundle of content meta-data so it can pass between components as a Parcelable;
 * writeToParcel writes the bundle, and CREATOR rebuilds it through the Parcel constructor.
 */
package com.branovex.analytics;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Meta-data of the played content for an analytics session, handed to the player in the open
 * bundle as "INTENT_ANALYTICS_DATA".
 */
public class AnalyticsData implements Parcelable {

    public final Bundle values;

    public AnalyticsData(Bundle values) {
        // A null bundle becomes an empty one, so values is never null.
        this.values = values == null ? new Bundle() : values;
    }

    protected AnalyticsData(Parcel in) {
        // This class's loader lets the bundle unmarshal any custom Parcelable values it holds.
        this(in.readBundle(AnalyticsData.class.getClassLoader()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AnalyticsData> CREATOR = new Creator<AnalyticsData>() {
        @Override
        public AnalyticsData createFromParcel(Parcel in) {
            return new AnalyticsData(in);
        }

        @Override
        public AnalyticsData[] newArray(int size) {
            return new AnalyticsData[size];
        }
    };
}
