package vi.mdf.nodsl.modeling.internal.modelcache;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A pooled block of serialized artifacts on its way into a random-access model cache stream.
 */
public interface IRamcStreamBulk
{
	/** Writes the block (its length, meta data and data) to output. */
	void write(DataOutput output) throws IOException;

	/** Gives the block back to the pool it came from, for reuse. */
	void returnToPool();

	/** Empties the block for reuse. */
	void clear();

	/** Marks the block as failed, so that the side waiting for it sees the failure. */
	void markAsError();

	/**
	 * True after markAsError, so the side waiting for this block can see the failure.
	 */
	boolean isError();
}
