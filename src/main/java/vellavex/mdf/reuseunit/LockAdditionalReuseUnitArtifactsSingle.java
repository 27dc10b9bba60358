/*
 * Collects, for each reuse unit among the objects to be locked, its core and boundary integrations
 * together with all their descendants, so that these are locked along with the unit. The static
 * helper does the work and is shared with the tree variant, while this component reports itself as
 * a single lock.
 */
package vellavex.mdf.reuseunit;

import vellavex.mdf.lock.IAdditionalArtifactsToLock;
import vellavex.utilities.collections.HashSet;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;

import javax.jmi.reflect.RefObject;

import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;

/**
 * This class handles the additional locking mechanism for the Reuse Unit meta model
 */
@Component
public class LockAdditionalReuseUnitArtifactsSingle implements IAdditionalArtifactsToLock {

	@Override
	public Collection<? extends MDFObject> getAdditionalObjects(
			final Collection<? extends MDFObject> objectsToLock, final boolean includeContainedObjects) {
		// Delegates to the shared helper; the same objects come back whatever the second argument
		// is.
		return getObjectsToLock(objectsToLock);
	}

	/**
	 *
	 * @param objectsToLock The objects which are to be locked.
	 * @return content of Reuse Unit Core/Boundary Integrations
	 */
	@SuppressWarnings("unchecked")
	static Collection<? extends MDFObject> getObjectsToLock(final Collection<? extends MDFObject> objectsToLock) {
		Collection<MDFObject> result = new HashSet<MDFObject>();

		for (MDFObject refObject : objectsToLock) {
			// Objects that are not reuse units add nothing, so an input without any reuse unit
			// yields an empty result.
			if (refObject instanceof MDFReuseUnit) {

				// Either integration may be null; each one is checked on its own, so a unit with
				// only a boundary integration still contributes it.
				MDFReuseUnitCoreIntegration reuseUnitCoreIntegration = ((MDFReuseUnit) refObject)
						.mdfGetCoreIntegration();
				MDFReuseUnitBoundaryIntegration reuseUnitBoundaryIntegration = ((MDFReuseUnit) refObject)
						.mdfGetBoundaryIntegration();

				/* lock the core */
				if (reuseUnitCoreIntegration != null) {
					HashSet<MDFObject> children = new HashSet<MDFObject>();
					// The utility is given a fresh set to collect the integration's descendants
					// into.
					MDFObjectUtil.getAllChildrenRecursive((RefObject) reuseUnitCoreIntegration, children);
					// The integration itself is added as well as its descendants.
					result.add((MDFObject) reuseUnitCoreIntegration);
					result.addAll(children);
				}

				/* lock the boundary */
				if (reuseUnitBoundaryIntegration != null) {
					HashSet<MDFObject> children = new HashSet<MDFObject>();
					MDFObjectUtil.getAllChildrenRecursive((RefObject) reuseUnitBoundaryIntegration, children);
					result.add((MDFObject) reuseUnitBoundaryIntegration);
					result.addAll(children);
				}
			}
		}

		// The input objects themselves are not part of the result.
		return result;
	}

	@Override
	public boolean isSingleLock() {
		return true;
	}
}
