/*
 * Runs on its own thread, taking buffers from a write queue, copying the artifact payloads out of
 * each and writing them to a channel, then offering the buffer to a second queue. Each buffer
 * starts with an int artifact count, followed by records made of a 23-byte header whose last four
 * bytes hold the payload length, then the payload itself. The loop ends once the write queue is
 * empty and finishedReading, set by another thread, is true.
 */
package ru.jallezo.mdf.impl.modelcache.unused;

import vellavex.log.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

final class DiskWriter implements Runnable {
    private Queue<ByteBuffer> _writeQueue;
    private AtomicBoolean _finishedReading;
    private WritableByteChannel _channel;
    private Queue<ByteBuffer> _byteBuffers;

    public DiskWriter(WritableByteChannel channel, Queue<ByteBuffer> writeQueue, Queue<ByteBuffer> byteBuffers, AtomicBoolean finishedReading) {
        _channel = channel;
        _writeQueue = writeQueue;
        _byteBuffers = byteBuffers;
        _finishedReading = finishedReading;
    }

    @Override
    public void run() {
        try {
            // One collection buffer of 1024*10240 bytes gathers the payloads of a single input
            // buffer before they are written.
            ByteBuffer collectionBuffer = ByteBuffer.allocate(1024*10240);
            while (true) {
                // With an empty queue the loop ends only if reading is finished; otherwise it
                // re-checks at once without waiting.
                if (_writeQueue.isEmpty()) {
                    if (_finishedReading.get()) {
                        break;
                    }
                    else {
                        continue;
                    }
                }
                ByteBuffer writeBuffer = _writeQueue.poll();
                if (writeBuffer != null) {
                    // getInt reads at the buffer's current position, so each queued buffer must be
                    // positioned at its count.
                    int artifacts = writeBuffer.getInt();

                    int artifactsOffset = 4;

                    for (int i = 0; i < artifacts; ++i) {
                        // Moves to the length field: for the first record, offset 4 puts it at
                        // bytes 23 to 26, and the payload starts at byte 27.
                        writeBuffer.position(artifactsOffset + 23 - 4);
                        int size = writeBuffer.getInt();

                        // The duplicate shares content but has its own position and limit, so
                        // limiting it to size bytes copies just this payload and leaves
                        // writeBuffer's limit untouched.
                        ByteBuffer dup = writeBuffer.duplicate();
                        dup.limit(dup.position() + size);
                        collectionBuffer.put(dup);

                        // With offset 4 and size 100, the next record starts at 4 + 100 + 23 =
                        // 127.
                        artifactsOffset += size + 23;
                    }
                    // Handed back before the channel write, because every payload has already been
                    // copied out of it.
                    _byteBuffers.offer(writeBuffer);

                    try {
                        collectionBuffer.flip();
                        // A single write call may not drain the buffer, e.g. on a nearly full disk,
                        // so it is repeated until nothing remains.
                        while (collectionBuffer.hasRemaining()) {
                            _channel.write(collectionBuffer);
                        }
                        collectionBuffer.clear();
                    } catch (IOException e) {
                        // Wrapped because run cannot throw checked exceptions; the outer catch
                        // logs and rethrows it, ending the thread.
                        throw new UncheckedIOException(e);
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.logException("", e);
            throw e;
        }

    }
}
