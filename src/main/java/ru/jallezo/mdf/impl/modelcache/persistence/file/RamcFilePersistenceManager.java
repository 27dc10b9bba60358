package ru.jallezo.mdf.impl.modelcache.persistence.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntPredicate;

import org.eclipse.core.runtime.IProgressMonitor;

import com.elredor.generalStore.model.MDFIncompatibleModelCacheException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFSerializedModelInfo;
import ru.jallezo.mdf.impl.modelcache.OrderedArtifacts;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.RamcStreamHeader;
import vellavex.log.Log;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.IntCollection;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.ModelCacheConfiguration;
import vi.mdf.nodsl.modeling.internal.modelcache.AdditionalModelInformation;
import vi.mdf.nodsl.modeling.internal.modelcache.IBranchNameHandler;
import vi.mdf.nodsl.modeling.internal.modelcache.ICachePersistence;
import vi.mdf.nodsl.modeling.internal.modelcache.IContextMappingHandler;
import vi.mdf.nodsl.modeling.internal.modelcache.IRamcStreamHeader;
import vi.mdf.nodsl.modeling.internal.modelcache.ISanityCheckResultHandler;
import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import vi.mdf.nodsl.modeling.internal.modelcache.IStreamReaderPersistenceHandler;
import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;

/**
 * The random-access model cache in a folder: the artifacts in the data file ramc.ser, their
 * positions in the model cache index (index.ser, freeBlocks.ser), the branch names, the context
 * mappings and the additional model information (invisible artifacts, scope) in files of their
 * own. With time slices the index keeps the positions per model sequence
 * ({@link ModelCacheIndexTimeSlice}) and the data file is defragmented by writing the model anew
 * ({@link DefragManagerTimeSlice}); without them the data file is compacted in place
 * ({@link DefragManager}).
 */
public class RamcFilePersistenceManager implements ICachePersistence {

	/** Name of the data file in the cache folder. */
	public static final String DATA_FILE_NAME = "ramc.ser";

	private final MDFOutermostPackageImpl _outermost;
	private final ModelCacheConfiguration _config;
	private final Path _path;
	private AbstractModelCacheIndex _modelCacheIndex;
	private IDefragManager _defragManager;
	private BranchNameHandler _branchNameHandler;
	private ContextMappingHandler _contextMappingHandler;
	private AdditionalModelInformationHandler _additionalModelInformationHandler;

	public RamcFilePersistenceManager(IInternalMDFOutermostPackage outermost, ModelCacheConfiguration config) {
		// The outermost package must be an MDFOutermostPackageImpl; any other implementation fails
		// here with a ClassCastException.
		_outermost = (MDFOutermostPackageImpl) outermost;
		_config = config;
		_path = config.getPath();
	}

	/** A manager of the same folder and index, for a temporary copy of the outermost package. */
	private RamcFilePersistenceManager(RamcFilePersistenceManager original, IInternalMDFOutermostPackage outermost) {
		this(outermost, original._config);
		// The original must already be initialized, because its index is used right away on the
		// next line.
		_modelCacheIndex = original._modelCacheIndex;
		// The copy creates no index or handlers of its own. It uses those of the original, and the
		// index is marked as shared before the copy uses it.
		_modelCacheIndex.markShared();
		_defragManager = original._defragManager;
		_branchNameHandler = original._branchNameHandler;
		_contextMappingHandler = original._contextMappingHandler;
		_additionalModelInformationHandler = original._additionalModelInformationHandler;
	}

