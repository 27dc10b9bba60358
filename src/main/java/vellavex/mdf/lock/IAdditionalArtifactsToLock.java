package vellavex.mdf.lock;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * OSGi service that names further artifacts to lock together with the ones locked.
 */
public interface IAdditionalArtifactsToLock {

	/**
	 * @param objectsToLock           the artifacts to lock
	 * @param includeContainedObjects whether the contained artifacts are locked too (tree lock)
	 * @return the further artifacts to lock
	 */
	Collection<? extends MDFObject> getAdditionalObjects(Collection<? extends MDFObject> objectsToLock, boolean includeContainedObjects);

	/** Whether the further artifacts get single locks (else tree locks). */
	boolean isSingleLock();
}
