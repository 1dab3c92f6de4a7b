/*
 * Declares a package-private source of a single int position.
 */
package com.apple.android.music.playback.queue;

interface PositionProvider {

  int getPosition();
}
