/*
 * Implements Player by turning each command into a Message for a private playback thread, where
 * handleMessage runs it against a PlaybackPlayer. PlaybackPlayer callbacks are turned into
 * messages on a second handler bound to the caller's looper. The same handleMessage then fans
 * those messages out to the registered Player.Listeners. Before playing, it takes audio focus,
 * registers the noisy-audio receiver and holds wake and Wi-Fi locks. Pause, stop, release and a
 * stopped state give these back. Getters read the PlaybackPlayer directly on the calling thread.
 */
package app.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.util.Pair;
import android.view.Surface;

import androidx.annotation.NonNull;

import app.weldetro.EnvironmentFactory;
import app.weldetro.PlaybackEnvironment;
import app.weldetro.PlaybackEventListener;
import app.weldetro.PlaybackPlayer;
import app.weldetro.PlaybackPlayerFactory;
import app.weldetro.WeldetroSettings;

import app.media.model.ExtendedException;
import app.media.model.PlaybackQueue;
import app.media.model.TrackInfo;

import app.media.util.MessageLongs;

import com.apple.android.music.playback.queue.PlaybackQueueItem;

import app.metadata.ItemData;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

final class MediaPlayerController implements AudioManager.OnAudioFocusChangeListener, Handler.Callback, PlaybackPlayer.PlayerListener, Player
{


    /**
     * Command and event codes share one handleMessage, so every code must be distinct. They
     * currently cover 1 to 35 with no repeats. Commands are sent to playbackHandler and events to
     * mainHandler.
     */
    private static final int MSG_PREPARE = 1;
    private static final int MSG_PLAY = 2;
    private static final int MSG_PAUSE = 3;
    private static final int MSG_GOTO_INDEX = 4;
    private static final int MSG_SEEK_TO_POSITION = 12;
    private static final int MSG_PLAYBACK_STATE_CHANGED = 19;
    private static final int MSG_ITEM_TRANSITION = 22;
    private static final int MSG_ENDED = 20;
    private static final int MSG_BUFFERING_STATE_CHANGED = 21;
    private static final int MSG_QUEUE_CHANGED = 23;
    private static final int MSG_STATE_CHANGED = 24;
    private static final int MSG_ERROR = 31;
    private static final int MSG_PLAYBACK_PROGRESS = 28;
    private static final int MSG_VIDEO_SIZE_CHANGED = 29;
    private static final int MSG_SKIP_TO_ITEM = 5;
    private static final int MSG_REPEAT_MODE_CHANGED = 25;
    private static final int MSG_SHUFFLE_MODE_CHANGED = 26;
    private static final int MSG_MEDIA_ITEM_TRANSITION = 27;
    private static final int MSG_REGISTER_PLAYBACK_EVENT_LISTENER = 33;
    private static final int MSG_SET_SHUFFLE_MODE = 6;
    private static final int MSG_SET_REPEAT_MODE = 7;
    private static final int MSG_STOPPED = 32;
    private static final int MSG_SELECT_TEXT_TRACK = 34;
    private static final int MSG_AUDIO_FOCUS_CHANGED = 10;
    private static final int MSG_RELEASE = 9;
    private static final int MSG_STOP_PLAYBACK = 8;
    private static final int MSG_REMOVE_ITEM = 14;
    private static final int MSG_TEXT_TRACKS_CHANGED = 30;
    private static final int MSG_INSERT_ITEM = 13;
    private static final int MSG_MOVE_ITEM = 15;
    private static final int MSG_SET_SURFACE = 16;
    private static final int MSG_SET_AUDIO_ERROR_LISTENER = 35;

    private static final int MSG_STOP = 18;
    private static final int MSG_ERROR_NO_FOCUS = 11;
    private static final int MSG_SET_REPEAT = 17;
    /**
     * These values are stored in audioFocusState. Only AUDIO_FOCUS_GAINED lets playback start
     * without a new focus request.
     */
    private static final int AUDIO_FOCUS_NONE = 0;
    private static final int AUDIO_FOCUS_GAINED = 1;
    private static final int AUDIO_FOCUS_LOST_CAN_DUCK = 2;
    private static final int AUDIO_FOCUS_LOST = 3;
    /**
     * Volume factor used during a transient focus loss that allows ducking. Normal volume is
     * restored on gain.
     */
    private static final float VOLUME_MULTI_DUCK = 0.2F;
    private static final float VOLUME_MULTI_NORMAL = 1.0F;

