/*
 * IModelCacheAccess implementation that does no work: every void method returns at once, and every
 * query returns null, false or 0. It can stand wherever a model cache access object is required
 * but no cache is wanted.
 */
package ru.jallezo.mdf.impl.modelcache;

import com.elredor.generalStore.model.MDFIncompatibleModelCacheException;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.modelcache.IArtifactCacheAccess;
import vi.mdf.nodsl.modeling.internal.modelcache.IModelCacheAccess;
import vi.mdf.nodsl.modeling.internal.modelcache.IModelCacheReadStreamHook;
import vi.mdf.nodsl.modeling.internal.modelcache.ISanityCheckResultHandler;
import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;
import vi.mdf.nodsl.modeling.internal.serialization.SerializationConfiguration;
import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;

public class DummyModelCacheAccess implements IModelCacheAccess {

    @Override
    public void close() {
    }

    @Override
    public void loadModelCache(ISerializedModelInfoChecker<?> serializedModelInfoChecker) throws MDFIncompatibleModelCacheException {
    }

    @Override
    public Path getModelCacheDirectory() {
        // Callers get null rather than a path and must handle the case of no directory.
        return null;
    }

    @Override
    public boolean isTimesliceSupport() {
        return false;
    }

    @Override
    public int getCachedElementSize() {
        // Reports an empty cache, which matches exists() returning false.
        return 0;
    }

    @Override
    public IArtifactCacheAccess getArtifactCacheAccess() {
        // No artifact cache access exists, so null is returned.
        return null;
    }

    @Override
    public void loadModelFromFile(String expectedModelUUID, IProgressMonitor monitor) {
    }

    @Override
    public void loadModelFromStream(InputStream stream, IProgressMonitor monitor) {
    }

    @Override
    public void loadModelFromStream(InputStream stream,
            IModelCacheReadStreamHook hook,
            IReadModelListener replaceProxyListener,
            IReadModelListener streamedArtifactListener,
            IProgressMonitor monitor,
            boolean isForModelInitialize) {
    }

    @Override
    public void writeModelChanges(ModelChanges modelChanges, SerializationConfiguration configuration) {
    }

    @Override
    public void writeAdditionalInformation() {
    }

    @Override
    public void writeFullModel(SerializationConfiguration configuration) {
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public IModelCacheAccess createModelCacheAccessClone(IInternalMDFOutermostPackage tempOutermost) {
        // No clone is produced. Callers receive null for any temporary outermost package.
        return null;
    }

    @Override
    public void executeSanityCheck(ISanityCheckResultHandler resultHandler) {
    }

    @Override
    public Map<String, Object> getPersistenceModelCacheInfos() {
        // Returns null rather than an empty map.
        return null;
    }

    @Override
    public void disableOrderedArtifactsCache() {
    }

    @Override
    public void assureMappingsSaved() {
    }
}
