package audio.render;

/**
 * Callbacks from the native decoder and renderer, delivered through the javanative callback
 * classes (or straight from their stand-in).
 */
public interface RendererListener {
    void onBufferToBeFilled(int index);

    void onEndOfStream();

    void onError(int errorCode, String description, int componentErrorCode);

    void onPlaybackPosition(long positionUs);
}
