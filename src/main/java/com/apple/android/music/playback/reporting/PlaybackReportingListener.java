package com.apple.android.music.playback.reporting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.media.model.ExtendedException;
import app.media.model.PlaybackQueue;
import app.media.model.TrackInfo;
import app.metadata.ItemData;
import app.weldetro.PlaybackEnvironment;
import app.weldetro.PlaybackPlayer;
import app.prefs.PlaybackPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Turns player callbacks into play-activity events and hands each committed one to the reporting
 * service. onItemStopped records how an item ended (seekPending, atTrackEnd, seekPosition), and
 * the next onIndexChanged reads and clears that record.
 */
public class PlaybackReportingListener implements PlaybackPlayer.PlayerListener
{
    @NonNull
    private final Context context;
    
    @NonNull
    private final PlaybackEnvironment environment;
    
    private boolean seekPending = false;
    private long seekPosition = 0;
    private boolean atTrackEnd = false;

    /**
     * Used as the start position of every event built by fillEventDefaults. It is set by
     * onSeekProcessed, and by startNewEvent to 0 for a repeat or to the player duration
     * otherwise.
     */
    private long reportedPosition = 0;

    /**
     * True after onIndexChanged has started an event itself, so the next onPlaybackStateChanged to
     * newState 1 does not start a second one. reportEvent and finishEvent clear it.
     */
    private boolean suppressStartEvent = false;

    private String packageName;
    private String versionName;

    private PlayActivityEvent lastEvent;
    private PlayActivityEventBuilder currentEvent;
    private PlayActivityEventBuilder pendingEvent;
    /**
     * Base for elapsedRealtime extrapolation. 0 means unset, and it is set lazily the first time a
     * position has to be derived.
     */
    private long bufferStartTime;

    /**
     * Only a ping payload that differs from this one is reported, so repeated metadata frames
     * produce no duplicates.
     */
    private byte[] lastPingData;

    public PlaybackReportingListener(PlaybackEnvironment environment)
    {
        this.context = environment.getContext();
        this.environment = environment;

        packageName = context.getPackageName();

        // If the lookup fails, versionName stays null and events carry a null clientAppVersion.
        try
        {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ignore)
        {
        }
    }