    /**
     * Private looper thread on which every command and focus change runs in arrival order.
     */
    private final HandlerThread playbackThread;
    private final Handler playbackHandler;
    /**
     * Shares the caller's looper but uses this class as callback, so listener events run on the
     * caller's thread.
     */
    private final Handler mainHandler;
    private final Set<Player.Listener> listeners;
    private final AudioManager audioManager;
    private final WifiManager.WifiLock wifiLock;
    private final BecomingNoisyReceiver noisyReceiver;
    private final PowerManager.WakeLock wakeLock;
    /**
     * Opened by handleStop, which releases any thread blocked waiting on it.
     */
    private final ConditionVariable stoppedCondition;
    private final PlaybackEnvironment environment;
    private final PlaybackPlayer playerInstance;
    private int audioFocusState;
    /**
     * Set only on a transient focus loss that happens while playing. A later focus gain consumes
     * it to resume playback.
     */
    private boolean resumeOnFocusGain;

    // Configure JavaCPP memory limits
    static
    {
        // Runs once, when the class is initialized, before any controller is built.
        System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
        System.setProperty("org.bytedeco.javacpp.maxbytes", "0");
    }

    /**
     * Starts the playback thread and then builds handlers, focus state, the noisy receiver, locks,
     * the environment and the PlaybackPlayer. That player reports to this controller and to a
     * reporting listener.
     */
    @SuppressLint({"WifiManagerPotentialLeak"})
    MediaPlayerController(@NonNull Context context, @NonNull Handler eventHandler)
    {
        // The thread must be started before getLooper can return the looper that playbackHandler
        // needs.
        this.playbackThread = new HandlerThread("MediaPlayerController:Handler", 2);
        this.playbackThread.start();
        this.playbackHandler = new Handler(this.playbackThread.getLooper(), this);
        this.mainHandler = new Handler(eventHandler.getLooper(), this);
        this.listeners = new CopyOnWriteArraySet<>();
        this.stoppedCondition = new ConditionVariable();
        Context appContext = context.getApplicationContext();
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        this.audioFocusState = 0;
        this.resumeOnFocusGain = false;
        // The receiver delivers on the playback thread, and its pause call just queues MSG_PAUSE.
        this.noisyReceiver = new BecomingNoisyReceiver(appContext, this.playbackHandler, this);
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AppleMusicPlayback");
        // Not reference-counted, so a single release frees the lock however many times it was
        // acquired. The Wi-Fi lock below is set up the same way.
        this.wakeLock.setReferenceCounted(false);
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        // Mode 3 is WifiManager.WIFI_MODE_FULL_HIGH_PERF.
        this.wifiLock = wifiManager.createWifiLock(3, "AppleMusicPlayback");
        this.wifiLock.setReferenceCounted(false);
        this.environment = EnvironmentFactory.create(appContext);
        this.playerInstance = PlaybackPlayerFactory.create(this.environment, playbackHandler);
        this.playerInstance.addListener(this);
        this.playerInstance.addListener(new com.apple.android.music.playback.reporting.PlaybackReportingListener(this.environment));
    }

    /**
     * Maps the player's state codes 0, 1 and 2 to names. Any other code gives an empty string.
     */
    private static String playbackStateName(int playbackState)
    {
        switch (playbackState)
        {
            case 0:
                return "STOPPED";

            case 1:
                return "PLAYING";

            case 2:
                return "PAUSED";
        }
        return "";
    }

    /**
     * A null provider is dropped without sending anything.
     */
    public void prepareInternal(@NonNull PlaybackQueueItem provider, int startIndex, boolean playWhenReady)
    {
        if (provider == null)
            return;
        String.format("prepare: provider = %s, playWhenReady = %b", provider, playWhenReady);
        // Packs playWhenReady as 1 or 0 into arg1 and the start index into arg2. handleMessage
        // unpacks them in that order.
        this.playbackHandler.obtainMessage(MSG_PREPARE, playWhenReady ? 1 : 0, startIndex, provider).sendToTarget();
    }

