/*
 * Makes random nonzero longs from SecureRandom, refilling one shared 8-byte buffer for each draw.
 */
package app.media.util;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public final class RandomIdGenerator {

  private final SecureRandom random;
  private final ByteBuffer buffer;

  public RandomIdGenerator() {
    random = new SecureRandom();
    buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
  }

  /**
   * Synchronized because the shared buffer is filled and then read. A zero draw is retried, so the
   * result is never 0.
   */
  public synchronized long nextLong() {
    long nextId = 0;
    while (nextId == 0) {
      random.nextBytes(buffer.array());
      nextId = buffer.getLong(0);
    }
    return nextId;
  }
}
