/*
 * Holds one bulk from the stream as a metadata block and a data block. Each block is read as an
 * int length followed by that many bytes into a heap buffer. A buffer is replaced when it is too
 * small and otherwise reused. After fill, both buffers have position 0 and a limit equal to their
 * block length.
 */
package ru.jallezo.mdf.impl.modelcache.streamreader;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;

import vi.mdf.nodsl.modeling.internal.modelcache.IReadBulk;

public class ReadBulk implements IReadBulk
{
	private ByteBuffer _buffer = ByteBuffer.allocate(1024 * 1024);
	private ByteBuffer _metaData = ByteBuffer.allocate(8 * 1024);
	private int _artifactCount;
	private byte _metaDataHint;
	private int _dataSize;
	
	
	/**
	 * Grows the data buffer to at least bulkLength and resets the counts and the data buffer's
	 * position. The metadata and hint are left unchanged.
	 */
	public void clear(int bulkLength)
	{
		if (_buffer.capacity() < bulkLength)
			_buffer = ByteBuffer.allocate(bulkLength);
		_artifactCount = 0;
		_dataSize = 0;
		_buffer.clear();
	}

	
	@Override
	public void fill(DataInput dis, int artifactCount, byte metaDataHint) throws IOException
	{
		_artifactCount = artifactCount;
		_metaDataHint = metaDataHint;

		int metaSize = dis.readInt();
		if (metaSize < 0)
			throw new IOException("Invalid meta data size: " + metaSize); //$NON-NLS-1$
		// Buffers are replaced but never shrunk. Example: with the 8 KB default, a 10000-byte
		// block allocates a new 10000-byte buffer, while a 100-byte block reuses the old one with
		// limit 100.
		if (_metaData.capacity() < metaSize)
			_metaData = ByteBuffer.allocate(metaSize);
		dis.readFully(_metaData.array(), 0, metaSize);
		_metaData.position(0);
		_metaData.limit(metaSize);
		
		int dataSize = dis.readInt();
		if (dataSize < 0)
			throw new IOException("Invalid data size: " + dataSize); //$NON-NLS-1$
		_dataSize = dataSize;
		if (_buffer.capacity() < _dataSize)
			_buffer = ByteBuffer.allocate(_dataSize);
		dis.readFully(_buffer.array(), 0, _dataSize);
		_buffer.position(0);
		_buffer.limit(_dataSize);
	}

	
	@Override
	public int getArtifactCount()
	{
		return _artifactCount;
	}

	
	@Override
	public ByteBuffer getBuffer()
	{
		return _buffer;
	}

	
	@Override
	public int getLength()
	{
		return _dataSize;
	}


	@Override
	public ByteBuffer getMetaBuffer()
	{
		return _metaData;
	}


	@Override
	public byte getMetaDataHint()
	{
		return _metaDataHint;
	}

}
