/*
 * Wraps a native std::shared_ptr to a decoder config built from a byte buffer through JavaCPP.
 * Each create overload reads the buffer's current position with BufferUtils.getPosition and hands
 * the buffer and that position to a matching native make_shared call. It then writes the same
 * position back, so the caller's buffer ends where it started whatever the native call does to it.
 */
package com.apple.android.music.renderer.javanative;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;

import util.BufferUtils;

@Namespace("")
@Name({"std::shared_ptr<SVAudioDecoderConfig>"})
public class SVAudioDecoderConfig$SVAudioDecoderConfigSRef extends Pointer {
    public static SVAudioDecoderConfig$SVAudioDecoderConfigSRef create(int prefix, ByteBuffer buffer) {
        int position = BufferUtils.getPosition(buffer);
        SVAudioDecoderConfig$SVAudioDecoderConfigSRef ref = createSharedPtr(prefix, buffer, position);
        ((Buffer) buffer).position(position);
        return ref;
    }

    public static SVAudioDecoderConfig$SVAudioDecoderConfigSRef create(ByteBuffer buffer, int first, int second) {
        int position = BufferUtils.getPosition(buffer);
        SVAudioDecoderConfig$SVAudioDecoderConfigSRef ref = createSharedPtr(buffer, position, first, second);
        ((Buffer) buffer).position(position);
        return ref;
    }

    // Returns the new shared_ptr by value inside this Pointer subclass; each int is cast to
    // uint32_t, so a negative Java value reaches native code as a large unsigned number.
    @ByVal
    @Name({"std::make_shared<SVAudioDecoderConfig>"})
    @Namespace("")
    private static native SVAudioDecoderConfig$SVAudioDecoderConfigSRef createSharedPtr(@ByRef @Cast({"uint32_t"}) @Const int prefix, @Cast({"const uint8_t*"}) ByteBuffer buffer, @ByRef @Cast({"uint32_t"}) @Const int position);

    @ByVal
    @Name({"std::make_shared<SVAudioDecoderConfig>"})
    @Namespace("")
    private static native SVAudioDecoderConfig$SVAudioDecoderConfigSRef createSharedPtr(@Cast({"const uint8_t*"}) ByteBuffer buffer, @ByRef @Cast({"uint32_t"}) @Const int position, @ByRef @Cast({"uint32_t"}) @Const int first, @ByRef @Cast({"uint32_t"}) @Const int second);
}
