/*
 * Hands a bound recording service to a RecordingServiceListener: on connection it passes the
 * binder, then the service instance, and then sets recording to true, in that order.
 */
package com.torlenex.android.landcalculator;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.ref.WeakReference;

import app.survey.RecordingServiceListener;

public class WalkingSurveyServiceConnection implements ServiceConnection {

    /**
     * Holding the listener weakly keeps the connection from keeping it alive; if it was collected,
     * onServiceConnected returns early.
     */
    private WeakReference activityRef;

    public WalkingSurveyServiceConnection(RecordingServiceListener activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {


        RecordingServiceListener activity = (RecordingServiceListener) activityRef.get();
        if (activity == null) return;
        if (service == null) return;
        // The cast succeeds only for the LocalBinder of an in-process binding.
        WalkingSurveyRecordingService.LocalBinder localBinder = (WalkingSurveyRecordingService.LocalBinder) service;
        activity.onBinderReceived(localBinder);
        activity.bindRecorder(localBinder.getService());
        activity.setRecording(true);


    }

    @Override
    public void onServiceDisconnected(ComponentName name) {



    }
}
