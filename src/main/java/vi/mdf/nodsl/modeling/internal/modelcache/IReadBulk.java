package vi.mdf.nodsl.modeling.internal.modelcache;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A block of serialized artifacts read from a random-access model cache stream: meta data and
 * data of artifactCount artifacts.
 */
public interface IReadBulk
{
	/** Reads the next block (meta data length and bytes, data length and bytes) from dis. */
	void fill(DataInput dis, int artifactCount, byte metaDataHint) throws IOException;

	/**
	 * The number of artifacts in the block, as passed to the last fill.
	 */
	int getArtifactCount();

	/** The data bytes, positioned at 0 and limited to {@link #getLength()}. */
	ByteBuffer getBuffer();

	/** The number of data bytes. */
	int getLength();

	/** The meta data bytes. */
	ByteBuffer getMetaBuffer();

	/** The meta data format hint of the stream header. */
	byte getMetaDataHint();
}
