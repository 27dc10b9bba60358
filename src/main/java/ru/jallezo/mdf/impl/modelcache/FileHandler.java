/*
 * Wraps a single FileChannel for a path and creates the file and its parent directories first if
 * the file is missing. The channel is wrapped in CleaningFileChannel, which keeps the most recent
 * memory mapping and releases it when the next map call is made or when the channel closes.
 * Subclasses read or write through getFileChannel. SharedByteArrayOutputStream and IByteBuffer
 * expose a byte array together with its valid length, so the bytes can be handed on without
 * copying.
 */
package ru.jallezo.mdf.impl.modelcache;

import vellavex.utilities.concurrent.CleanerCompat;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FileHandler implements Closeable {

    protected final Path _path;
    private final FileChannel _fc;

    public FileHandler(Path path, StandardOpenOption... openOptions) throws IOException {
        _path = path;

        // Because the file is created here, FileChannel.open can succeed with open options that do
        // not include CREATE, such as just READ or WRITE.
        if (!_path.toFile().exists()) {
            _path.getParent().toFile().mkdirs();

            Files.createFile(_path);
        }
        _fc = new CleaningFileChannel(FileChannel.open(_path, openOptions));
    }

    public FileChannel getFileChannel() {
        return _fc;
    }

    /**
     * The IOException is wrapped as UncheckedIOException, so callers of this close need no checked
     * handling.
     */
    @Override
    public void close() {
        try {
            _fc.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected long getFileSize() throws IOException {
        // The size is read from the file system by path, not through the open channel.
        return Files.size(_path);
    }

    /**
     * FileChannel which allows unmapping.
     */
    private static class CleaningFileChannel extends FileChannel {

        /**
         * Every call except map and close is forwarded unchanged to this wrapped channel.
         */
        private final FileChannel _delegate;
        /**
         * Only the latest mapping is kept, so at most one buffer is tracked at a time.
         */
        private MappedByteBuffer _mappedBuffer;

        public CleaningFileChannel(FileChannel delegate) {
            this._delegate = delegate;
        }

        @Override
        public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
            // Mapping again releases the previous buffer first, so a MappedByteBuffer returned
            // earlier must not be used after the next map call.
            if (this._mappedBuffer != null) {
                cleanBuffer(this._mappedBuffer);
            }
            this._mappedBuffer = this._delegate.map(mode, position, size);
            return this._mappedBuffer;
        }

        @Override
        protected void implCloseChannel() throws IOException {
            this._delegate.close();
            if (this._mappedBuffer != null) {
                cleanBuffer(this._mappedBuffer);
                this._mappedBuffer = null;
            }
        }

        private void cleanBuffer(ByteBuffer buffer) {
            // Releasing the mapped buffer is left to CleanerCompat.
            CleanerCompat.clean(buffer);
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            return this._delegate.read(dst);
        }

        @Override
        public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
            return this._delegate.read(dsts, offset, length);
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            return this._delegate.write(src);
        }

        @Override
        public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
            return this._delegate.write(srcs, offset, length);
        }

        @Override
        public long position() throws IOException {
            return this._delegate.position();
        }

        @Override
        public FileChannel position(long newPosition) throws IOException {
            // The delegate is returned, not this wrapper, so a map call chained on the result
            // bypasses the buffer tracking.
            return this._delegate.position(newPosition);
        }

        @Override
        public long size() throws IOException {
            return this._delegate.size();
        }

        @Override
        public FileChannel truncate(long size) throws IOException {
            return this._delegate.truncate(size);
        }

        @Override
        public void force(boolean metaData) throws IOException {
            this._delegate.force(metaData);
        }

        @Override
        public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
            return this._delegate.transferTo(position, count, target);
        }

        @Override
        public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
            return this._delegate.transferFrom(src, position, count);
        }

        @Override
        public int read(ByteBuffer dst, long position) throws IOException {
            return this._delegate.read(dst, position);
        }

        @Override
        public int write(ByteBuffer src, long position) throws IOException {
            return this._delegate.write(src, position);
        }

        @Override
        public FileLock lock(long position, long size, boolean shared) throws IOException {
            return this._delegate.lock(position, size, shared);
        }

        @Override
        public FileLock tryLock(long position, long size, boolean shared) throws IOException {
            return this._delegate.tryLock(position, size, shared);
        }
    }

    /**
     * getBytes returns the internal buffer itself, not a copy, and its length can exceed size().
     * For example, after 5 bytes are written into the default 32-byte buffer, the array has 32
     * entries and only the first 5 are valid.
     */
    public static class SharedByteArrayOutputStream extends ByteArrayOutputStream implements IByteBuffer {
        @Override
        public byte[] getBytes() {
            return this.buf;
        }
    }

    /**
     * size() gives the count of valid leading bytes in the array from getBytes().
     * ByteArrayOutputStream already supplies size().
     */
    public interface IByteBuffer {
        int size();

        byte[] getBytes();
    }
}
