package survey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The survey a dialog works on: its name and the table that holds its points.
 */
public class SurveyWrapper implements Parcelable {
    public String surveyName;
    public String tableName;

    public SurveyWrapper(String tableName, String surveyName) {
        this.tableName = tableName;
        this.surveyName = surveyName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(tableName);
        out.writeString(surveyName);
    }

    public static final Parcelable.Creator<SurveyWrapper> CREATOR = new Parcelable.Creator<SurveyWrapper>() {
        public SurveyWrapper createFromParcel(Parcel in) {
            return new SurveyWrapper(in.readString(), in.readString());
        }

        public SurveyWrapper[] newArray(int size) {
            return new SurveyWrapper[size];
        }
    };
}
