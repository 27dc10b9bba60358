package vi.mdf.nodsl.modeling.internal.modelcache;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import com.elredor.generalStore.model.MDFIncompatibleModelCacheException;

import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;
import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;

/**
 * The random-access model cache of an outermost package: loads the model from the cache (file or
 * stream), writes the model or its changes into it, and keeps it sane.
 */
public interface IModelCacheAccess extends AutoCloseable
{
	/** Opens the cache and checks that it fits the model. */
	void loadModelCache(ISerializedModelInfoChecker<?> serializedModelInfoChecker) throws MDFIncompatibleModelCacheException;

	/** Reads the whole model (which must be expectedModelUUID) from the cache files. */
	void loadModelFromFile(String expectedModelUUID, IProgressMonitor monitor);

	/** Reads a model cache stream into the model and the cache. */
	void loadModelFromStream(InputStream stream, IProgressMonitor monitor);

	/**
	 * Reads a model cache stream; hook may replace the stream, the listeners hear of replaced
	 * proxies and streamed artifacts (each may be null).
	 */
	void loadModelFromStream(InputStream stream, IModelCacheReadStreamHook hook, IReadModelListener replaceProxyListener,
			IReadModelListener streamedArtifactListener, IProgressMonitor monitor, boolean isForModelInitialize);

	/**
	 * Writes the whole model into the cache; configuration gives the model UUID, dynamic load and
	 * delta id.
	 */
	void writeFullModel(SerializationConfiguration configuration);

	/**
	 * Writes only the changes in modelChanges; configuration gives the header values.
	 */
	void writeModelChanges(ModelChanges modelChanges, SerializationConfiguration configuration);

	/** Writes the scope and visibility information of the model into the cache. */
	void writeAdditionalInformation();

	/** Writes the branch name and context mappings in compact form. */
	void assureMappingsSaved();

	/** True if the cache exists on disk. */
	boolean exists();

	/**
	 * The folder that holds the cache files.
	 */
	Path getModelCacheDirectory();

	/**
	 * The number of elements in the cache.
	 */
	int getCachedElementSize();

	/**
	 * Access to single artifacts and to the cache index.
	 */
	IArtifactCacheAccess getArtifactCacheAccess();

	/** True if the cache works with time slices (server mode). */
	boolean isTimesliceSupport();

	/**
	 * Checks the cache. On a failed check, resultHandler decides between recovery by
	 * defragmentation and giving up the cache.
	 */
	void executeSanityCheck(ISanityCheckResultHandler resultHandler);

	void disableOrderedArtifactsCache();

	/** Facts about the cache persistence, by name. */
	Map<String, Object> getPersistenceModelCacheInfos();

	/** The same cache for another (temporary) outermost package. */
	IModelCacheAccess createModelCacheAccessClone(IInternalMDFOutermostPackage tempOutermost);

	/**
	 * Declared without a throws clause, so callers need not catch a checked exception on close.
	 */
	@Override
	void close();
}
