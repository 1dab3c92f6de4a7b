/*
 * Packs a long into a Message, with its high 32 bits in arg1 and its low 32 bits in arg2.
 */
package app.media.util;

import android.os.Message;

import androidx.annotation.NonNull;

public final class MessageLongs {

  public static long readLong(@NonNull Message message) {
    // The mask stops arg2 from sign-extending; an arg2 of -1 would otherwise set every high bit.
    return (((long) message.arg1) << 32) | (((long) message.arg2) & 0x00000000FFFFFFFFL);
  }

  public static Message writeLong(@NonNull Message message, long value) {
    message.arg1 = (int) (value >> 32);
    message.arg2 = (int) (value & 0x00000000FFFFFFFFL);
    return message;
  }
}
