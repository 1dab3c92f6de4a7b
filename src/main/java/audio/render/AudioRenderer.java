package audio.render;

import com.apple.android.music.renderer.javanative.SVError;

import java.nio.ByteBuffer;

/**
 * The native OpenSL ES audio renderer: it decodes the samples it is given and plays them itself,
 * reporting back through a {@link RendererListener}.
 */
public interface AudioRenderer {
    void setListener(RendererListener listener);

    SVError configure(ByteBuffer codecData);

    /** Returns 0 when the renderer's queue is full and the sample was not taken. */
    int queueSample(long timeUs, ByteBuffer data, boolean endOfStream);

    void play();

    void pause();

    void flush();

    void release();
}
