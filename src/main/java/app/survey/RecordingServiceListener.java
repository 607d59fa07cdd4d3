/*
 * Declares three callbacks: one receives an IBinder, one a WalkingSurveyRecordingService, and one
 * a boolean recording flag.
 */
package app.survey;

import android.os.IBinder;

import com.torlenex.android.landcalculator.WalkingSurveyRecordingService;

public interface RecordingServiceListener {
    public void onBinderReceived(IBinder service);

    public void bindRecorder(WalkingSurveyRecordingService recorder);

    public void setRecording(boolean isRecording);
}
