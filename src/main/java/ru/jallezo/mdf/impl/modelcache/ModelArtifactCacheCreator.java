package ru.jallezo.mdf.impl.modelcache;

import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.impl.modelcache.persistence.file.RamcFilePersistenceManager;
import ru.jallezo.mdf.impl.modelcache.persistence.memory.HashMapCache;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.ModelCacheConfiguration;
import vi.mdf.nodsl.modeling.internal.modelcache.ICachePersistence;
import vi.mdf.nodsl.modeling.internal.modelcache.IModelArtifactCacheCreator;

@Component
public class ModelArtifactCacheCreator implements IModelArtifactCacheCreator{

	@Override
	/**
     * This method creates the in memory cache if "RAMCasHashmap" system property is set and the on disk RAMC otherwise.
     * 
     * @param outermostPackage
     *            the outermost package
     * @param config
     *            the model cache configuration
     * @return the model artifact cache
     */
	public ICachePersistence createModelArtifactCache(IInternalMDFOutermostPackage outermostPackage, ModelCacheConfiguration config) {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		boolean ramcAsHashMap = Boolean.getBoolean("RAMCasHashmap"); //$NON-NLS-1$
		if (ramcAsHashMap) {
			return new HashMapCache(outermostPackage);
		}
		return new RamcFilePersistenceManager(outermostPackage, config);
	}
}
