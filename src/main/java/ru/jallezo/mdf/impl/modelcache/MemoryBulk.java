/*
 * Collects up to 1024 serialized artifacts in memory. Artifact bytes go to a growable byte stream
 * and their metadata to a fixed ByteBuffer, and write emits both as one block. Instances are put
 * back on a shared blocking queue by returnToPool, which does not clear their contents.
 */
package ru.jallezo.mdf.impl.modelcache;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.modelcache.IRamcStreamBulk;

public class MemoryBulk implements IRamcStreamBulk {
	private static final int MAX_ARTIFACTS = 1024;
	public static final int META_DATA_SIZE = 23;
	

	private int _artifactSize = 0;
	private ByteArrayOutputStream _data = new ByteArrayOutputStream();
	/**
	 * Holds META_DATA_SIZE bytes for each of MAX_ARTIFACTS artifacts, 23 * 1024 = 23552 bytes;
	 * putting past that throws BufferOverflowException.
	 */
	ByteBuffer _metaDataBuffer = ByteBuffer.allocate(META_DATA_SIZE * MAX_ARTIFACTS);
	private BlockingQueue<MemoryBulk> _pool;

	private boolean _error;

	public MemoryBulk(BlockingQueue<MemoryBulk> pool) {
		_pool = pool;
	}

	@Override
	public void write(DataOutput output) throws IOException {
		// The block layout is the artifact count, the metadata byte count, the metadata bytes up
		// to the buffer position, the data byte count, then the data bytes; each count is a 4-byte
		// int.
		output.writeInt(_artifactSize);
		output.writeInt(_metaDataBuffer.position());
		output.write(_metaDataBuffer.array(), 0, _metaDataBuffer.position());
		output.writeInt(size());
		output.write(_data.toByteArray());
	}

	public void clear() {
		_data.reset();
		_artifactSize = 0;
		_metaDataBuffer.clear();
	}

	/**
	 * Each call wraps the same byte stream, so everything written through any returned stream
	 * lands in _data.
	 */
	public DataOutputStream getOutputStream() {
		return new DataOutputStream(_data);
	}

	public ByteBuffer getMetaOutputStream() {
		return _metaDataBuffer;
	}

	public int size() {
		return _data.size();
	}

	/**
	 * Only the count is checked, not the artifact; after 1024 calls to add this returns false
	 * until clear runs.
	 */
	public boolean canAdd(MDFObject artifact) {
		if (_artifactSize < MAX_ARTIFACTS) {
			return true;
		}
		return false;
	}

	public void add(MDFObject artifact) {
		_artifactSize++;
	}

	@Override
	public void returnToPool() {
		_pool.add(this);		
	}

	@Override
	public void markAsError() {
		_error = true;
	}

	@Override
	public boolean isError() {
		return _error;
	}

}
