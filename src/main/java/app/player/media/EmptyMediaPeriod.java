package app.player.media;

import app.media.model.InvalidQueueIndexException;
import i1.f_2;
import i1.j_2;
import i1.n_2;
import u1.e_2;

/**
 * Has no content. Every query returns a fixed empty value, b(callback, position) reports back at
 * once, and a() throws InvalidQueueIndexException with the code given at construction.
 */
final class EmptyMediaPeriod implements f_2 {
    private final int errorCode;

    EmptyMediaPeriod(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void a(long position) {
    }

    @Override
    public long b(long position) {
        // This is Long.MIN_VALUE + 1, the same value returned by c() and l().
        return -9223372036854775807L;
    }

    @Override
    public long c() {
        return -9223372036854775807L;
    }

    @Override
    public long d() {
        return -1L;
    }

    @Override
    public long e() {
        return -1L;
    }

    @Override
    public boolean f() {
        return false;
    }

    @Override
    public long l(e_2[] selections, boolean[] retainFlags, j_2[] streams, boolean[] resetFlags, long position) {
        return -9223372036854775807L;
    }

    @Override
    public void a() throws InvalidQueueIndexException {
        throw new InvalidQueueIndexException(this.errorCode);
    }

    @Override
    public void b(f_2.a_2 callback, long position) {
        callback.e(this);
    }

    @Override
    public boolean c(long position) {
        return false;
    }

    @Override
    public n_2 b() {
        return n_2.d;
    }

}
