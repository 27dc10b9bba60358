/*
 * Reads artifact bodies from a bulk's data buffer while a parallel metadata stream supplies each
 * artifact's length. startArtifact reads the next metadata record and remembers where the body
 * begins, so skipArtifact can jump past it no matter how much has been read since.
 */
package ru.jallezo.mdf.impl.modelcache.streamreader;

import java.io.IOException;
import java.nio.ByteBuffer;

import ru.jallezo.mdf.impl.modelcache.MetaData;
import ru.jallezo.mdf.impl.modelcache.MetaDataReader;
import ru.jallezo.mdf.impl.modelcache.persistence.file.ByteBufferDataInput;

import vi.mdf.nodsl.modeling.internal.modelcache.IReadBulk;

class ArtifactDataInput extends ByteBufferDataInput
{
	private final MetaData _metadata = new MetaData();

	private final ByteBufferDataInput _metadataStream;
	private final MetaDataReader _metaDataReader;

	/**
	 * -1 means no artifact has been started, or the current one has already been skipped.
	 */
	private int _artifactStart = -1;

	private ArtifactDataInput(ByteBuffer data, ByteBufferDataInput metadata, MetaDataReader metaDataReader)
	{
		super(data);
		_metadataStream = metadata;
		_metaDataReader = metaDataReader;
	}

	public void startArtifact() throws IOException
	{
		_metaDataReader.read(_metadataStream, _metadata);
		_artifactStart = _buf.position();
	}

	public void skipArtifact()
	{
		if (_artifactStart < 0)
		{
			throw new IllegalStateException();
		}
		// Jumps from the recorded start by the metadata length, so header fields read after
		// startArtifact do not matter; the reset makes a second skip throw.
		_buf.position(_artifactStart + _metadata.getLength());
		_artifactStart = -1;
	}

	public static ArtifactDataInput create(IReadBulk bulk)
	{
		ByteBuffer data = bulk.getBuffer();
		ByteBuffer metadata = bulk.getMetaBuffer();

		// Rewinds both of the bulk's buffers, so reading always begins at their start.
		data.position(0);
		metadata.position(0);

		return new ArtifactDataInput(data, new ByteBufferDataInput(metadata), new MetaDataReader(bulk.getMetaDataHint()));
	}
}