    @Override
    public void prepare(@NonNull PlaybackQueueItem provider, boolean playWhenReady)
    {
        // Start mode 1: the queue plays the provider's songs at once, from the provider's start index.
        prepareInternal(provider, 1, playWhenReady);
    }

    /**
     * Reloads the queue, queues the stopped event for listeners, and only then wakes any thread
     * waiting on stoppedCondition.
     */
    private void handleStop() {
        playerInstance.reloadQueue();

        mainHandler.obtainMessage(MSG_STOPPED).sendToTarget();
        stoppedCondition.open();
    }

    @Override
    public void play()
    {
        // Like the other commands, this returns at once. The work happens later on the playback
        // thread.
        this.playbackHandler.sendEmptyMessage(MSG_PLAY);
    }

    @Override
    public void pause()
    {
        this.playbackHandler.sendEmptyMessage(MSG_PAUSE);
    }

    @Override
    public void setRepeatMode(int repeatMode)
    {
        // This arrives at handleSetRepeatMode, which forwards the value to setPlaybackMode.
        this.playbackHandler.obtainMessage(MSG_SET_REPEAT_MODE, repeatMode, 0).sendToTarget();
    }

    @Override
    public void stop()
    {
        // This is handled as MSG_STOP_PLAYBACK, which gives up focus and locks before stopping the
        // player.
        this.playbackHandler.sendEmptyMessage(MSG_STOP_PLAYBACK);
    }

    private void seekToIndex(int index)
    {
        playerInstance.setQueueIndex(index);
    }

    @Override
    public void seekTo(long positionMs)
    {
        String.format("seekToPosition: %d", positionMs);

        // MessageLongs stores the position inside the message. handleMessage reads it back with
        // readLong before seeking.
        MessageLongs.writeLong(this.playbackHandler.obtainMessage(MSG_SEEK_TO_POSITION), positionMs).sendToTarget();
    }

    private void handleSeekToPosition(long position)
    {
        playerInstance.seekTo(position);
    }

    @Override
    public long getPosition()
    {
        // This reads the player on the caller's thread, not through the playback handler.
        long position = playerInstance.getCurrentPosition();
        if (position == -1L)
            return -1L;

        return position;
    }

    @Override
    public long getDuration()
    {
        long duration = playerInstance.getBufferedPosition();
        if (duration == -1L)
            return -1L;

        return duration;
    }

    @Override
    public boolean isPlaying()
    {
        return playerInstance.isBuffering();
    }

    @Override
    public String getCurrentItemId()
    {
        PlaybackQueue item = playerInstance.getCurrentItem();
        // Returns null when the player has no current item.
        return item == null ? null : item.getItem().getId();
    }

    @Override
    public int getPlaybackState()
    {
        return playerInstance.getPlaybackState();
    }

    @Override
    public float getPlaybackSpeed()
    {
        return playerInstance.getPlaybackSpeed();
    }

    @Override
    public void addListener(@NonNull Player.Listener listener)
    {
        // Null listeners are ignored. The copy-on-write set also drops duplicates and lets the
        // event loops iterate while listeners are added.
        if (listener == null)
            return;
        this.listeners.add(listener);
    }

    private void handleSelectTextTrack( TrackInfo track)
    {
        playerInstance.selectTextTrack(track);
    }

    private void handleMoveItem(long idFrom, long idTo, int direction)
    {
        playerInstance.moveItem(idFrom, idTo, direction);
    }