    /**
     * From API 26 the work goes through ReportingServiceApi26 because of the background service
     * limits. Older versions start ReportingService directly.
     */
    public static void sendPlayActivityEvent(Context context, PlayActivityEvent event)
    {
        Intent intent = new Intent();
        intent.putExtra("playActivityEvent", event);
        intent.setAction("com.apple.android.music.playback.reporting.PLAY_ACTIVITY");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ReportingServiceApi26.startWork(context, intent);
        }
        else {
            intent.setClass(context, ReportingService.class);
            context.startService(intent);
        }
    }

    private void fillEventDefaults(PlayActivityEventBuilder event)
    {
        event.withItemStartPosition(reportedPosition);
        event.withItemLyricsId(null);

        event.withSubscriptionEnabled(environment.isDataLimited());
        event.withPrivateEnabled(PlaybackPreferences.getInstance(context).isPrivateListeningEnabled());
        event.withOffline(isOffline());
        event.withStoreFrontId(environment.getClientVersion());

        event.clientAppPackageName = packageName;
        event.clientAppVersion = versionName;
    }

    /**
     * Builds a new immediate event (type 0) ending at position, lets the player fill item
     * details for index, then commits it.
     */
    private void reportEvent(@NonNull PlaybackPlayer player, int endReasonType, long position, int index)
    {
        suppressStartEvent = false;

        PlayActivityEventBuilder event = new PlayActivityEventBuilder();
        event.withEventType(0);
        event.withItemEndPosition(position);
        event.withEndReasonType(endReasonType);

        player.reportPlayback(event, index);
        fillEventDefaults(event);
        setDurationIfNeeded(player, event);
        commitEvent(event);
    }

    /**
     * Completes an existing builder, normally pendingEvent. A null builder sends nothing but still
     * clears suppressStartEvent.
     */
    private void finishEvent(@NonNull PlaybackPlayer player, int endReasonType, long position, PlayActivityEventBuilder event)
    {
        suppressStartEvent = false;

        if(event == null)
            return;
        event.withEventType(0);
        event.withItemEndPosition(position);
        event.withEndReasonType(endReasonType);

        fillEventDefaults(event);
        setDurationIfNeeded(player, event);
        commitEvent(event);

        pendingEvent = null;
    }

    /**
     * Only item types 4 and 7 get a duration: 0 for a dynamic window, otherwise the buffered position.
     */
    private void setDurationIfNeeded(@NonNull PlaybackPlayer player, PlayActivityEventBuilder event)
    {
        if(event.itemType == 4 || event.itemType == 7)
            event.withItemDuration(player.isDynamic() ? 0 : player.getBufferedPosition());
    }

    /**
     * The pending event, if any, becomes the base, and its last end position becomes the ping's
     * start. For a dynamic window, the end is time since buffer start: started at 10000 ms elapsed and
     * now 25000 gives 15000. Without any current or pending event nothing is sent.
     */
    private void reportPingData(@NonNull PlaybackPlayer player, byte [] data)
    {
        if(pendingEvent != null)
            currentEvent = pendingEvent;

        if(player.isDynamic() && bufferStartTime == 0)
            bufferStartTime = SystemClock.elapsedRealtime();

        long position = player.isDynamic()
            ? SystemClock.elapsedRealtime() - bufferStartTime
            : player.getCurrentPosition();

        if(currentEvent != null) {
            currentEvent.withEventType(0);
            currentEvent.withPayload(data);
            currentEvent.withItemType(7);
            currentEvent.withEndReasonType(0);
            currentEvent.withItemStartPosition(currentEvent.itemEndPosition);
            currentEvent.withItemEndPosition(position);
            setDurationIfNeeded(player, currentEvent);
            commitEvent(currentEvent);
        }
    }

    private boolean isOffline()
    {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = (connMgr != null) ? connMgr.getActiveNetworkInfo() : null;
        // Offline when there is no connectivity manager, no active network, or the active network
        // is not connected.
        return !(activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Synchronized so reading lastEvent, adjusting the builder and replacing lastEvent happen as
     * one step per event. This method changes the caller's builder, including pendingEvent.
     */
    private synchronized void commitEvent(PlayActivityEventBuilder event)
    {
        // ignore events without content (not even station ids) //
        if(event.itemSubscriptionId == 0 && event.itemPurchaseId == 0 && event.itemLyricsId == null && event.stationId == null)
            return;

        // The container key uses the first that is set: a nonzero adam id, then the playlist
        // global id, then the station id. An event whose last event had adam id 42 and that has
        // only a playlist id is marked, as is the first event that has any container.
        if(event.eventType == 1)
        {
            // get current container id
            String container = event.containerAdamId != 0
                ? String.valueOf(event.containerAdamId)
                : (event.playlistGlobalId != null
                    ? event.playlistGlobalId
                    : (event.stationId != null ? event.stationId : null));

            String lastContainer = null;

            if(lastEvent != null)
            {
                lastContainer = lastEvent.containerAdamId != 0
                    ? String.valueOf(lastEvent.containerAdamId)
                    : (lastEvent.playlistGlobalId != null
                        ? lastEvent.playlistGlobalId
                        : (lastEvent.stationId != null ? lastEvent.stationId : null));
            }

            // mark the event when the container differs from the last one
            if(event.eventType == 1 && container != null && ((lastEvent == null) || lastContainer == null || !lastContainer.equals(container)))
                event.withEventReasonHintType(1);
        }

        // reduce repeat events to their played duration
        if(event.itemType == 9)
        {
            event.withItemSubscriptionId(0);
            event.withContainerAdamId(0);
            event.withContainerType(0);
            event.withItemType(9);
            event.withStationId(null);
            event.withStationHash(null);
            event.withPlaylistVersionHash(null);
            event.withItemCloudId(0);
            event.withPlaylistCloudId(0);
            event.withContainerCloudAlbumId(null);
            event.withFeatureName(null);
            event.withContainerName(null);
            event.withEndReasonType(0);

            // abs keeps the length positive when the positions are reversed: start 30000, end
            // 12000 gives start 0, end 18000.
            long repeatDuration = Math.abs(event.itemEndPosition - event.itemStartPosition);

            event.withItemStartPosition(0);
            event.withItemEndPosition(repeatDuration);
            event.withPersistentId(0);
            event.withTimestamp(0);
        }

        // continue where the last immediate event ended
        if(event.eventType == 0 && lastEvent != null && lastEvent.eventType == 0)
            event.itemStartPosition = lastEvent.itemEndPosition;

        // The snapshot is taken after all adjustments, so the next commit compares with and chains
        // from exactly what was sent. For back-to-back immediate events this chaining replaces the
        // start set from reportedPosition.
        lastEvent = new PlayActivityEvent(event);

        sendPlayActivityEvent(this.context.getApplicationContext(), event.build());
    }

    /**
     * Starts an event of type 1 and keeps it as pendingEvent, so finishEvent or reportPingData
     * can complete it later. It is also committed at once, which reports the start.
     */
    private void startNewEvent(@NonNull PlaybackPlayer player, boolean isRepeat)
    {
        PlayActivityEventBuilder event = new PlayActivityEventBuilder();
        event.withEventType(1);
        player.reportPlayback(event, player.getCurrentIndex());

        reportedPosition = isRepeat ? 0 : player.getCurrentPosition();
        fillEventDefaults(event);

        pendingEvent = event;

        commitEvent(event);
    }

    @Override
    public void onStateChanged(@NonNull PlaybackPlayer player, int index, int oldState, int newState)
    {
    }

    @Override
    public void onItemLoaded(@NonNull PlaybackPlayer player, @NonNull PlaybackQueue item)
    {
    }

    @Override
    public void onSeekProcessed(@NonNull PlaybackPlayer player, long fromPosition, long toPosition)
    {
        // Stored before reporting so fillEventDefaults uses it as this event's start.
        reportedPosition = fromPosition;

        reportEvent(player, 13, toPosition, player.getCurrentIndex());
    }

    @Override
    public void onPlaybackStateChanged(@NonNull PlaybackPlayer player, int oldState, int newState)
    {
        long position = player.getCurrentPosition();

        // Into state 1, bufferStartTime is always reset, even when no new event is started.
        if (newState== 1)
        {
            if(!suppressStartEvent)
                startNewEvent(player, false);
            bufferStartTime = SystemClock.elapsedRealtime();
        }
        else if (newState == 2)
        {
            // -1 means the position is unknown. Time since buffer start is used instead, and an
            // unset start makes it 0.
            if(position == -1)
            {
                if(bufferStartTime == 0)
                    bufferStartTime = SystemClock.elapsedRealtime();

                position = SystemClock.elapsedRealtime() - bufferStartTime;
            }
            if (oldState == 1)
                reportEvent(player, 3, position, player.getCurrentIndex());
        }
    }

    @Override
    public void onIndexChanged(@NonNull PlaybackPlayer player, int oldIndex, int newIndex)
    {
        // A new index one above the old gives reason 2, one below gives 14, and -1 or anything
        // else finishes the pending event with 5. The flags are reset so the next transition
        // starts clean.
        if(seekPending)
        {
            if(newIndex == -1)
                finishEvent(player, 5, seekPosition, pendingEvent);
            else if(newIndex == oldIndex + 1)
                reportEvent  (player, 2, seekPosition, oldIndex);
            else if(newIndex == oldIndex - 1)
                reportEvent  (player, 14, seekPosition, oldIndex);
            else
                finishEvent(player, 5, seekPosition, pendingEvent);

            seekPending = false;
            seekPosition = 0;
        }
        else if(atTrackEnd)
        {
            reportEvent(player, 7, seekPosition, oldIndex);
            atTrackEnd = false;
        }
        else
        {
            finishEvent(player, 5, seekPosition, pendingEvent);
        }
        // The old item's event has ended, whichever way it was reported.
        pendingEvent = null;

        // suppressStartEvent is set after startNewEvent, which does not clear it, so the following
        // onPlaybackStateChanged does not start a duplicate.
        if(player.getPlaybackState() == 1)
        {
            startNewEvent(player, true);
            suppressStartEvent = true;
        }
    }

    @Override
    public void onSeekStarted(@NonNull PlaybackPlayer player, long fromPosition, long toPosition)
    {
        reportEvent(player, 12, fromPosition, player.getCurrentIndex());
    }

    @Override
    public void onFinished(@NonNull PlaybackPlayer player)
    {

    }

    @Override
    public void onItemError(@NonNull PlaybackPlayer player, @NonNull ExtendedException error)
    {
        reportEvent(player, 10, 0, player.getCurrentIndex());
    }

    @Override
    public void onTextTracksChanged(@NonNull PlaybackPlayer player, @NonNull Set <TrackInfo> textTracks)
    {

    }

    @Override
    public void onRepeatModeChanged(@NonNull PlaybackPlayer player, int repeatMode)
    {
    }

    @Override
    public void onQueueUpdated(@NonNull PlaybackPlayer player, @NonNull List <PlaybackQueue> queue)
    {
    }

    @Override
    public void onItemStopped(@NonNull PlaybackPlayer player, @NonNull PlaybackQueue item, long position)
    {
        long duration = item.getItem().getDuration();
        // Duration 180000 and position 179200 differ by 800, which counts as the end. A duration
        // of 0 or less always sets seekPending, and onIndexChanged checks seekPending before
        // atTrackEnd.
        if(duration > 0 && Math.abs(position - duration) < 999) // close enough to the end counts as played to end
            atTrackEnd = true;
        else
            seekPending = true;

        if(position == -1) // unknown position: extrapolate from buffer start time
        {
            if(bufferStartTime == 0)
                bufferStartTime = SystemClock.elapsedRealtime();

            position = SystemClock.elapsedRealtime() - bufferStartTime;
        }

        seekPosition = position;
    }

    @Override
    public void onVideoSizeChanged(@NonNull PlaybackPlayer player, int width, int height, float pixelWidthHeightRatio)
    {
    }

    @Override
    public void onMetadataLoaded(@NonNull PlaybackPlayer player, @NonNull List <ItemData> data)
    {
        for(ItemData itemData : data)
        {
            // Only PRIV frames with this key count as pings.
            if("PRIV".equals(itemData.getType()) && "com.apple.radio.ping.jingle".equals(itemData.getKey()))
            {
                final byte [] rawData = itemData.getData();

                if(!Arrays.equals(lastPingData, rawData))
                {
                    player.getCurrentPosition();
                    reportPingData(player, rawData);
                    // Stored after reporting, so the same payload arriving again is skipped.
                    // Arrays.equals treats two nulls as equal.
                    lastPingData = rawData;
                }
            }
        }
    }

    @Override
    public void onBufferingChanged(@NonNull PlaybackPlayer player, boolean buffering)
    {
    }

    @Override
    public void onShuffleModeChanged(@NonNull PlaybackPlayer player, int shuffleMode)
    {
    }
}
