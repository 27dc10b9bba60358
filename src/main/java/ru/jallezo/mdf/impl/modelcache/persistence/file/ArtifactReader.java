package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.log.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.RandomAccessModelCacheDeserializer;
import ru.jallezo.mdf.impl.modelcache.FileReader;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.persistence.AbstractArtifactReader;
import ru.jallezo.mdf.impl.modelcache.streamreader.ProxyCreator;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactDeserializer;

/**
 * Lesende Zugriffe auf die RAMC
 */
public class ArtifactReader extends AbstractArtifactReader {
	/**
	 * Default buffersize
	 */
	public static final int DEFAULT_BUFFER_SIZE = 3 * 1024 * 1024;

	/**
	 * Referenz auf erzeugtes Modell, liefert Kontext zum Erzeugen von Objekten bzw Proxies
	 */
	protected MDFOutermostPackageImpl _outermost;
	/**
	 * Index mit den Speicherpositionen der Artefakte
	 */
	protected IModelCacheIndex _modelCacheIndex;

	/**
	 * Ein gemeinsam Genutzter Buffer für die Deserialization
	 */
	private ByteBuffer _buffer = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);

	/**
	 * Zugriff auf den Kanal
	 */
	private FileReader _fileReader = null;

	/**
	 * Kept so readBatchArtifacts can open the data file a second time, separately from
	 * _fileReader.
	 */
	protected Path _path;

	/**
	 * Konstruktor
	 * 
	 * @param modelCacheIndex
	 * @param dataFile
	 * @param outermost
	 */
	public ArtifactReader(IModelCacheIndex modelCacheIndex, Path dataFile, MDFOutermostPackageImpl outermost) {
		_path = dataFile;

		// The file is opened right away. The IOException is wrapped as unchecked so the
		// constructor needs no throws clause.
		try {
			_fileReader = new FileReader(dataFile);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		_outermost = outermost;
		_modelCacheIndex = modelCacheIndex;
	}

	/**
	 * Schließt RAMC ab bei Benutzung des FileChannels
	 */
	@Override
	public void close() {
		_fileReader.close();
	}

	/**
	 * Deserialisiere einen Artifakt mit der gegebenen Xmi ID
	 * 
	 * @param xmiId
	 * @return
	 */
	@Override
	protected MDFObject deserializeArtifact(int xmiId) {
		// Returns null when the index holds no position for this id.
		StoragePosition artifactInfo = _modelCacheIndex.getArtifactIndex(xmiId);

		if (artifactInfo == null) {
			return null;
		}

		long artifactPosition = artifactInfo._position;
		int length = artifactInfo._length;
		// For lengths above DEFAULT_BUFFER_SIZE this replaces _buffer with a larger one. The
		// finally block swaps it back, so one large artifact does not keep a large buffer alive.
		boolean bufferExpanded = assureBufferSize(xmiId, length);
		try {
			// _buffer is shared across calls, so concurrent calls on one reader would overwrite
			// each other's data. Setting the limit to length stops the read after exactly this
			// artifact's bytes.
			_buffer.clear();
			_buffer.limit(length);
			_fileReader.readFromChannel(artifactPosition, _buffer);
			// array() works here only because _buffer is always created with ByteBuffer.allocate,
			// which gives a heap buffer.
			return ArtifactDeserializer.deserializeArtifact(_outermost, _buffer.array(), 0, length, false);
		} catch (IOException e) {
			Log.logException("", e);

			throw new UncheckedIOException(e);
		} finally {
			// Runs on failure as well, so a failed large read still drops the oversized buffer.
			if (bufferExpanded) {
				_buffer = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
			}
		}
	}

	public void readFullModel(int maxThreads, IProgressMonitor monitor) {
		try (MDFAutoCloseable scopeDisabled = _outermost.getMdfScopeHandler().execWithDisabledScope();
			 MDFAutoCloseable dynamicLoadDisabled = _outermost.execWithDynamicLoadDisabled();
			 MDFAutoCloseable authorityDisabled = _outermost.execWithAuthorityManagementDisabled()) {

			// The ids are copied once at the start. Artifacts that are already loaded at that
			// point are skipped. Artifacts loaded during the run do not change the predicate.
			final Set<String> keySet = new HashSet<>(_outermost.getXMIID2MDFObject().keySet());

			final Predicate<String> artifactsToSkip = new Predicate<String>() {
				@Override
				public boolean test(String xmiId) {
					return keySet.contains(xmiId);
				}
			};

			FullModelReader.read(this, artifactsToSkip, maxThreads, monitor);
		}
	}

	public void readBatchArtifacts(final int[] xmiIds) throws IOException {
		final ExtendedMappedByteBuffer byteBuffer;
		// The buffer is built while the file is open. Reading works from byteBuffer after the file
		// has been closed again.
		try (RandomAccessFile raFile = new RandomAccessFile(_path.toFile(), "r");) {
			byteBuffer = new ExtendedMappedByteBuffer(raFile);
		}

		// Reads the given ids with two worker threads.
		new ConcurrentArtifactReader(this, 2, byteBuffer, _outermost).read(xmiIds);
	}

	/**
	 * Erzeuge das Artefakt aus einem geeigneten Puffer
	 *
	 * @param buffer
	 * @param length
	 * @param enlist
	 * @return
	 */
	protected MDFObject deserializeArtifact(byte[] buffer, int length, boolean enlist) throws IOException {
		final byte[] localBuffer = new byte[length];
		System.arraycopy(buffer, 0, localBuffer, 0, length);
		try (DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(buffer, 0, length));) {
			return deserializeArtifact(dataStream, enlist);
		}
	}

	/**
	 * Deserialisiere Artefakt von gegebenem {@link DataInput}-Objekt
	 *
	 * @param di
	 * @param enlist
	 * @return
	 * @throws IOException
	 */
	protected MDFObject deserializeArtifact(DataInput di, boolean enlist) throws IOException {
		// Record layout (AbstractArtifactWriter): uuid as UTF string, xmiId as int, then a short
		// type, then attributes and then relations. Both ids are always consumed, even when an
		// existing object is returned.
		final String uuid = di.readUTF();
		final String xmiId = String.valueOf(di.readInt());

		// With enlist set, an object already known under this xmiId wins and the rest of the
		// record is not read. Without enlist, a new object is always created, and the caller
		// enlists it.
		if (!enlist) {
			return deserializeArtifact(di, uuid, xmiId, new ArtifactDeserializer.DummyProxyCreator());
		}
		// überprüfe ob schon Artefakt im MTH ist, sonst soll es auf die lokale Liste geschrieben werden
		final MDFObject existingArtifact = _outermost.getElementByXmiId(xmiId);

		if (existingArtifact != null) {
			return existingArtifact;
		}

		return deserializeAndEnlistArtifact(di, uuid, xmiId);
	}

	protected MDFObjectImpl deserializeAndEnlistArtifact(DataInput di, final String uuid, final String xmiId)
	throws IOException {
		// lege neues Artefakt an
		final MDFObjectImpl obj = deserializeArtifact(di, uuid, xmiId, new ArtifactDeserializer.DummyProxyCreator());

		// The object is only registered after attributes and relations have been read completely.
		_outermost.enlistArtifact(uuid, xmiId, obj);

		return obj;
	}

	/**
	 * Deserialisiere Artefakt von gegebenem {@link DataInput}-Objekt.
	 * ACHTUNG: Es wird KEIN Schutz vor doppelten Artefakten vorgenommen!
	 *
	 * @param di
	 * @return
	 * @throws IOException
	 */
	public MDFObjectImpl deserializeArtifact(DataInput di, String uuid, String xmiId, final ProxyCreator proxyCreator)
	throws IOException {
		// lege neues Artefakt an
		final short mofType = di.readShort();
		// The type short must be read before the deserializer takes over the input, because both
		// read from the same position.
		final MDFObjectImpl obj = (MDFObjectImpl) createArtifact(uuid, xmiId, mofType);

		final RandomAccessModelCacheDeserializer deserializer = new RandomAccessModelCacheDeserializer(di, proxyCreator);
		// lese Attribute
		deserializer.readAttributes(obj);
		// lese Assoziationen
		deserializer.readRelations(obj);

		return obj;
	}

	/**
	 * Erzeuge Artifact, bei welchem die Proxies auch ohne ReadOnly-Modus korrekt behandelt werden
	 *
	 * @param uuid
	 * @param xmiId
	 * @param mofType
	 * @return
	 */
	private MDFObject createArtifact(final String uuid, final String xmiId, final short mofType) {
		// Read-only mode is lifted only for the current thread, and only while the object is
		// created.
		try (MDFAutoCloseable readOnlyDisabled = _outermost.execWithThreadLocalNoReadOnlyMode();) {
			return _outermost.createByClassifier(mofType, uuid, xmiId);
		}
	}

	/**
	 * Stellt sicher, dass der Puffer zum Zwecke der Deserialisierung den gewünschten Artifakts groß genug ist.
	 * 
	 * TODO: Hier sollte eigentlich nicht einfach ein neuer Puffer gemappt werden, 
	 * sondern ein aufgemappter Puffer entsprechend der Bedürdniss ausgedehnt werden. 
	 * Hierbei sollte allerdings sicher gestellt werden, dass nicht ver explodiert wird. 
	 *
	 * @param xmiId
	 * @param length
	 */
	private boolean assureBufferSize(int xmiId, int length) {
		// A negative stored length means a broken index entry, so it is rejected before any
		// allocation.
		if (length < 0) {
			String msg = MessageFormat.format("Size to read artifact with xmiid {0} was negative ({1})", xmiId, length);
			throw new IllegalArgumentException(msg);
		}

		// Up to 3 * 1024 * 1024 = 3,145,728 bytes fit the shared buffer. Larger lengths are first
		// checked against the heap limit and then get a buffer of exactly that size.
		if (length <= DEFAULT_BUFFER_SIZE) {
			return false;
		}

		// muss heap size reichen
		checkMaxBufferSize(xmiId, length);

		// Erweitere Puffer auf benötigte Größe
		_buffer = ByteBuffer.allocate(length);

		Log.warning(
			"Buffer needed to read artifact with xmiid {0} was larger than the default size of {1}. Temporary buffer with size {2} created",
			xmiId, DEFAULT_BUFFER_SIZE, length);

		return true;
	}

	private static void checkMaxBufferSize(int xmiId, int length) {
		// The limit is a quarter of the maximum heap, capped at Integer.MAX_VALUE because allocate
		// takes an int. With a 4 GiB heap the limit is 1 GiB. With 16 GiB, 4 GiB is capped to
		// 2,147,483,647.
		long maxAllowedHeap = Runtime.getRuntime().maxMemory() / 4;
		if (maxAllowedHeap > Integer.MAX_VALUE) {
			maxAllowedHeap = Integer.MAX_VALUE;
		}
		if (length > maxAllowedHeap) {
			String msg =
			MessageFormat
			.format("Size needed to read artifact with xmiid {0} is larger than the maximum allowed memory. Maximum: {1}, requested: {2} byte", xmiId, maxAllowedHeap, length);
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * @return the modelCacheIndex
	 */
	public IModelCacheIndex getModelCacheIndex() {
		return _modelCacheIndex;
	}

	/**
	 * @return the outermost
	 */
	public MDFOutermostPackageImpl getOutermost() {
		return _outermost;
	}

	public Path getPath() {
		return _path;
	}

}
