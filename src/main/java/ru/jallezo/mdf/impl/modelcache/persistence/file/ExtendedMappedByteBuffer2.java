/*
 * Presents a file region of any long length as one byte buffer by mapping it as a run of
 * read-write MappedByteBuffer segments of up to Integer.MAX_VALUE bytes each. A long position
 * picks the segment (position / Integer.MAX_VALUE) and the offset inside it. Typed get and put
 * calls go straight to the current segment when it has room, and otherwise split the bytes between
 * the end of one segment and the start of the next. assureCapacity grows the file by remapping its
 * tail segments while keeping the current offset. close closes the channel, releases each mapping
 * and nulls the segment array.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.utilities.concurrent.CleanerCompat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Заведомо не потокобезопасный класс.
 */
public class ExtendedMappedByteBuffer2 {
    private static final int BUFFER_SIZE = Integer.MAX_VALUE;

    /**
     * Segment i starts at file offset i * Integer.MAX_VALUE, and every segment before the last one
     * is full-size.
     */
    private MappedByteBuffer[] _mappedBuffers = null;
    /**
     * Stays null after construction, so position(long) must be called before any get or put.
     */
    private MappedByteBuffer _currentBuffer = null;

    /**
     * Absolute position across all segments, changed only by position(long); reads and writes
     * advance the current segment, not this field.
     */
    private long _position;
    private long _limit;
    private long _capacity;

    private FileChannel _channel;

    public ExtendedMappedByteBuffer2(FileChannel channel, long requiredFileLength) {
        _channel = channel;
        long mappingPosition = 0;
        // Segment count, rounded up: a length of 5,000,000,000 gives ceil(2.33) = 3 slots.
        int bufferSize = (int) Math.ceil(requiredFileLength / (double) Integer.MAX_VALUE);
        _mappedBuffers = new MappedByteBuffer[bufferSize];
        while (mappingPosition < requiredFileLength) {
            // The last segment takes only the remainder; for 5,000,000,000 the sizes are
            // 2147483647, 2147483647 and 705032706.
            long mappingSize = Math.min(requiredFileLength - mappingPosition, Integer.MAX_VALUE);
            mapBuffer(mappingPosition, mappingSize);
            mappingPosition += Integer.MAX_VALUE;
        }
        _capacity = requiredFileLength;
        _limit = requiredFileLength;
    }

    /**
     * The channel is closed first, then each non-null segment is passed to CleanerCompat.clean.
     */
    public void close() throws IOException {
        _channel.close();
        for (MappedByteBuffer mappedByteBuffer : _mappedBuffers) {
            cleanMappedBuffer(mappedByteBuffer);
        }
        _mappedBuffers = null;
    }

    /**
     * Remaps from the segment holding the current last byte up to the segment holding newSize; a
     * READ_WRITE map beyond the file end makes FileChannel extend the file. A newSize not above
     * capacity does nothing.
     */
    public void assureCapacity(long newSize) {
        if (newSize <= _capacity) {
            return;
        }
        // The last existing segment may be partial, so remapping starts with it.
        int currentIndex = getBufferIndex(_capacity - 1);
        int neededIndex = getBufferIndex(newSize);
        assureBuffers(neededIndex + 1);
        while (currentIndex <= neededIndex) {
            MappedByteBuffer mappedByteBuffer = _mappedBuffers[currentIndex];
            // When the remapped segment is the current one, its offset is saved and restored on
            // the new mapping so that reads and writes go on at the same place.
            boolean isCurrent = mappedByteBuffer != null && mappedByteBuffer == _currentBuffer;
            int currentPosition = isCurrent ? _currentBuffer.position() : 0;
            cleanMappedBuffer(mappedByteBuffer);
            // Segments before the target become full-size, and the target gets newSize %
            // Integer.MAX_VALUE bytes; for 3,000,000,000 that is segment 1 with 852,516,353 bytes.
            long mappingSize = currentIndex < neededIndex ? Integer.MAX_VALUE : newSize % Integer.MAX_VALUE;
            mapBuffer((long) currentIndex * Integer.MAX_VALUE, mappingSize);
            if (isCurrent) {
                _currentBuffer = _mappedBuffers[currentIndex];
                _currentBuffer.position(currentPosition);
            }

            // Capacity and limit both move to the end of the segment just mapped, replacing any
            // lower limit set earlier.
            _capacity = (long)currentIndex * Integer.MAX_VALUE + mappingSize;
            _limit = _capacity;

            if (currentIndex == neededIndex) {
                break;
            }
            // After a full segment the capacity equals the start of the next segment, so this
            // gives the next index.
            currentIndex = getBufferIndex(_capacity);
        }
    }
    
