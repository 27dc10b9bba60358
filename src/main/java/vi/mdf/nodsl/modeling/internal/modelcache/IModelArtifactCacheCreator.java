package vi.mdf.nodsl.modeling.internal.modelcache;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.ModelCacheConfiguration;

/**
 * Service that makes the persistence of the model cache of an outermost package.
 */
public interface IModelArtifactCacheCreator
{
	/**
	 * Makes the persistence of the model cache of outermostPackage, as config sets it up.
	 */
	ICachePersistence createModelArtifactCache(IInternalMDFOutermostPackage outermostPackage, ModelCacheConfiguration config);
}
