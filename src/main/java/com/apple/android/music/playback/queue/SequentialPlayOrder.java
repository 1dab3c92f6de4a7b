/*
 * Hands out consecutive positions from a start index and stops after a fixed count; for example,
 * start 3 with count 2 yields 3, then 4, then -1 on every later call, which signals the order is
 * used up.
 */
package com.apple.android.music.playback.queue;

final class SequentialPlayOrder implements PositionProvider {
    private int index;
    private int remainingItemCount;

    SequentialPlayOrder(int itemCount) {
        this(0, itemCount);
    }

    @Override
    public int getPosition() {
        if (this.remainingItemCount <= 0) {
            return -1;
        }
        this.remainingItemCount--;
        int i = this.index;
        this.index = i + 1;
        return i;
    }

    SequentialPlayOrder(int startIndex, int itemCount) {
        this.index = startIndex;
        this.remainingItemCount = itemCount;
    }
}
