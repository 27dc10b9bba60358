/*
 * Read-only FileHandler that copies a byte range of the file either into a byte array or into a
 * caller's ByteBuffer, at an explicit position.
 */
package ru.jallezo.mdf.impl.modelcache;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FileReader extends FileHandler {

    public FileReader(Path path) throws IOException {
        super(path, StandardOpenOption.READ);
    }

    /**
     * The returned array is the stream's internal buffer, so it can be longer than the bytes
     * copied, with zeros after them. Reading 10 bytes gives a 32-entry array. transferTo can also
     * copy fewer than length bytes, and that is not reported.
     */
    public byte[] readFromChannel(long startPosition, long length) throws IOException {
        try (
                SharedByteArrayOutputStream out = new SharedByteArrayOutputStream();
                WritableByteChannel outChannel = Channels.newChannel(out);
        ) {
            getFileChannel().transferTo(startPosition, length, outChannel);
            return out.getBytes();
        }
    }

    public void readFromChannel(long startPosition, ByteBuffer buffer) throws IOException {
        // A positional read leaves the channel's position unchanged and may fill less than the
        // buffer's remaining space.
        getFileChannel().read(buffer, startPosition);
    }
}