    @Override
    public boolean handleMessage( Message msg)
    {
        // The cases before MSG_PLAYBACK_STATE_CHANGED run on the playback thread. The rest arrive
        // through mainHandler and run on the caller's looper.
        switch (msg.what)
        {
            case MSG_PLAY:  handlePlay();          return true;
            case MSG_PAUSE: handlePause();         return true;
            case MSG_GOTO_INDEX:                   seekToIndex(msg.arg1); return true;
            // arg2 holds the start index and arg1 == 1 means play when ready, mirroring
            // prepareInternal.
            case MSG_PREPARE:                      handlePrepare((PlaybackQueueItem) msg.obj, msg.arg2, msg.arg1 == 1); return true;
            case MSG_REGISTER_PLAYBACK_EVENT_LISTENER:
            {
                Pair<PlaybackEventListener, Handler> value = (Pair<PlaybackEventListener, Handler>) msg.obj;
                // A null pair is ignored rather than registering a listener.
                if (value != null)
                    handleRegisterListener(value.first, value.second);
                return true;
            }
            case MSG_RELEASE:                      handleRelease(); return true;
            case MSG_SEEK_TO_POSITION:             handleSeekToPosition(MessageLongs.readLong(msg)); return true;
            case MSG_SKIP_TO_ITEM:                 handleSkipToItem(MessageLongs.readLong(msg)); return true;
            case MSG_STOP_PLAYBACK:                handleStopPlayback(); return true;
            case MSG_STOP:                         handleStop(); return true;
            case MSG_MOVE_ITEM:
            {
                Pair<Long, Integer> value = (Pair<Long, Integer>) msg.obj;
                // The first long comes from the message's long slot. The pair supplies the second
                // long and the direction.
                handleMoveItem(MessageLongs.readLong(msg), value.first, value.second);
                return true;
            }
            case MSG_SELECT_TEXT_TRACK:            handleSelectTextTrack((TrackInfo) msg.obj); return true;
            case MSG_INSERT_ITEM:                  handleInsertItem((PlaybackQueueItem) msg.obj, msg.arg1); return true;
            // Passes the settings object from obj straight to the player as its error listener.
            case MSG_SET_AUDIO_ERROR_LISTENER:                  this.playerInstance.setErrorListener((WeldetroSettings) (msg.obj)); return true;
            case MSG_SET_SHUFFLE_MODE:             handleSetShuffleMode(msg.arg1); return true;
            case MSG_SET_REPEAT_MODE:              handleSetRepeatMode(msg.arg1); return true;
            case MSG_SET_REPEAT:                   handleSetRepeat(msg.arg1); return true;
            case MSG_REMOVE_ITEM:                  handleRemoveItem(MessageLongs.readLong(msg)); return true;
            case MSG_SET_SURFACE:                  handleSetSurface((Surface) (msg.obj)); return true;
            case MSG_AUDIO_FOCUS_CHANGED:          handleAudioFocusChange(msg.arg1); return true;
            // State 1 means playing, so a player that is playing is left alone and any other state
            // is fully stopped.
            case MSG_ERROR_NO_FOCUS:               if (this.playerInstance.getPlaybackState() != 1) handleStopPlayback(); return true;

            case MSG_PLAYBACK_STATE_CHANGED:
                for (Listener l : listeners) {
                    l.onPlaybackStateChanged(this, msg.arg1, msg.arg2);
                }
                return true;
            case MSG_ENDED:
                for (Listener l : listeners) {
                    l.onEnded(this);
                }
                return true;
            case MSG_BUFFERING_STATE_CHANGED:
                for (Listener l : listeners) {
                    l.onBufferingChanged(this, msg.arg1 == 1);
                }
                return true;
            case MSG_ITEM_TRANSITION:
                Pair<PlaybackQueue, PlaybackQueue> trans = (Pair<PlaybackQueue, PlaybackQueue>) msg.obj;
                for (Listener l : listeners) {
                    l.onItemTransition(this, trans.first, trans.second);
                }
                return true;
            case MSG_QUEUE_CHANGED:
                List<PlaybackQueue> queue = (List<PlaybackQueue>) msg.obj;
                for (Listener l : listeners) {
                    l.onQueueChanged(this, queue);
                }
                return true;
            case MSG_ERROR:
                ExtendedException exception = (ExtendedException) msg.obj;
                for (Listener l : listeners) {
                    l.onError(this, exception);
                }
                return true;
            case MSG_MEDIA_ITEM_TRANSITION:
                for (Listener l : listeners) {
                    l.onMediaItemChanged(this, (PlaybackQueue) msg.obj);
                }
                return true;
            // obj is playWhenReady, boxed to Integer by onStateChanged. Listeners receive it as
            // value, with the old state as first and the new state as second. For example, a
            // change from 2 to 1 with playWhenReady 1 calls onPlaybackPropertiesChanged(this, 1,
            // 2, 1).
            case MSG_STATE_CHANGED:
                for (Listener l : listeners) {
                    l.onPlaybackPropertiesChanged(this, (Integer) msg.obj, msg.arg1, msg.arg2);
                }
                return true;
            case MSG_REPEAT_MODE_CHANGED:
                for (Listener l : listeners) {
                    l.onRepeatModeChanged(this, msg.arg1);
                }
                return true;
            case MSG_SHUFFLE_MODE_CHANGED:
                for (Listener l : listeners) {
                    l.onShuffleModeChanged(this, msg.arg1);
                }
                return true;
            // This carries onItemStopped's item and position, which listeners receive as
            // onSeekDiscontinuity.
            case MSG_PLAYBACK_PROGRESS:
                for (Listener l : listeners) {
                    l.onSeekDiscontinuity(this, (PlaybackQueue) msg.obj, MessageLongs.readLong(msg));
                }
                return true;

            case MSG_STOPPED:
                for (Listener l : listeners) {
                    l.onStopped(this);
                }
                return true;
            // Width and height are in arg1 and arg2, and the pixel ratio is boxed as a Float in
            // obj.
            case MSG_VIDEO_SIZE_CHANGED:
                for (Listener l : listeners) {
                    ((Float) msg.obj).floatValue();
                }
                return true;
            case MSG_TEXT_TRACKS_CHANGED:
                // listeners have no callback for this event
                for (Listener l : listeners) {
                }
                return true;
            // Returning false lets Handler fall back to its own handleMessage for unknown codes.
            default:
                return false;
        }
    }