    /**
     * Returns segment 0 itself, so its position and limit are the same object's state that this
     * class moves when segment 0 is current.
     */
    public ByteBuffer getHeaderMapping() {
        return _mappedBuffers[0];
    }

    public long limit() {
        return _limit;
    }

    /**
     * Only the long value changes; segment limits pick it up at the next position(long) call or
     * segment switch.
     */
    public void limit(long limit) {
        _limit = limit;
    }

    public long capacity() {
        return _capacity;
    }

    public long position() {
        return _position;
    }

    public void position(long position) {
        _position = position;
        adjustCurrentBuffer();
    }

    /**
     * A value that does not fit in the current segment is read by getOverlappingBytes, which takes
     * the rest of this segment and the start of the next.
     */
    public byte get() {
        if (_currentBuffer.remaining() >= 1) {
            return _currentBuffer.get();
        }

        byte[] bytes = getOverlappingBytes(1);
        return ByteBuffer.wrap(bytes).get();
    }

    /**
     * When the current segment is full, the byte goes to offset 0 of the next segment.
     */
    public void put(byte b) {
        if (_currentBuffer.remaining() < 1) {
            setNextBuffer();
        }
        _currentBuffer.put(b);
    }

    public void get(byte[] b) {
        get(b, 0, b.length);
    }

    public void put(byte[] b) {
        put(b, 0, b.length);
    }

    public void get(byte[] b, int off, int len) {
        if (_currentBuffer.remaining() >= len) {
            _currentBuffer.get(b, off, len);
        }
        else {
            byte[] bytes = getOverlappingBytes(len);
            System.arraycopy(bytes, 0, b, off, len);
        }
    }

    /**
     * A run that doesn't fit is copied into a temporary buffer and split by putOverlappingBytes.
     */
    public void put(byte[] b, int off, int len) {
        if (_currentBuffer.remaining() >= len) {
            _currentBuffer.put(b, off, len);
        }
        else {
            ByteBuffer byteBuffer = ByteBuffer.allocate(len);
            byteBuffer.put(b, off, len);
            putOverlappingBytes(byteBuffer);
        }
    }

    /**
     * Each typed accessor uses the same fast and split paths with its own size: 2 for short, 4 for
     * int and float, 8 for long and double. A split value is assembled in a wrapped ByteBuffer,
     * which is big-endian.
     */
    public short getShort() {
        if (_currentBuffer.remaining() >= 2) {
            return _currentBuffer.getShort();
        }

        byte[] bytes = getOverlappingBytes(2);
        return ByteBuffer.wrap(bytes).getShort();
    }

    public void putShort(short value) {
        if (_currentBuffer.remaining() >= 2) {
            _currentBuffer.putShort(value);
        }
        else {
            ByteBuffer byteBuffer = ByteBuffer.allocate(2);
            byteBuffer.putShort(value);
            putOverlappingBytes(byteBuffer);
        }
    }

    public int getInt() {
        if (_currentBuffer.remaining() >= 4) {
            return _currentBuffer.getInt();
        }

        byte[] bytes = getOverlappingBytes(4);
        return ByteBuffer.wrap(bytes).getInt();
    }

    public void putInt(int value) {
        if (_currentBuffer.remaining() >= 4) {
            _currentBuffer.putInt(value);
        }
        else {
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.putInt(value);
            putOverlappingBytes(byteBuffer);
        }
    }

    public long getLong() {
        if (_currentBuffer.remaining() >= 8) {
            return _currentBuffer.getLong();
        }

        byte[] bytes = getOverlappingBytes(8);
        return ByteBuffer.wrap(bytes).getLong();
    }

    public void putLong(long value) {
        if (_currentBuffer.remaining() >= 8) {
            _currentBuffer.putLong(value);
        }
        else {
            ByteBuffer byteBuffer = ByteBuffer.allocate(8);
            byteBuffer.putLong(value);
            putOverlappingBytes(byteBuffer);
        }
    }

