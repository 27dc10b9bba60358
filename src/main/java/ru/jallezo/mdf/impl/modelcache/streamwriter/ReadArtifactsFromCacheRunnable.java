/*
 * Reads the artifacts accepted by a filter from the cache file and packs their bytes and
 * per-artifact metadata into write bulks for the stream writer. For each position batch it
 * memory-maps the batch's span of the file. It then copies each run of back-to-back artifacts with
 * one buffer copy instead of one copy per artifact. The pending run, _toCopy, is kept relative to
 * the current mapping, so it is flushed into the bulk before the bulk is handed on and before the
 * next span is mapped.
 */
package ru.jallezo.mdf.impl.modelcache.streamwriter;

import vellavex.log.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.BlockingQueue;
import java.util.function.IntPredicate;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable;
import ru.jallezo.mdf.impl.modelcache.AbstractReadRunnable;
import ru.jallezo.mdf.impl.modelcache.FileReader;
import ru.jallezo.mdf.impl.modelcache.MetaDataCreator;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.persistence.file.RamcFilePersistenceManager;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactPosition;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.modelcache.IRamcStreamBulk;

public class ReadArtifactsFromCacheRunnable extends AbstractReadRunnable<WriteBulk> {

	private final IModelSequence _modelSequence;
	private final IntPredicate _artifactFilter;
	private final MetaDataCreator _metaDataCreator;
	private ByteBuffer _mappedByteBuffer;

	private StoragePosition _mapping = new StoragePosition();

	private StorageCopy _toCopy = new StorageCopy();

	private final IInternalMDFOutermostPackage _outermost;

	private final RamcFilePersistenceManager _ramcPersistenceManager;

	public ReadArtifactsFromCacheRunnable(IInternalMDFOutermostPackage outermost, RamcFilePersistenceManager ramcPersistenceManager,
			IntPredicate artifactFilter, BlockingQueue<IRamcStreamBulk> writeQueue, IModelSequence modelSequence, byte metaDataHint) {
		super(writeQueue);
		_outermost = outermost;
		_ramcPersistenceManager = ramcPersistenceManager;
		_artifactFilter = artifactFilter;
		_modelSequence = modelSequence;
		_metaDataCreator = new MetaDataCreator(metaDataHint, null);
	}

	@Override
	protected void read() throws Exception {
		// timesliceReadTransaction returns null when no time slice is active, which
		// try-with-resources allows and simply does not close.
		try (MDFTimeSliceAutoCloseable timeSliceRead = timesliceReadTransaction();
				FileReader fileReader = new FileReader(_ramcPersistenceManager.getPath().resolve("ramc.ser"))) {

			ArtifactsPositionProvider artifactsPositionProvider = new ArtifactsPositionProvider(_ramcPersistenceManager, _artifactFilter);

			for (ArtifactsPositionProvider.OrderedArtifactsBulk orderedArtifactsBulk : artifactsPositionProvider) {

				WriteBulk writeBulk = getNextWriteBulk();

				// Sized by the artifacts' own total length rather than the mapped span, since gaps
				// between artifacts are never copied.
				writeBulk.assureCapacity(orderedArtifactsBulk.getLength());
				map(fileReader, orderedArtifactsBulk.getMapping());

				int size = orderedArtifactsBulk.getSize();
				ArtifactPosition[] positions = orderedArtifactsBulk.getPositions();

				for (int i = 0; i < size; i++) {
					ArtifactPosition artifactPosition = positions[i];

					handleArtifact(writeBulk, artifactPosition);
				}

				finishBulk(writeBulk);
			}
		}
	}

	protected void handleArtifact(WriteBulk writeBulk, ArtifactPosition artifact) {

		StoragePosition current = artifact.getStoragePosition();

		// A run continues only if the artifact starts exactly where the run ends in file offsets,
		// hence the mapping start is added back. Example: with the mapping at 1000, A at 1000 with
		// length 50 gives run [0,50), and B at 1050 with length 30 extends it to [0,80). C at 1200
		// does not match 1080, so [0,80) is flushed and C starts a run at 200.
		if (_toCopy.isSet() && _toCopy.endPosition() + _mapping._position != current._position) {
			copyToBulk(writeBulk);
		}

		if (!_toCopy.isSet()) {
			_toCopy.set(current._position, current._length);
			_toCopy.translate(-_mapping._position);
		} else {
			_toCopy.extend(current._length);
		}

		writeBulk.add(artifact);
		addMetaData(writeBulk.getMetaDataBuffer(), artifact);

	}

	private void copyToBulk(WriteBulk writeBulk) {
		if (!_toCopy.isSet()) {
			return;
		}
		// The limit is set before the position because a buffer rejects a position beyond its
		// current limit. The int casts hold because a mapped span's length is an int.
		_mappedByteBuffer.limit((int) _toCopy.endPosition());
		_mappedByteBuffer.position((int) _toCopy.position());

		writeBulk.copyData(_mappedByteBuffer);
		_toCopy.clear();
	}

	private void map(FileReader fileReader, StoragePosition position) {
		if (position._length < 0 || position._position < 0) {
			throw new IllegalArgumentException("trying to map invalid storage position: " + position);
		}
		try {
			FileChannel fileChannel = fileReader.getFileChannel();
			// The previous mapping is dropped here, so any pending run must already be flushed;
			// finishBulk does this at the end of each batch.
			_mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, position._position, position._length);

			_mapping = position;

		} catch (IOException e) {
			Log.logException("", e);
			throw new UncheckedIOException(e);
		}
	}

	@Override
	protected WriteBulk createBulk(BlockingQueue<WriteBulk> pool) {
		return new WriteBulk(_metaDataCreator, pool);
	}

	protected void finishBulk(WriteBulk writeBulk) throws InterruptedException {
		if (writeBulk == null) {
			return;
		}

		copyToBulk(writeBulk);

		offerBulk(writeBulk);
	}

	private void addMetaData(ByteBuffer buffer, ArtifactPosition artifact) {
		int xmiId = artifact.getXmiId();
		int length = artifact.getStoragePosition()._length;

		_metaDataCreator.putMetaData(buffer, xmiId, length);
	}

	/**
	 * When a time slice is active, reads run against the existing model sequence number.
	 */
	private MDFTimeSliceAutoCloseable timesliceReadTransaction() {
		if (!_outermost.isTimeSliceActive()) {
			return null;
		}

		return _outermost.execWithTimeSliceRead(_modelSequence.getExistingModelSequenceNumber());
	}

	/**
	 * A byte range relative to the mapped buffer, with a flag that tells an empty run apart from a
	 * range starting at offset 0.
	 */
	private static class StorageCopy {
		private boolean _isSet = false;
		private StoragePosition _position = new StoragePosition();

		private boolean isSet() {
			return _isSet;
		}

		public long position() {
			return _position._position;
		}

		public void translate(long offset) {
			_position.translate(offset);
		}

		public void extend(int length) {
			_position._length += length;
		}

		public long endPosition() {
			return _position.endPosition();
		}

		private void set(long position, int length) {
			_position.set(position, length);
			_isSet = true;
		}

		private void clear() {
			_isSet = false;
			_position.set(0, 0);
		}

	}
}