	@Override
	public void init() {
		try {
			// The folder is created before the index and handlers that work on files in it. A
			// folder that already exists is kept as it is.
			Files.createDirectories(_path);
			// The time-slice choice is made once here. The same check at the defrag manager keeps
			// the index kind and the defrag kind matched.
			_modelCacheIndex = _outermost.isTimeSliceActive() ? new ModelCacheIndexTimeSlice(_config, _outermost)
					: new ModelCacheIndex(_config, _outermost);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		_modelCacheIndex.init(Runtime.getRuntime().availableProcessors());
		_branchNameHandler = new BranchNameHandler(_path, _outermost);
		_contextMappingHandler = new ContextMappingHandler(_path, _outermost);
		_additionalModelInformationHandler = new AdditionalModelInformationHandler(_path);
		// The defrag manager is created last and gets this manager, through which it reaches the
		// index created above.
		_defragManager = _outermost.isTimeSliceActive() ? new DefragManagerTimeSlice(this) : new DefragManager(this);
		_defragManager.onInit();
	}

	@Override
	public void prepare(ISerializedModelInfoChecker<?> serializedModelInfoChecker, long formatVersion, long serialVersion)
			throws MDFIncompatibleModelCacheException {
		// A cache without its files on disk has nothing to check, so incompatibility is only
		// reported for a persisted cache.
		if (isPersisted()) {
			_modelCacheIndex.getSerializationCompatibleModelInfo(serializedModelInfoChecker, formatVersion, serialVersion);
		}
	}

	/** The cache holds a model when its index file and data file exist. */
	@Override
	public boolean isPersisted() {
		// An index file without a data file, or a data file without an index file, counts as not
		// persisted.
		return Files.exists(_path.resolve("index.ser")) && Files.exists(getDataFile());
	}

	@Override
	public Path getPath() {
		return _path;
	}

	public Path getDataFile() {
		return _path.resolve(DATA_FILE_NAME);
	}

	public ModelCacheConfiguration getConfig() {
		return _config;
	}

	public MDFOutermostPackageImpl getOutermost() {
		return _outermost;
	}

	public AbstractModelCacheIndex getModelCacheIndex() {
		return _modelCacheIndex;
	}

	/** Uses the index (of a defragmented data file) from now on; the old index is closed. */
	public synchronized void replaceModelCacheIndex(AbstractModelCacheIndex modelCacheIndex) {
		AbstractModelCacheIndex old = _modelCacheIndex;
		_modelCacheIndex = modelCacheIndex;
		// Passing the current index again does not close it. Before init there is no old index to
		// close.
		if (old != null && old != modelCacheIndex) {
			old.close();
		}
	}

	public StoragePosition getArtifactIndex(int artifactId) {
		return _modelCacheIndex.getArtifactIndex(artifactId);
	}

	/** Fills the position with the storage position of the artifact. */
	public void getArtifactIndex(int artifactId, StoragePosition position) {
		_modelCacheIndex.getArtifactIndex(artifactId, position);
	}

	public OrderedArtifacts getArtifactsOrderedByPosition(IntPredicate artifactFilter) {
		return _modelCacheIndex.getArtifactsOrderedByPosition(artifactFilter);
	}

	/** Defragments the data file now; the listener learns the result. */
	public void forceDefrag(IDefragManager.IDefragFinishListener listener) {
		_defragManager.forceDefrag(listener);
	}

	@Override
	public int getElementCount() {
		return _modelCacheIndex.getElementCount();
	}

	@Override
	public int getMaxArtifactId() {
		return _modelCacheIndex.getMaxArtifactId();
	}

	@Override
	public IntCollection getXMIIDsOfAllContainedArtifacts() {
		return _modelCacheIndex.getXMIIDsOfAllContainedArtifacts();
	}

	@Override
	public void readArtifacts(Collection<String> xmiIds) {
		// Every id must be a decimal integer, or a NumberFormatException is thrown before the data
		// file is opened.
		int[] ids = xmiIds.stream().mapToInt(Integer::parseInt).toArray();
		// Each call opens its own reader, which is closed when the batch is done.
		try (ArtifactReader reader = new ArtifactReader(_modelCacheIndex, getDataFile(), _outermost)) {
			reader.readBatchArtifacts(ids);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Reads every artifact of the index that is not loaded yet. */
	@Override
	public void readFullModel(String expectedModelUUID, IProgressMonitor monitor) throws IOException {
		try (ArtifactReader reader = new ArtifactReader(_modelCacheIndex, getDataFile(), _outermost)) {
			reader.readFullModel(Runtime.getRuntime().availableProcessors(), monitor);
		}
	}

	/** Writes all artifacts of the model and the full index. */
	@Override
	public void writeFullModel(MDFSerializedModelInfo modelInfos) throws IOException {
		// The writer is closed before the index file is written, so the index is only written
		// after all artifact data.
		try (ArtifactWriter writer = new ArtifactWriter(_path, _modelCacheIndex)) {
			writer.writeArtifactStream(_outermost.getRoot().subtree(), _outermost);
		}
		_modelCacheIndex.writeIndexFile(modelInfos);
	}

	/** Removes the deleted artifacts, writes the changed ones and the delta of the index. */
	@Override
	public void writeModelChanges(ModelChanges modelChanges, MDFSerializedModelInfo serializedModelInfo) throws IOException {
		// The writer closes before the transaction does. Deleted ids are handled before changed
		// ones.
		try (ISafeAutoCloseable transaction = _modelCacheIndex.writeTransaction();
				ArtifactWriter writer = new ArtifactWriter(_path, _modelCacheIndex)) {
			for (String xmiId : modelChanges.getDeletedArtifacts()) {
				writer.deleteArtifact(xmiId);
			}
			for (String xmiId : modelChanges.getChangedArtifacts()) {
				MDFObject artifact = _outermost.getElementByXmiId(xmiId);
				// Changed ids that no longer resolve to an element are skipped.
				if (artifact != null) {
					writer.writeArtifact(artifact);
				}
			}
			_modelCacheIndex.writeDeltaIndexFile(modelChanges, serializedModelInfo);
		}
		// The defrag manager is told only after the transaction has closed; an exception before
		// this skips the call.
		_defragManager.onWriteModelChanges(modelChanges);
	}

	@Override
	public void writeAllModelInformation(AdditionalModelInformation additionalModelInformation, String modelUuid) {
		try {
			_additionalModelInformationHandler.writeModelInformation(AdditionalModelInformationType.INVISIBLE_ARTIFACTS,
					additionalModelInformation.getInvisibleArtifacts(), modelUuid);
			// Invisible artifacts are always written. Scope information is written only when it is
			// present.
			if (additionalModelInformation.getScopeInformation() != null) {
				_additionalModelInformationHandler.writeScopeInformation(additionalModelInformation.getScopeInformation(), modelUuid);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The additional information of the model; null if it is missing or belongs to another model. */
	@Override
	public AdditionalModelInformation readAllModelInformation(String modelUuid) {
		try {
			return new AdditionalModelInformation(
					_additionalModelInformationHandler.readModelInformation(AdditionalModelInformationType.INVISIBLE_ARTIFACTS, modelUuid),
					_additionalModelInformationHandler.readScopeInformation(modelUuid));
		} catch (InvalidAdditionalModelFileException e) {
			// A read failure is logged and returned as null, not thrown.
			Log.logException("Additional model information of {0} cannot be read", e, _path);
			return null;
		}
	}

	@Override
	public IStreamReaderPersistenceHandler createStreamReaderPersistenceHandler(IRamcStreamHeader header) {
		// The header must be a RamcStreamHeader.
		return new StreamReaderPersistenceHandler(_outermost, this, (RamcStreamHeader) header);
	}

	@Override
	public IBranchNameHandler getBranchNameHandler() {
		return _branchNameHandler;
	}

	@Override
	public IContextMappingHandler getContextMappingHandler() {
		return _contextMappingHandler;
	}

	@Override
	public ICachePersistence cloneForTemporaryOutermost(IInternalMDFOutermostPackage outermostPackage) {
		return new RamcFilePersistenceManager(this, outermostPackage);
	}

	/** Rewrites the branch names and context mappings of the outermost package as full data. */
	@Override
	public void compressMappings(IInternalMDFOutermostPackage outermost) throws IOException {
		// The outermost package must be an MDFOutermostPackageImpl.
		MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) outermost;
		_branchNameHandler.writeAndReplaceFullData(outermostPackage.getBranchesUuid2NameMap());
		_contextMappingHandler.writeAndReplaceFullData(outermostPackage.getContextReplacementsUUIDMap());
	}

	@Override
	public void markInconsistent() {
		_modelCacheIndex.markInconsistent();
	}

	@Override
	public void executeSanityCheck(ISanityCheckResultHandler resultHandler) {
		new SanityChecker(this, resultHandler).execute();
	}

	@Override
	public Map<String, Object> getModelCacheInfos() {
		Map<String, Object> infos = new LinkedHashMap<>();
		infos.put("path", _path);
		infos.put("elementCount", getElementCount());
		infos.put("maxArtifactId", getMaxArtifactId());
		infos.put("dataFileLength", _modelCacheIndex.getCurrentFileLength());
		infos.put("freeBlocks", _modelCacheIndex.getAmountOfFreeBlocks());
		infos.put("freeBlocksSize", _modelCacheIndex.getTotalSizeOfFreeBlocks());
		infos.put("needsDefragmentation", _modelCacheIndex.needsDefragmentation());
		infos.put("inconsistent", _modelCacheIndex.isInconsistent());
		return infos;
	}

	@Override
	public void disableOrderedArtifactsCache() {
		_modelCacheIndex.disableOrderedArtifactsCache();
	}

	/** Lets the defragmentation finish and closes the index. */
	@Override
	public void close() {
		// Both null checks let close run on a manager whose init was never called.
		if (_defragManager != null) {
			_defragManager.onClose();
		}
		if (_modelCacheIndex != null) {
			_modelCacheIndex.close();
		}
	}

	@Override
	public String toString() {
		return "RamcFilePersistenceManager[" + _path + "]";
	}
}
