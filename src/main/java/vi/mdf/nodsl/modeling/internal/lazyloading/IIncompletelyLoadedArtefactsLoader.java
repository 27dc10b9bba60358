package vi.mdf.nodsl.modeling.internal.lazyloading;

import java.util.Collection;
import java.util.function.Predicate;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Loads incompletely loaded artifacts of lazily loaded classes from the database and unloads
 * them again (replaces them by proxies).
 */
public interface IIncompletelyLoadedArtefactsLoader
{
	/** Unloads all completely loaded artifacts of lazily loaded classes. */
	void unloadCachedArtefacts();

	/** Unloads the completely loaded artifacts that the filter accepts. */
	void unloadCachedArtefacts(Predicate<MDFObject> fillUnloadFilter);

	/** Unloads the given artifacts. */
	void unloadCachedArtefacts(Collection<? extends MDFObject> roots);

	/**
	 * Loads one artifact completely; the status reports the outcome.
	 */
	IStatus loadCachedArtefact(MDFObject artifact, IProgressMonitor progressMonitor);

	/**
	 * Loads every incompletely loaded artifact completely.
	 */
	IStatus loadAllCachedArtefacts(IProgressMonitor progressMonitor);

	/**
	 * Loads the given artifacts completely, reporting progress on the monitor.
	 */
	IStatus loadCachedArtefacts(Collection<MDFObject> artifacts, IProgressMonitor progressMonitor);

	/** Loads the artifacts completely without removing them from the set of incomplete ones. */
	IStatus loadCachedArtefactsTemporarily(Collection<? extends MDFObject> artifacts, IProgressMonitor progressMonitor);

	/**
	 * Registered listeners hear of each artifact before it is unloaded.
	 */
	void addCacheChangedListener(IIncompletelyLoadedArtifactsChangedListener listener);

	void removeCacheChangedListener(IIncompletelyLoadedArtifactsChangedListener listener);
}
