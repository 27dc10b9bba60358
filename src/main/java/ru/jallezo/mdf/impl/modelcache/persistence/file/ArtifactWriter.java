/*
 * Writes serialized artifacts into the file "ramc.ser" in the given folder and records each
 * artifact's StoragePosition in the model cache index under its numeric xmiId. There are two write
 * paths. internalWriteArtifact puts one artifact into a slot that the index reports as free.
 * writeArtifactStream runs serialization on one pooled thread that fills a RamcQueue, while the
 * calling thread drains that queue into a buffered stream over the file channel and indexes the
 * blocks in the order they arrive. The producer calls queue.finish even when it fails. Its error
 * surfaces from Future.get only after the queue has been drained.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.utilities.ISafeAutoCloseable;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Stream;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable;
import ru.jallezo.mdf.impl.modelcache.FileHandler;
import ru.jallezo.mdf.impl.modelcache.FileWriter;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.persistence.AbstractArtifactWriter;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Schreiben von Artifakten in der RAMC
 */
public class ArtifactWriter extends AbstractArtifactWriter implements ISafeAutoCloseable {
	/**
	 * Receives a StoragePosition for every written artifact, from both the single-artifact path
	 * and the stream path.
	 */
	private final AbstractModelCacheIndex _modelCacheIndex;
	private final FileWriter _fileWriter;

	/**
	 * One serialized artifact passed from the serializing thread to the writing thread; only the
	 * first _length bytes of _data are written.
	 */
	private static class DataBlock {
		public DataBlock(int xmiId, byte[] data, int length) {
			_xmiId = xmiId;
			_data = data;
			_length = length;
		}

		byte _data[];

		int _xmiId;

		int _length;
	}

	/**
	 * Writes blocks in arrival order and gives them consecutive positions counted from 0. For
	 * example, blocks of 10 and 25 bytes are indexed at positions 0 and 10.
	 */
	private class DataBlockToStreamConsumer implements Consumer<DataBlock> {
		long _currentPosition = 0;

		OutputStream _outputStream;

		@SuppressWarnings("hiding")
		DataBlockToStreamConsumer(OutputStream outputStream) {
			_outputStream = outputStream;
		}

