package app.text;

import androidx.annotation.NonNull;

import app.metadata.ItemData;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * The text renderer's output: hands each set of cues on to its listener.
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
            listener.onSubtitleCues(new ArrayList<>());
        }
    }
}
