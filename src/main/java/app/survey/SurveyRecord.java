/*
 * Holds one survey entry (name, notes, timestamp and a latitude/longitude pair) and flattens it to
 * and from a Parcel so it can pass through Intents or Bundles.
 */
package app.survey;

import android.os.Parcel;
import android.os.Parcelable;

public class SurveyRecord implements Parcelable {

    public String name;
    public String notes;
    public long timestamp;
    public double latitude;
    public double longitude;

    public SurveyRecord(String name, String notes, long timestamp, double latitude, double longitude) {
        this.name = name;
        this.notes = notes;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly, because a Parcel is read
        // back in sequence without names.
        dest.writeString(name);
        dest.writeString(notes);
        dest.writeLong(timestamp);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild SurveyRecord objects and
     * arrays from a Parcel.
     */
    public static final Creator<SurveyRecord> CREATOR = new Creator<SurveyRecord>() {
        @Override
        public SurveyRecord createFromParcel(Parcel in) {
            return new SurveyRecord(in);
        }

        @Override
        public SurveyRecord[] newArray(int size) {
            return new SurveyRecord[size];
        }
    };

    public SurveyRecord(Parcel in) {
        name = in.readString();
        notes = in.readString();
        timestamp = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }
}
