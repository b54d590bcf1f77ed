/*
 * Wraps one ByteBuffer as a BufferSource whose rewindAndGet returns that same buffer with its
 * position set back to zero. The nested factory wraps each input this way and reports ByteBuffer
 * as its type.
 */
package app.buffer;

import data.BufferSource;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RewindingBuffer implements BufferSource<ByteBuffer> {
    private final ByteBuffer buffer;

    public RewindingBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Nothing is reset here, because rewindAndGet rewinds on every call.
     */
    @Override
    public void reset() {
    }

    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    public static class RewindingBufferFactory implements BufferSourceFactory<ByteBuffer> {

        @Override
        public BufferSource<ByteBuffer> create(ByteBuffer input) {
            return new RewindingBuffer(input);
        }

        @Override
        public Class<ByteBuffer> getType() {
            return ByteBuffer.class;
        }
    }
}
