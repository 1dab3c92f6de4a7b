/*
 * Static helper that returns the current position of a java.nio Buffer.
 */
package util;

import java.nio.Buffer;

public final class BufferUtils {
    public static int getPosition(Buffer buffer) {
        return buffer.position();
    }
}