    public float getFloat() {
        if (_currentBuffer.remaining() >= 4) {
            return _currentBuffer.getFloat();
        }

        byte[] bytes = getOverlappingBytes(4);
        return ByteBuffer.wrap(bytes).getFloat();
    }

    public void putFloat(float value) {
        if (_currentBuffer.remaining() >= 4) {
            _currentBuffer.putFloat(value);
        }
        else {
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.putFloat(value);
            putOverlappingBytes(byteBuffer);
        }
    }

    public double getDouble() {
        if (_currentBuffer.remaining() >= 8) {
            return _currentBuffer.getDouble();
        }

        byte[] bytes = getOverlappingBytes(8);
        return ByteBuffer.wrap(bytes).getDouble();
    }

    public void putDouble(double value) {
        if (_currentBuffer.remaining() >= 8) {
            _currentBuffer.putDouble(value);
        }
        else {
            ByteBuffer byteBuffer = ByteBuffer.allocate(8);
            byteBuffer.putDouble(value);
            putOverlappingBytes(byteBuffer);
        }
    }

    /**
     * For example, 8 bytes with 3 left in the segment takes 3 here and 5 from offset 0 of the next
     * segment.
     */
    private byte[] getOverlappingBytes(int bytes) {
        byte[] result = new byte[bytes];
        int remaining = _currentBuffer.remaining();
        _currentBuffer.get(result, 0, remaining);
        setNextBuffer();
        _currentBuffer.get(result, remaining, bytes - remaining);
        return result;
    }

    /**
     * Lowering the staging buffer's limit to the segment's remaining() writes just the part that
     * fits; restoring it then writes the rest at the start of the next segment.
     */
    private void putOverlappingBytes(ByteBuffer byteBuffer) {
        byteBuffer.position(0);
        byteBuffer.limit(_currentBuffer.remaining());
        _currentBuffer.put(byteBuffer);
        setNextBuffer();
        byteBuffer.limit(byteBuffer.capacity());
        _currentBuffer.put(byteBuffer);
    }

    /**
     * Existing entries keep their slots, and new slots stay null until mapped.
     */
    private void assureBuffers(int count) {
        if (_mappedBuffers.length < count) {
            MappedByteBuffer[] temp = _mappedBuffers.clone();
            _mappedBuffers = new MappedByteBuffer[count];
            System.arraycopy(temp, 0, _mappedBuffers, 0, temp.length);
        }
    }

    /**
     * The next segment is chosen from _position's index, starts at offset 0 and gets a limit of
     * _limit % Integer.MAX_VALUE.
     */
    private void setNextBuffer() {
        _currentBuffer = _mappedBuffers[getCurrentBufferIndex() + 1];
        _currentBuffer.position(0);
        _currentBuffer.limit((int) (_limit % Integer.MAX_VALUE));
    }

    /**
     * Converts _position and _limit to offsets within the selected segment. Position 2,147,483,657
     * gives segment 1 at offset 10. When the limit's offset is below the position's, the limit
     * lies in a later segment and the segment limit becomes Integer.MAX_VALUE.
     */
    private void adjustCurrentBuffer() {
        int currentBufferIndex = getCurrentBufferIndex();
        _currentBuffer = _mappedBuffers[currentBufferIndex];
        int relativePosition = (int) (_position % Integer.MAX_VALUE);
        int relativeLimit = (int) (_limit % Integer.MAX_VALUE);
        if (relativeLimit < relativePosition) {
            relativeLimit = Integer.MAX_VALUE;
        }
        // The limit is set first because Buffer.position throws for a value above the current
        // limit.
        _currentBuffer.limit(relativeLimit);
        _currentBuffer.position(relativePosition);
    }

    private int getCurrentBufferIndex() {
        return (int) (_position / Integer.MAX_VALUE);
    }

    private int getBufferIndex(long position) {
        return (int) (position / Integer.MAX_VALUE);
    }

    /**
     * The mapping is stored in the slot for its start offset; IOException is rethrown unchecked so
     * callers need not declare it.
     */
    private void mapBuffer(long mappingPosition, long mappingSize) {
        int index = getBufferIndex(mappingPosition);
        try {
            _mappedBuffers[index] = _channel.map(FileChannel.MapMode.READ_WRITE, mappingPosition, mappingSize);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void cleanMappedBuffer(MappedByteBuffer mappedByteBuffer) {
        if (mappedByteBuffer != null) {
            CleanerCompat.clean(mappedByteBuffer);
        }
    }
}
