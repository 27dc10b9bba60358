/*
 * Returns the same reuse-unit integration objects as the single variant by calling its static
 * helper, but reports itself as a tree lock.
 */
package vellavex.mdf.reuseunit;

import vellavex.mdf.lock.IAdditionalArtifactsToLock;

import java.util.Collection;

import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * This class handles the additional locking mechanism for the Reuse Unit meta models
 */
@Component
public class LockAdditionalReuseUnitArtifactsTree implements IAdditionalArtifactsToLock {

	@Override
	public Collection<? extends MDFObject> getAdditionalObjects(
			final Collection<? extends MDFObject> objectsToLock, final boolean includeContainedObjects) {
		final Collection<? extends MDFObject> result = LockAdditionalReuseUnitArtifactsSingle
				.getObjectsToLock(objectsToLock);
		 return result;
	}

	@Override
	public boolean isSingleLock() {
		// This flag is the only behaviour that differs from the single variant.
		return false;
	}
}
