package ru.jallezo.mdf.impl.modelcache.streamwriter;

import gnu.trove.list.TIntList;
import gnu.trove.list.TLongList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

import ru.jallezo.mdf.impl.modelcache.MetaDataCreator;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactPosition;

import vi.mdf.nodsl.modeling.internal.modelcache.IRamcStreamBulk;

/**
 * A bulk is written to disk and collects bits of data that are later written
 * in a bulk manner.
 */
public class WriteBulk implements IRamcStreamBulk {

    /**
     * Upper bound on artifacts per bulk (4096); canAdd refuses more and the meta data buffer is
     * sized for exactly this many entries.
     */
    public static final int MAX_ARTIFACTS = 1024 * 4;

    /**
     * Positions and items are reused across clear(), so entries past _size are stale and get
     * overwritten by index rather than appended.
     */
    private final TLongList _positions = new TLongArrayList(MAX_ARTIFACTS);
    private final TIntList _items = new TIntArrayList(MAX_ARTIFACTS);

    /**
     * Buffer that contains the artifact data. A single ByteBuffer is used
     * for all this data.
     */
    private ByteBuffer _byteBuffer = null;

    /**
     * Buffer that contains all meta data of all artifacts in a bulk.
     */
    private final ByteBuffer _metaDataBuffer;

    /**
     * Number of artifacts that that were added to the bulk.
     */
    private int _size = 0;

    /** How many bytes we already allocated for data storage. */
    private int _length = 0;

    private final MetaDataCreator _optionalMetaData;

    /**
     * Backlink to the pool where bulks are returned after being written.
     */
    private final BlockingQueue<WriteBulk> _pool;

    /**
     * Flag that indicates, whether there occurred an error in this bulk.
     */
    private boolean _error;

    /**
     * Constructor.
     *
     * @param metaData
     *            a creator for additional meta data to be written in the
     *            ramc file.
     * @param pool
     *            a backlink to a pool, where bulks are stored after
     *            being written.
     */
    public WriteBulk(final MetaDataCreator metaData, final BlockingQueue<WriteBulk> pool) {
        _optionalMetaData = metaData;
        _pool = pool;
        // Fixed size, e.g. with 4 bytes of optional meta data each entry is 12 bytes and the
        // buffer holds 4096 * 12 = 49152 bytes.
        _metaDataBuffer = ByteBuffer.allocate(MAX_ARTIFACTS * getMetaDataSize());
    }


    @Override
    public void clear() {
        // Keeps _positions and _items and the allocated buffers so a pooled bulk is reused without
        // reallocating.
        _size = 0;
        _length = 0;
        if (_byteBuffer != null) {
            _byteBuffer.clear();
        }

        _metaDataBuffer.clear();
    }

    @Override
    public void write(final DataOutput dos) throws IOException {
        // Layout: artifact count, meta data length and bytes, then artifact data length and bytes.
        dos.writeInt(_size);
        writeMetaData(dos);
        writeArtifactData(dos);
    }

    private void writeMetaData(final DataOutput dos) throws IOException {
        dos.writeInt(getMetaSize());
        // Writes only the filled prefix of the shared array, sized by _size, not the buffer
        // position.
        dos.write(_metaDataBuffer.array(), 0, getMetaSize());
    }

    private void writeArtifactData(final DataOutput dos) throws IOException {
        // Only bytes up to the current position are written; throws if no data buffer was ever
        // allocated.
        dos.writeInt(_byteBuffer.position());
        dos.write(_byteBuffer.array(), 0, _byteBuffer.position());
    }

    private int getMetaSize() {
        return _size * getMetaDataSize();
    }

    private int getMetaDataSize() {
        // 8 bytes for the storage position
        return 8
                                                      + _optionalMetaData.getMetaDataSize();
    }

    /**
     * Replaces a too small buffer with a fresh one, dropping anything already put into the old
     * buffer.
     */
    public void assureCapacity(final int remaining) {
        if (_byteBuffer == null || _byteBuffer.capacity() < remaining) {
            _byteBuffer = ByteBuffer.allocate(remaining);
        }

    }

    public void copyData(final ByteBuffer out) {
        assureCapacity(out.remaining());
        _byteBuffer.put(out);
    }

    public void add(final ArtifactPosition pos) {
        setPosition(pos);
        setItem(pos.getXmiId());
        _length += pos.getStoragePosition()._length;
        _size++;
    }

    private void setItem(final int item) {
        // An index equal to the list size appends; a smaller one overwrites a stale entry from an
        // earlier use; a larger one would leave a gap and is rejected.
        if (_items.size() == _size) {
            _items.add(item);
        } else if (_items.size() > _size) {
            _items.set(_size, item);
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void setPosition(final ArtifactPosition pos) {
        final long position = pos.getStoragePosition().toLong();
        if (_positions.size() == _size) {
            _positions.add(position);
        } else if (_positions.size() > _size) {
            _positions.set(_size, position);
        } else {
            throw new IllegalArgumentException();
        }
    }


    public boolean canAdd(final StoragePosition pos) {
        // Refuses once the remaining space cannot hold the bytes counted so far plus the new
        // artifact; with no buffer yet only the artifact limit applies.
        if (_byteBuffer != null && _byteBuffer.remaining() < _length
                                                                          + pos._length) {
            return false;
        }
        if (_size < MAX_ARTIFACTS) {
            return true;
        }
        return false;
    }

    public int length() {
        return _length;
    }

    public ByteBuffer getMetaDataBuffer() {
        return _metaDataBuffer;
    }

    public ByteBuffer getWriteBuffer(final int maxSize) {
        // Allocates only when no buffer exists, so maxSize is ignored on a reused bulk even if
        // larger.
        if (_byteBuffer == null) {
            assureCapacity(maxSize);
        }
        return _byteBuffer;
    }

    @Override
    public void returnToPool() {
        // Must be called only after clear or writing, since the next user takes the bulk as is.
        _pool.add(this);

    }

    @Override
    public void markAsError() {
        _error = true;
    }

    /**
     * @return True, if an error occurred while creating the data of this
     *         bulk.
     */
    @Override
    public boolean isError() {
        return _error;
    }

}
