/*
 * Turns each list of cues from the text renderer into text frames, one UTF-8 "TEXT" ItemData per
 * cue in cue order, and hands the list to the single listener set; with no listener the cues are
 * dropped.
 */
package app.text;

import androidx.annotation.NonNull;

import app.metadata.ItemData;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The text renderer's output: hands each set of cues on to its listener, one text frame a cue.
 */
public final class CaptionCollector implements TextOutput {
    public interface Listener {
        void onSubtitleCues(@NonNull List<ItemData> cues);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCues(@NonNull List<Cue> cues) {
        if (listener != null) {
            List<ItemData> frames = new ArrayList<>(cues.size());
            for (Cue cue : cues) {
                // A cue with null text still yields a frame, with empty bytes, so frames and cues
                // stay one to one.
                String text = cue.text == null ? "" : cue.text.toString();
                frames.add(new ItemData("TEXT", null, text.getBytes(StandardCharsets.UTF_8)));
            }
            listener.onSubtitleCues(frames);
        }
    }
}