    /**
     * Audio focus is kept here, unlike handleStopPlayback, which abandons it.
     */
    private void handlePause() {
        noisyReceiver.unregister();
        releaseWakeLocks();
        playerInstance.pause();
    }

    private void handlePrepare( PlaybackQueueItem provider, int startIndex, boolean playWhenReady)
    {
        // Focus is requested only when playWhenReady is true. A denied request still loads the
        // queue, just without starting.
        if (playWhenReady && this.acquireAudioFocus())
        {
            this.noisyReceiver.register();
            this.acquireWakeLocks();
            this.playerInstance.setVolume(VOLUME_MULTI_NORMAL);
            this.playerInstance.loadQueueAt(provider, startIndex, true);

        } else
        {
            this.playerInstance.loadQueueAt(provider, startIndex, false);
        }
    }

    /**
     * Without audio focus this does nothing, so play can be dropped silently.
     */
    private void handlePlay()
    {
        if (this.acquireAudioFocus())
        {
            this.noisyReceiver.register();
            this.acquireWakeLocks();
            this.playerInstance.setVolume(VOLUME_MULTI_NORMAL);
            this.playerInstance.play();
        }

    }

    private void handleRegisterListener( PlaybackEventListener listener,  Handler eventHandler)
    {
        playerInstance.setEventHandler(listener, eventHandler);
    }

    /**
     * After the looper quits, messages sent to playbackHandler are no longer handled, so the
     * controller cannot be used again.
     */
    private void handleRelease()
    {
        this.releaseAll();
        this.playerInstance.release();
        this.playbackThread.quit();
    }

    private void handleSetRepeatMode(int mode)
    {
        playerInstance.setPlaybackMode(mode);
    }

    private void handleSetRepeat( int repeat)
    {
        playerInstance.setRepeatMode(repeat);
    }

    private void handleInsertItem(@NonNull PlaybackQueueItem mediaItems, int index)
    {
        // Inserts by loading the given items into the queue at the given index.
        this.playerInstance.loadQueue(mediaItems, index);
    }

    private void handleSetSurface(Surface surface)
    {
        this.playerInstance.setVideoSurface(surface);
    }

    private void handleRemoveItem(long itemId)
    {
        this.playerInstance.removeItem(itemId);
    }

    private void handleSetShuffleMode(int mode)
    {
        this.playerInstance.setShuffleMode(mode);
    }


    private void handleSkipToItem(long itemId)
    {
        this.playerInstance.skipToItem(itemId);
    }

    private void handleStopPlayback()
    {
        this.releaseAll();
        this.playerInstance.stop();
    }

