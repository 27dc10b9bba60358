/*
 * Streams cached artifacts to an output stream through a producer-consumer pair. A reader task
 * from the streaming source's factory runs in the common fork-join pool and fills a bounded queue,
 * while the calling thread drains it through StreamWriter. Once the writer returns and the reader
 * has been awaited, branch names and context mappings for the given artifacts are appended to the
 * same stream.
 */
package ru.jallezo.mdf.impl.modelcache.streamwriter;

import vellavex.utilities.ISafeAutoCloseable;

import java.io.OutputStream;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.LinkedBlockingQueue;

import vi.mdf.nodsl.modeling.internal.modelcache.IRamcStreamBulk;
import vi.mdf.nodsl.modeling.internal.modelcache.IStreamingSource;

public class RamcStreamWriter {

	public static final int STREAMING_META_DATA_SIZE = 8;

	private IStreamingSource _streamingSource;
	private final byte _metaDataHint;

	public RamcStreamWriter(IStreamingSource streamingSource, byte metaDataHint) {
		_metaDataHint = metaDataHint;
		_streamingSource = streamingSource;
	}

	public void writeToStream(OutputStream stream, Collection<Integer> relevantArtifacts) {
		// The capacity of 100 bulks makes the reader block when it gets ahead of the writer.
		LinkedBlockingQueue<IRamcStreamBulk> writeQueue = new LinkedBlockingQueue<>(100);

		StreamWriter writer = new StreamWriter(writeQueue, stream);

		Callable<Void> readers = _streamingSource.getReaderFactory().create(writeQueue, _metaDataHint);

		// Closing waits for the reader, so a reader failure is rethrown as a RuntimeException even
		// when writing succeeded.
		try (ISafeAutoCloseable closer = startReaderAndCheckException(readers, writer)) {
			writer.write();
		}

		_streamingSource.writeBranchNames(stream, relevantArtifacts);
		_streamingSource.writeContextMappings(stream, relevantArtifacts);
	}

	private static ISafeAutoCloseable startReaderAndCheckException(Callable<Void> reader, StreamWriter writer) {
		ForkJoinTask<Void> future = ForkJoinPool.commonPool().submit(reader);

		return () -> {
			try {
				if (writer.hasError()) {
					// If this is not called our safe autoclose will block.
					future.cancel(true);
				}
				future.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			} catch (ExecutionException e) {
				throw new RuntimeException(e);
			}

		};
	}

}
