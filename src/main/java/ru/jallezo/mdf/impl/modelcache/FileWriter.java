package ru.jallezo.mdf.impl.modelcache;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FileWriter extends FileHandler {

    /**
     * -1 means the size has not yet been read from the channel.
     */
    private long _currentSize = -1;

    private FileWriter(Path path, StandardOpenOption... openOptions) throws IOException {
        super(path, openOptions);
    }

    public static FileWriter writeOnly(Path path) throws IOException {
        return new FileWriter(path, StandardOpenOption.WRITE);
    }

    public static FileWriter readWrite(Path path) throws IOException {
        return new FileWriter(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
    }

    // not thread-safe
    public void writeToChannel(byte[] content, long position, int length) throws IOException {
        FileChannel fileChannel = getFileChannel();

        // Fills any gap with zeros before writing past the known end.
        padUntil(position); // pad only once if we write on larger file position than we had before. NOT on every write call.

        ByteBuffer byteBuffer = ByteBuffer.wrap(content, 0, length);

        fileChannel.write(byteBuffer, position);

        // Tracks the end locally so later pads need no size lookup; writes inside the file leave
        // it unchanged.
        this._currentSize = Math.max(this._currentSize, position + length);
    }

    /**
     * Pad the file until the specified position. Padding will only be applied if the file is too small to fit the position.
     *
     * @param position
     * @throws IOException
     */
    public void padUntil(long position) throws IOException {
        FileChannel fileChannel = getFileChannel();

        // the file size is looked up only once and then tracked here
        if (this._currentSize < 0) {
            this._currentSize = fileChannel.size();
        }

        // If true, we have to write the padding. (means, intended writing location is past current-file-size)
        if (this._currentSize < position) {
            // Cast to int, so a single gap is assumed to be under 2 GiB; e.g. size 100, position
            // 164 writes 64 zero bytes at 100.
            int requiredPadding = (int) (position - this._currentSize);
            fileChannel.write(ByteBuffer.allocate(requiredPadding), this._currentSize);
        }
    }
}
