/*
 * Yields each position in 0..size-1 once, in random order, and records used positions in a BitSet.
 * Once every position is used it returns -1. A start index other than -1 is returned first and
 * then counts as used.
 */
package com.apple.android.music.playback.queue;

import java.util.BitSet;
import java.util.Random;

final class ShufflePlayOrder implements PositionProvider {
    private final BitSet played;
    private final Random random;
    private final int initialIndex;
    private final int size;

    ShufflePlayOrder(int startIndex, int itemCount) {
        this.initialIndex = startIndex;
        this.size = itemCount;
        this.random = new Random();
        this.played = new BitSet(itemCount);
    }

    @Override
    public int getPosition() {
        if (this.initialIndex != -1 && !this.played.get(this.initialIndex)) {
            this.played.set(this.initialIndex);
            return this.initialIndex;
        } else if (this.played.cardinality() == this.size) {
            return -1;
        } else {
            // Redraws until an unused position turns up, so draws grow as the set fills; with one
            // of 100 positions left, it takes 100 draws on average.
            int newIndex = this.random.nextInt(this.size);
            while (this.played.get(newIndex)) {
                newIndex = this.random.nextInt(this.size);
            }
            this.played.set(newIndex);
            return newIndex;
        }
    }
}