    /**
     * Runs on the playback thread, because onAudioFocusChange only posts MSG_AUDIO_FOCUS_CHANGED.
     * Focus codes not listed here are ignored.
     */
    private void handleAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                this.audioFocusState = AUDIO_FOCUS_GAINED;
                this.playerInstance.setVolume(VOLUME_MULTI_NORMAL);
                // Resumes only if a transient loss paused an item that was playing. The flag is
                // cleared first, so each loss resumes at most once.
                if (this.resumeOnFocusGain)
                {
                    this.resumeOnFocusGain = false;
                    this.handlePlay();
                }

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                this.audioFocusState = AUDIO_FOCUS_LOST_CAN_DUCK;
                this.playerInstance.setVolume(VOLUME_MULTI_DUCK);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                this.audioFocusState = AUDIO_FOCUS_LOST;
                // Remembers whether the player was in state 1, playing, before handlePause changes
                // it.
                this.resumeOnFocusGain = this.playerInstance.getPlaybackState() == 1;
                this.handlePause();
                break;

            // A permanent loss leaves resumeOnFocusGain as it was and sets no new resume. The next
            // play must request focus again.
            case AudioManager.AUDIOFOCUS_LOSS:
                this.audioFocusState = AUDIO_FOCUS_NONE;
                this.handlePause();
        }

    }

    /**
     * Requests focus only when it is not already held, then returns whether it is held now. A
     * transient loss stores AUDIO_FOCUS_LOST, so a later play requests again.
     */
    private boolean acquireAudioFocus()
    {
        if (this.audioFocusState != AUDIO_FOCUS_GAINED)
        {
            int result;
            if (Build.VERSION.SDK_INT >= 26)
            {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build();
                // On API 26 and above, focus changes for this request are delivered on the
                // playback thread.
                AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener(this, this.playbackHandler)
                        .build();
                result = this.audioManager.requestAudioFocus(focusRequest);
            } else
            {
                result = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            // Any result other than GRANTED, a delayed grant included, counts as no focus.
            this.audioFocusState = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? AUDIO_FOCUS_GAINED : AUDIO_FOCUS_NONE;
        }

        return this.audioFocusState == AUDIO_FOCUS_GAINED;
    }

    private void abandonAudioFocus()
    {
        // The state is cleared only if the platform reports the abandon as granted. Otherwise it
        // keeps its earlier value.
        if (this.audioFocusState != AUDIO_FOCUS_NONE && this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            this.audioFocusState = AUDIO_FOCUS_NONE;
        }

    }

    /**
     * Both locks are taken without a timeout and stay held until releaseWakeLocks runs.
     */
    @android.annotation.SuppressLint({"WakelockTimeout"})
    private void acquireWakeLocks()
    {
        if (!this.wifiLock.isHeld())
        {
            this.wifiLock.acquire();
        }

        if (!this.wakeLock.isHeld())
        {
            this.wakeLock.acquire();
        }

    }

    private void releaseWakeLocks()
    {
        if (this.wifiLock.isHeld())
        {
            this.wifiLock.release();
        }

        if (this.wakeLock.isHeld())
        {
            this.wakeLock.release();
        }

    }

    /**
     * Gives up focus, stops listening for noisy audio and drops both locks. Stop, release and a
     * stopped player state all call it.
     */
    private void releaseAll()
    {
        this.abandonAudioFocus();
        this.noisyReceiver.unregister();
        this.releaseWakeLocks();
    }

    /**
     * The loaded item reaches listeners as onMediaItemChanged.
     */
    @Override
    public void onItemLoaded(@NonNull PlaybackPlayer player, @NonNull PlaybackQueue item)
    {
        Message message = this.mainHandler.obtainMessage(MSG_MEDIA_ITEM_TRANSITION, item);
        message.sendToTarget();
    }

    @Override
    public void onPlaybackStateChanged(@NonNull PlaybackPlayer player, int oldState, int newState)
    {
        String.format("onPlaybackStateChanged: %s → %s", playbackStateName(oldState), playbackStateName(newState));
        // State 0 is stopped. Resources are freed at once on the reporting thread, before
        // listeners hear of the change.
        if (newState == 0)
        {
            this.releaseAll();
        }

        Message msg = this.mainHandler.obtainMessage(MSG_PLAYBACK_STATE_CHANGED, oldState, newState);
        msg.sendToTarget();
    }

    @Override
    public void onFinished(@NonNull PlaybackPlayer player)
    {
        Message msg = this.mainHandler.obtainMessage(MSG_ENDED);
        msg.sendToTarget();
    }

    @Override
    public void onIndexChanged(@NonNull PlaybackPlayer player, int oldIndex, int newIndex)
    {
        String.format("onPlaybackIndexChanged: %d → %d", oldIndex, newIndex);
        // Both items are looked up now, so listeners see the queue as it was when the index
        // changed.
        Pair<PlaybackQueue, PlaybackQueue> items = Pair.create(player.getItemAt(oldIndex), player.getItemAt(newIndex));
        Message message = this.mainHandler.obtainMessage(MSG_ITEM_TRANSITION, items);
        message.sendToTarget();
    }

    @Override
    public void onRepeatModeChanged(@NonNull PlaybackPlayer player, int repeatMode)
    {
        Message msg = this.mainHandler.obtainMessage(MSG_REPEAT_MODE_CHANGED, repeatMode, 0);
        msg.sendToTarget();
    }

    @Override
    public void onShuffleModeChanged(@NonNull PlaybackPlayer player, int shuffleMode)
    {
        Message msg = this.mainHandler.obtainMessage(MSG_SHUFFLE_MODE_CHANGED, shuffleMode, 0);
        msg.sendToTarget();
    }

    /**
     * Metadata, seek-processed and seek-started callbacks are not forwarded to listeners.
     */
    @Override
    public void onMetadataLoaded(@NonNull PlaybackPlayer player, @NonNull List<ItemData> clipEvents)
    {
    }

    @Override
    public void onBufferingChanged(@NonNull PlaybackPlayer player, boolean isBuffering)
    {
        String.format("onBufferingStateChanged: %b", isBuffering);
        Message msg = this.mainHandler.obtainMessage(MSG_BUFFERING_STATE_CHANGED, isBuffering ? 1 : 0, 0);
        msg.sendToTarget();
    }

    @Override
    public void onQueueUpdated(@NonNull PlaybackPlayer player, @NonNull List<PlaybackQueue> items)
    {
        Message msg = this.mainHandler.obtainMessage(MSG_QUEUE_CHANGED, items);
        msg.sendToTarget();
    }

    @Override
    public void onSeekProcessed(@NonNull PlaybackPlayer player, long fromPosition, long toPosition)
    {
    }

    @Override
    public void onStateChanged(@NonNull PlaybackPlayer player, int oldstate, int newstate, int playWhenReady)
    {
        // The four-argument obtainMessage boxes playWhenReady into obj, which handleMessage
        // unboxes as an Integer.
        Message msg = this.mainHandler.obtainMessage(MSG_STATE_CHANGED, oldstate, newstate, playWhenReady);
        msg.sendToTarget();
    }

    @Override
    public void onVideoSizeChanged(@NonNull PlaybackPlayer player, int width, int height, float pixelWidthHeightRatio)
    {
        Message msg = this.mainHandler.obtainMessage(MSG_VIDEO_SIZE_CHANGED, width, height, pixelWidthHeightRatio);
        msg.sendToTarget();
    }

    @Override
    public void onTextTracksChanged(@NonNull PlaybackPlayer player, @NonNull Set<TrackInfo> textTracks)
    {
        Message msg = this.mainHandler.obtainMessage(MSG_TEXT_TRACKS_CHANGED, textTracks);
        msg.sendToTarget();
    }

    @Override
    public void onItemStopped(@NonNull PlaybackPlayer player, @NonNull PlaybackQueue item, long position)
    {
        // The item travels in obj and the position in the long slot.
        Message msg = this.mainHandler.obtainMessage(MSG_PLAYBACK_PROGRESS, item);
        MessageLongs.writeLong(msg, position);
        msg.sendToTarget();
    }

    @Override
    public void onItemError(@NonNull PlaybackPlayer player, @NonNull ExtendedException exception)
    {

        Message msg = this.mainHandler.obtainMessage(MSG_ERROR, exception);
        msg.sendToTarget();
    }

    @Override
    public void onSeekStarted(@NonNull PlaybackPlayer player, long fromPosition, long toPosition)
    {
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Only queues the change, so focus handling is serialized with the other commands on the
        // playback thread.
        this.playbackHandler.obtainMessage(MSG_AUDIO_FOCUS_CHANGED, focusChange, 0).sendToTarget();
    }
}
