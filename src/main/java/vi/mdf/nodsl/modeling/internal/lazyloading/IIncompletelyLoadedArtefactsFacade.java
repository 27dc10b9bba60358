package vi.mdf.nodsl.modeling.internal.lazyloading;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The outermost package's access to artifacts of lazily loaded classes that are loaded only in
 * part: loads them completely, collects them for a reload, and takes new ones for a later unload.
 */
public interface IIncompletelyLoadedArtefactsFacade
{
	/** Remembers a new artifact of a lazily loaded class for the next unload. */
	void addToUnload(MDFObject mdfObject);

	/** Loads the artifact completely. */
	void loadCachedArtefact(MDFObject artifact, IProgressMonitor progressMonitor);

	/** Collects the artifact for {@link #reloadCollectedArtefacts}; false if it needs no reload. */
	boolean collectForReload(MDFObject mdfObject);

	/** The artifacts collected for a reload. */
	Collection<MDFObject> getReloadCollection();

	/** Loads the collected artifacts completely and empties the collection. */
	void reloadCollectedArtefacts(IProgressMonitor progressMonitor, boolean forceRemoveFromCache);
}