		@Override
		public void accept(DataBlock dataBlock) {
			try {
				_outputStream.write(dataBlock._data, 0, dataBlock._length);

				int xmiId = dataBlock._xmiId;
				// The position is taken before _currentPosition advances, so it marks where this
				// block starts.
				StoragePosition usedPosition = new StoragePosition(_currentPosition, dataBlock._length);
				_modelCacheIndex.addArtifactIndex(xmiId, usedPosition, dataBlock._length);
				_currentPosition += dataBlock._length;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Konstruktor
	 * 
	 * @param folder
	 * @param index
	 */
	public ArtifactWriter(final Path folder, final AbstractModelCacheIndex index) throws IOException {
		// The data file name is fixed, so the file is addressed only through the folder.
		_fileWriter = FileWriter.writeOnly(folder.resolve("ramc.ser"));

		_modelCacheIndex = index;
	}

	/**
	 * Schließt FileChannel
	 */
	@Override
	public void close() {
		_fileWriter.close();
	}

	@Override
	protected void internalWriteArtifact(FileHandler.IByteBuffer objectData, String xmiId) throws IOException {
		int length = objectData.size();
		// Artifact ids must be decimal integers; otherwise parseInt throws NumberFormatException
		// before anything is written.
		int xmiIdInt = Integer.parseInt(xmiId);

		// The index decides where the bytes go, so existing data at that slot is overwritten.
		StoragePosition freePosition = _modelCacheIndex.findFreePosition(length);

		// überschreibe Daten an der gefundenen Position
		_fileWriter.writeToChannel(objectData.getBytes(), freePosition._position, objectData.size());

		// The index is updated only after the channel write returns, so a failed write leaves no
		// entry.
		_modelCacheIndex.addArtifactIndex(xmiIdInt, freePosition, length);
	}

	public void writeArtifactStream(Stream<MDFObject> artifacts, MDFOutermostPackage outermost) {
		RamcQueue<DataBlock> queue = new RamcQueue<>();

		// Der Task, der die Artefakte seriallisiert
		@SuppressWarnings("resource")
		ExecutorService executor = Executors.newFixedThreadPool(1);
		// One thread is enough for the producer. Calling shutdown right after submit lets that
		// task run to completion but accepts no further tasks.
		Future<Void> serializationResult =
		executor.submit(getStreamCollectorTask(artifacts, (IInternalMDFOutermostPackage) outermost, queue));
		executor.shutdown();
		// Draining comes first, so get() does not block while the queue is still full. A producer
		// exception then arrives wrapped in ExecutionException and is rethrown as
		// MDFRuntimeException.
		try {
			// Schreibe Artifakte bis Queue leer
			consumeDataBlockQueue(queue);
			// Falls ein Fehler passiert ist, werfe ihn hier
			serializationResult.get();
		} catch (IOException | ExecutionException e) {
			throw new MDFRuntimeException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping the exception, so callers can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw new MDFRuntimeException(e);
		}

	}

	private void consumeDataBlockQueue(RamcQueue<DataBlock> queue) throws IOException, InterruptedException {
		FileChannel fileChannel = _fileWriter.getFileChannel();
		// Closing the buffered stream at the end of the try block flushes the bytes still held in
		// its buffer.
		try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(Channels.newOutputStream(fileChannel));) {
			queue.process(new DataBlockToStreamConsumer(bufferedOutputStream));
		}
	}

	/**
	 * Entferne Artefakt mit gegebener XMI ID
	 * 
	 * @param xmiId
	 */
	public void deleteArtifact(String xmiId) {
		// Only the index entry is removed; the artifact's bytes stay in the data file.
		_modelCacheIndex.removeArtifact(xmiId);
	}

	private Callable<Void> getStreamCollectorTask(Stream<MDFObject> artifacts, IInternalMDFOutermostPackage outermost,
	RamcQueue<DataBlock> queue) {
		// Taken on the calling thread before the task runs, so the worker reads the time slice as
		// it was at submission; -1 when no time slice is active.
		final long readModelSequenceNumber = getReadModelSequence(outermost);
		// Task, der die Artefakte serialisiert und in die Queue stellt
		return () -> {
			if (outermost.isTimeSliceActive()) {
				try (final MDFTimeSliceAutoCloseable scope = outermost.execWithTimeSliceRead(readModelSequenceNumber);) {
					return fillBufferQueue(artifacts, outermost, queue);
				}
			}
			return fillBufferQueue(artifacts, outermost, queue);
		};
	}

	private Void fillBufferQueue(Stream<MDFObject> artifacts, MDFOutermostPackage outermost,
	RamcQueue<DataBlock> queue) throws IOException {
		try {
			// Authority management is disabled around the whole iteration, so every artifact in
			// the stream can be serialized.
			try (MDFAutoCloseable scope =
			((IInternalMDFOutermostPackage) outermost).execWithAuthorityManagementDisabled();) {
				for (MDFObject artifact : (Iterable<MDFObject>) artifacts::iterator) {
					FileHandler.IByteBuffer serializeArtifact = serializeArtifact(artifact);
					int xmiId = Integer.parseInt(artifact.getXMIID());
					queue.offer(new DataBlock(xmiId, serializeArtifact.getBytes(), serializeArtifact.size()));
				}
			}
		} finally {
			// Runs even when serialization throws, so the consumer learns that no more blocks will
			// come.
			queue.finish();
		}
		return null;
	}

	private long getReadModelSequence(IInternalMDFOutermostPackage outermost) {
		if (outermost.isTimeSliceActive()) {
			return outermost.getReadModelSequenceNumber();
		}
		return -1;
	}
}
