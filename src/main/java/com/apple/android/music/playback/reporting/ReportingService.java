/*
 * Background Service that records play activity events and sends them; every reporter call after
 * construction runs on one HandlerThread. onStartCommand turns each play-activity intent into
 * message 1. Recording an event schedules message 2, which sends pending events when the network
 * is up. onDestroy queues message 3, which closes the reporter before the thread quits.
 */
package com.apple.android.music.playback.reporting;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

import app.weldetro.EnvironmentFactory;
import app.weldetro.PlaybackEnvironment;

public final class ReportingService extends Service implements Handler.Callback {
    private Handler handler;

    private HandlerThread handlerThread;
    private PlaybackEnvironment environment;

    private PlayActivityReporter reporter;

    /**
     * Returns null, so the service cannot be bound and is reached only through start intents.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    private void sendPendingEvents() {
        // Without a network the events stay pending until a later message 2 finds one.
        if (environment.isNetworkAvailable()) {
            reporter.sendPendingEvents();
        }
    }

    private void recordEvent(PlayActivityEvent event) {
        reporter.recordEvent(event);

        if (handler == null) {
            // service already destroyed
            return;
        }

        // Reportable events are sent at once. Others schedule a send after the reporter's
        // send delay.
        if (reporter.isReportable(event)) {
            handler.sendEmptyMessage(2);
        } else {
            // Each such event queues another delayed send, and nothing removes the earlier ones.
            handler.sendEmptyMessageDelayed(2, reporter.getSendDelayMillis());
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                recordEvent((PlayActivityEvent) msg.obj);
                return true;
            case 2:
                sendPendingEvents();
                return true;
            case 3:
                reporter.close();
                return true;
        }

        return false;
    }

    @Override
    public void onCreate() {
        // Background priority keeps recording and network sends off the main thread and below
        // foreground work.
        handlerThread = new HandlerThread("ReportingService:Handler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper(), this);

        environment = EnvironmentFactory.create(getApplicationContext());
        reporter = new PlayActivityReporter(environment);
    }

    @Override
    public void onDestroy() {
        // Closing goes through the queue, so it runs after messages already due. quitSafely then
        // lets those messages finish but drops delayed ones whose time has not yet come.
        handler.obtainMessage(3).sendToTarget();
        handlerThread.quitSafely();
        // Cleared so that a recordEvent still running on the handler thread returns before
        // scheduling a send.
        handler = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents with another action, or without an event extra, are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.apple.android.music.playback.reporting.PLAY_ACTIVITY".equals(action)) {
                PlayActivityEvent event = intent.getParcelableExtra("playActivityEvent");

                if (event != null) {
                    handler.obtainMessage(1, event).sendToTarget();
                }
            }
        }

        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }
}
