/*
 * Wraps a native SVData structure through JavaCPP, exposing its byte pointer and length and
 * copying the bytes into Java arrays or strings.
 */
package com.apple.android.music.weldetro.javanative;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;

@Name("SVData")
public class SVData$SVDataNative extends Pointer {
    @Name("bytes")
    @Const
    public native Pointer getBytes();

    @Name("length")
    public native long getLength();

    /**
     * Copies the native bytes through a ByteBuffer view bounded by the length; a length of zero or
     * less gives null rather than an empty array.
     */
    public byte[] toBytes() {
        byte[] bytes;
        long nbytes = getLength();
        if (nbytes > 0) {
            bytes = new byte[(int) nbytes];
            getBytes().position(0).limit((int)nbytes).asByteBuffer().get(bytes);
        } else {
            bytes = null;
        }
        return bytes;
    }

    @Override
    public String toString() {
        String result;
        long nbytes = getLength();
        if (nbytes > 0) {
            byte[] bytes = new byte[(int) nbytes];
            getBytes().position(0).limit((int)nbytes).asByteBuffer().get(bytes);
            // Decodes the bytes with the platform default charset.
            result = new String(bytes);
        } else {
            result = null;
        }
        return result;
    }
}
