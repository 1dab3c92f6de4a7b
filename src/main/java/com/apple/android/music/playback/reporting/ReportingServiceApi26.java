/*
 * JobIntentService form of the reporting service: intents are enqueued as work and handled one at
 * a time by onHandleWork off the main thread. A play-activity intent records its event and then
 * either sends at once or posts a delayed runnable on the main thread. That runnable later
 * enqueues a send intent back into this same service. The reporter is created in onCreate and
 * closed in onDestroy.
 */
package com.apple.android.music.playback.reporting;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import app.weldetro.EnvironmentFactory;
import app.weldetro.PlaybackEnvironment;

public class ReportingServiceApi26 extends JobIntentService {

    private PlaybackEnvironment environment;
    private PlayActivityReporter reporter;
    private Handler handler;

    private void sendPendingEvents() {
        if (environment.isNetworkAvailable()) {
            reporter.sendPendingEvents();
        }
    }

    /**
     * All work for this class is enqueued under job id 1000; JobIntentService needs the same id
     * for every enqueue of a given class.
     */
    static void startWork(Context context, Intent intent) {
        enqueueWork(context, ReportingServiceApi26.class, 1000, intent);
    }

    private void recordEvent(PlayActivityEvent event) {
        reporter.recordEvent(event);

        // Reportable events are sent right away. For the rest, a SEND_PLAY_ACTIVITY_EVENTS job is
        // enqueued after the reporter's send delay.
        if (reporter.isReportable(event)) {
            sendPendingEvents();
        } else {
            // Holding the application context lets the runnable enqueue work even after this
            // service instance has been destroyed.
            Runnable task = new SendEventsRunnable(getApplicationContext());
            // Posted to the main looper, which keeps running after this job's work thread ends;
            // when the delay is over, a fresh send job starts.
            handler.postDelayed(task, reporter.getSendDelayMillis());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        environment = EnvironmentFactory.create(getApplicationContext());
        reporter = new PlayActivityReporter(environment);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the reporter once the service is torn down, after all enqueued work has been
        // handled.
        reporter.close();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();

        if ("com.apple.android.music.playback.reporting.PLAY_ACTIVITY".equals(action)) {
            PlayActivityEvent event = intent.getParcelableExtra("playActivityEvent");

            if (event != null) {
                recordEvent(event);
            }
        } else if ("com.apple.android.music.playback.reporting.SEND_PLAY_ACTIVITY_EVENTS".equals(action)) {
            sendPendingEvents();
        }
    }

    /**
     * Static, so the delayed runnable keeps no reference to the service instance.
     */
    private static class SendEventsRunnable implements Runnable {
        private final Context context;

        SendEventsRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            Intent intent = new Intent();
            intent.setAction("com.apple.android.music.playback.reporting.SEND_PLAY_ACTIVITY_EVENTS");

            startWork(context, intent);
        }
    }
}
