package vi.mdf.nodsl.modeling.internal.lazyloading;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Hears of incompletely loaded artifacts that are about to be unloaded.
 */
public interface IIncompletelyLoadedArtifactsChangedListener
{
	/**
	 * Called before the artifact is unloaded and replaced by a proxy.
	 */
	void artifactAboutToUnload(MDFObject artifact);
}
