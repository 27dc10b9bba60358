package vi.mdf.nodsl.modeling.internal.modelcache;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.elredor.generalStore.model.MDFIncompatibleModelCacheException;

import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import ru.jallezo.mdf.impl.MDFSerializedModelInfo;
import vellavex.utilities.collections.IntCollection;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * The store behind a random-access model cache (files, or memory): writes the whole model or its
 * changes, reads artifacts back into the outermost package, and keeps branch names, context
 * mappings and the additional model information (scope, invisible artifacts).
 */
public interface ICachePersistence extends AutoCloseable
{
	/** Opens the store; called before {@link #prepare}. */
	void init();

	/** Checks that the stored model fits the format and serial version; throws if not. */
	void prepare(ISerializedModelInfoChecker<?> serializedModelInfoChecker, long formatVersion, long serialVersion)
			throws MDFIncompatibleModelCacheException;

	/** True when the store holds a model. */
	boolean isPersisted();

	Path getPath();

	/**
	 * The number of elements in the store.
	 */
	int getElementCount();

	/**
	 * The highest artifact id in the store.
	 */
	int getMaxArtifactId();

	/**
	 * The XMI ids of all stored artifacts, as ints.
	 */
	IntCollection getXMIIDsOfAllContainedArtifacts();

	/** Reads the artifacts with these XMI ids into the outermost package. */
	void readArtifacts(Collection<String> xmiIds);

	/** Reads the whole model (which must be the model expectedModelUUID). */
	void readFullModel(String expectedModelUUID, IProgressMonitor monitor) throws IOException;

	/**
	 * Writes the whole model; modelInfos is stored as its serialized model info.
	 */
	void writeFullModel(MDFSerializedModelInfo modelInfos) throws IOException;

	/**
	 * Writes only the changed and deleted artifacts of modelChanges, together with the serialized
	 * model info.
	 */
	void writeModelChanges(ModelChanges modelChanges, MDFSerializedModelInfo serializedModelInfo) throws IOException;

	/**
	 * Writes the scope and invisible-artifact information of the model modelUuid.
	 */
	void writeAllModelInformation(AdditionalModelInformation additionalModelInformation, String modelUuid);

	/**
	 * Reads back what writeAllModelInformation stored for modelUuid.
	 */
	AdditionalModelInformation readAllModelInformation(String modelUuid);

	/** The handler that stores the artifacts of a model cache stream while it is read. */
	IStreamReaderPersistenceHandler createStreamReaderPersistenceHandler(IRamcStreamHeader header);

	IBranchNameHandler getBranchNameHandler();

	IContextMappingHandler getContextMappingHandler();

	/** The same store, for a temporary copy of the outermost package. */
	ICachePersistence cloneForTemporaryOutermost(IInternalMDFOutermostPackage outermostPackage);

	/** Rewrites the branch name and context mappings in compact form. */
	void compressMappings(IInternalMDFOutermostPackage outermost) throws IOException;

	/** Marks the stored model as not to be trusted any more. */
	void markInconsistent();

	/**
	 * Checks the store and reports to resultHandler, which decides whether a failed check is
	 * recovered by defragmentation.
	 */
	void executeSanityCheck(ISanityCheckResultHandler resultHandler);

	/** Facts about the store, by name (for display and logs). */
	Map<String, Object> getModelCacheInfos();

	void disableOrderedArtifactsCache();

	/**
	 * Declared without a throws clause, so callers need not catch a checked exception on close.
	 */
	@Override
	void close();
}
