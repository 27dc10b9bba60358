/*
 * Walks the containment tree from each root of the outermost package, skipping objects scheduled
 * for remove. In each kept object it swaps every single-valued or list-valued reference to a
 * scheduled-for-remove object for a proxy taken from the unload collection. Marking must happen
 * first, because every check in the walk reads that flag. Progress is reported in two jumps: ten
 * of the hundred units after marking, and the rest after the walk.
 */
package vellavex.mdf.unloading;

import vellavex.mdf.AbstractMDFObjectProxy;

import com.elredor.generalStore.model.IPersistable;

import java.util.ListIterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl._MDFInternalUtil;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.unload.ArtifactUnloadCollection;

/**
 * Implementation of the {@link IMDFObjectUnloaderStrategy} interface which traverses
 * the objects to keep, starting at the roots of the outermost package, and replaces
 * any link to a scheduled-for-remove object by a corresponding proxy.
 *
 */
public class IsolateObjectsToKeepStrategy extends AbstractMDFObjectUnloaderStrategy {
	public IsolateObjectsToKeepStrategy() {
	}

	@Override
	public void detachMDFObjects(final IInternalMDFOutermostPackage outermostPackage, final ArtifactUnloadCollection artifactsToUnload, final IProgressMonitor monitor) {
		final SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

		// Mark all artifacts to unload as scheduled for remove.
		markAsScheduledForRemove(artifactsToUnload.getArtifacts());
		subMonitor.setWorkRemaining(90);

		for (final MDFObject root : outermostPackage.getRoots()) {
			replaceArtifactToUnloadWithProxy((MDFObjectImpl) root, artifactsToUnload);
		}
		subMonitor.setWorkRemaining(0);
	}

	private static void replaceArtifactToUnloadWithProxy(final MDFObjectImpl currentArtifact,
			                                             final ArtifactUnloadCollection artifact2Proxy) {
		// The subtree of a scheduled object is not visited, so only objects still reachable
		// through kept containers are rewritten.
		if (currentArtifact.isScheduledForRemove()) {
			return;
		}

		// A single-valued target is swapped through the internal setter; a multi-valued role
		// yields a feature list that is patched in place.
		for (final MDFReference mdfReference : currentArtifact.mdfReferences(MDFReferenceIteratorKind.ALL, false)) {
			final Object value = mdfReference.getTarget();
			if (value instanceof final MDFObjectImpl artifact) {
				if (artifact.isScheduledForRemove()) {
					final AbstractMDFObjectProxy proxy = artifact2Proxy.getOrCreateProxy(artifact);
					_MDFInternalUtil.mdfInternalSetValue(currentArtifact, mdfReference.getRoleName(), proxy);
				}
			}
			else if (value instanceof final MDFFeatureListImpl mdfFeatureList) { // Multiple
			    handleMultiRelation(mdfFeatureList, artifact2Proxy);
			}
 		}

		// Recursion follows composite children only, so an object reached only through
		// non-composite references is rewritten only if it also sits under a root's containment
		// tree.
		for (final MDFReference mdfReference : currentArtifact.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false)) {
			for (final MDFObject child : mdfReference) {
				final MDFObjectImpl mdfChild = (MDFObjectImpl) child;
				replaceArtifactToUnloadWithProxy(mdfChild, artifact2Proxy);
			}
		}
	}

	private static void handleMultiRelation(final MDFFeatureListImpl featureList, final ArtifactUnloadCollection artifact2Proxy) {
		if (featureList.isDetached()) {
			return;
		}
		// The iterator's set replaces the element at the current position, so the list keeps its
		// order and length.
		final ListIterator<Object> listIterator = featureList.internalListIterator();
		boolean atLeastOneProxy = false;

		while (listIterator.hasNext()) {
			final Object object = listIterator.next();

			if (object instanceof MDFObjectImpl && ((IPersistable) object).isScheduledForRemove()) {
				atLeastOneProxy = true;
				final MDFObject artifact = (MDFObject) object;
				final AbstractMDFObjectProxy proxy = artifact2Proxy.getOrCreateProxy(artifact);
				listIterator.set(proxy);
			}
		}

		// The proxy flag is set once, and only when at least one element was swapped.
		if (atLeastOneProxy) {
			featureList.setHasProxies(true);
		}
	}
}
