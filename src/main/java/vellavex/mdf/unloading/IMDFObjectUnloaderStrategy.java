package vellavex.mdf.unloading;

import org.eclipse.core.runtime.IProgressMonitor;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.unload.ArtifactUnloadCollection;

/**
 * Strategy used to detach the artifacts to unload from an outermost package.
 *
 */
public interface IMDFObjectUnloaderStrategy {
	/**
	 * Detaches any artifact scheduled for removal.
	 *
	 * @param featureUnloadCollection
	 *                 a collection containing all artifacts to unload
	 * @param monitor
	 */
	void detachMDFObjects(IInternalMDFOutermostPackage outermostPackage, final ArtifactUnloadCollection featureUnloadCollection, final IProgressMonitor monitor);
}
