package vi.mdf.nodsl.modeling.internal.modelcache;

import java.io.OutputStream;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * What a model cache stream is written from: the readers that put the artifacts as bulks into the
 * write queue, and the branch names and context mappings that follow them.
 */
public interface IStreamingSource
{
	/** Makes the task that reads the artifacts into bulks for the write queue. */
	@FunctionalInterface
	interface IReaderFactory
	{
		/**
		 * The task puts bulks into writeQueue for the stream writer to take; metaDataHint is the
		 * meta data format from the stream header.
		 */
		Callable<Void> create(LinkedBlockingQueue<IRamcStreamBulk> writeQueue, byte metaDataHint);
	}

	/**
	 * The factory of the reader tasks for one stream write.
	 */
	IReaderFactory getReaderFactory();

	/** Writes the branch names used by the relevant artifacts. */
	void writeBranchNames(OutputStream stream, Collection<Integer> relevantArtifacts);

	/** Writes the context mappings used by the relevant artifacts. */
	void writeContextMappings(OutputStream stream, Collection<Integer> relevantArtifacts);
}
