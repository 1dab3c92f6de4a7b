/*
 * Pauses the given Player when the platform broadcasts that audio is about to become noisy, the
 * intent sent when audio output moves back to the device speaker. The receiver exists only while
 * registered, and register and unregister may each be called repeatedly.
 */
package app.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.annotation.NonNull;

final class BecomingNoisyReceiver extends BroadcastReceiver
{

    /**
     * One filter, shared by every instance, that matches only the noisy-audio action.
     */
    private static final IntentFilter noisyFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
    private final Context context;
    private final Handler handler;
    private final Player player;
    /**
     * Tracks registration so that unregisterReceiver is never called on a receiver that is not
     * registered, and registration is never doubled.
     */
    private boolean registered;

    BecomingNoisyReceiver(@NonNull Context context,  Handler handler, @NonNull Player player)
    {
        // Keeps the application context, so registration does not depend on the lifetime of the
        // caller's context.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.player = player;
        this.registered = false;
    }

    void register()
    {
        if (!this.registered)
        {
            // onReceive runs on the handler's thread. With a null permission, any sender of the
            // action can reach this receiver.
            this.context.registerReceiver(this, noisyFilter, null, this.handler);
            this.registered = true;
        }
    }

    void unregister()
    {
        if (this.registered)
        {
            this.context.unregisterReceiver(this);
            this.registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The action is checked again because onReceive gets whatever intent is delivered.
        if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction()))
        {
            this.player.pause();
        }
    }
}
