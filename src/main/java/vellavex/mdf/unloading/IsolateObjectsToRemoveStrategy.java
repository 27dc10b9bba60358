/*
 * Starts from the objects to unload instead of the roots. For each one it gathers the objects it
 * links to that are not themselves scheduled for remove, then rewrites the opposite role on each
 * such neighbour so it points to a proxy. A set of (neighbour, role) pairs shared across all
 * artifacts makes each role get rewritten at most once. Marking runs first because every filter
 * reads that flag, and rewriting runs with sync containers disabled until the try block closes.
 */
package vellavex.mdf.unloading;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.utilities.Pair;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.IPersistable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureListImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import ru.jallezo.mdf.impl._MDFInternalUtil;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.unload.ArtifactUnloadCollection;

/**
 * Implementation of the {@link IMDFObjectUnloaderStrategy} interface which starts at the
 * (scheduled-for-remove) objects to be removed and replaces the links of their
 * neighbours to them by corresponding proxies.
 * <p>
 * See also {@link IsolateObjectsToKeepStrategy}, which traverses the objects to keep instead.
 *
 */
public class IsolateObjectsToRemoveStrategy extends  AbstractMDFObjectUnloaderStrategy {
	/**
	 * Standard constructor.
	 */
	public IsolateObjectsToRemoveStrategy() {
		super();
	}

	@Override
	public void detachMDFObjects(final IInternalMDFOutermostPackage outermostPackage,
			                     final ArtifactUnloadCollection artifactsToUnload,
			                     final IProgressMonitor monitor) {
		// One progress unit per artifact to unload, matched by one worked(1) call per loop pass.
		final SubMonitor subMonitor = SubMonitor.convert(monitor, artifactsToUnload.size());
		// Mark all artifacts to unload as scheduled for remove.
		markAsScheduledForRemove(artifactsToUnload.getArtifacts());
		// Records (neighbour, role) pairs already rewritten; the artifact count is only a starting
		// capacity.
		final Set<Pair<MDFObject, String>> processedArtifacts = new HashSet<>(artifactsToUnload.size());

		// Sync containers are disabled while the references are replaced.
		try (final MDFAutoCloseable sysAutoCloseable = outermostPackage.execWithDisabledSyncContainers()) {
			// Iterates a snapshot, so the loop is unaffected if the collection changes during
			// replacement.
			for (final MDFObject artifactToUnload : new ArrayList<>(artifactsToUnload.getArtifacts())) {
				subMonitor.worked(1);
				replaceArtifactWithProxy(artifactToUnload, artifactsToUnload, processedArtifacts);
			}
		}
	}

	private void replaceArtifactWithProxy(final MDFObject artifactToUnload,
			                              final ArtifactUnloadCollection artifact2ProxyMap,
			                              final Set<Pair<MDFObject, String>> processedArtifacts) {
		// Collect the neighbourhood first, the references are changed afterwards.
		final List<Pair<MDFObject, String>> neighbourHood = new ArrayList<>();
		/*
		 *  Get name of the opposite role and iterate over all MDFObjects that have
		 *  references to the artifact and prepare for execution
		 */
		for (final MDFReference reference : artifactToUnload.mdfReferences(MDFReferenceIteratorKind.ALL, false)) {
			@SuppressWarnings("null")
			final Iterator<MDFObject> iterator = reference.iterator();
			while (iterator.hasNext()) {
				final MDFObject mdfObject = iterator.next();
				// Neighbours that are being unloaded themselves are skipped; their links are not
				// rewritten.
				if (!((GMDObject) mdfObject).isScheduledForRemove()) {
					final MDFRelationInfo relationInfo = reference.getRelationInfo();
					final String oppositeRoleName = relationInfo.getOppositeRoleName();
					neighbourHood.add(new Pair<>(mdfObject, oppositeRoleName));
				}
			}
		}

		// Rewriting only after collecting keeps the reference iterators above from seeing changes
		// made by replace.
		for (final Pair<MDFObject, String> pair : neighbourHood) {
			final MDFObject currentArtifact = pair.getValue1();
			final String oppositeRoleName = pair.getValue2();

			// add returns false for a pair already handled. For example, if two unloaded objects
			// sit in the same list of one neighbour, the first replace swaps both, and the second
			// artifact's visit finds the pair and skips it.
			if (processedArtifacts.add(new Pair<>(currentArtifact, oppositeRoleName))) {
				replace(artifact2ProxyMap, currentArtifact, oppositeRoleName);
			}
		}
 	}

	/**
	 * Reads the neighbour's role back and swaps any scheduled-for-remove target, single or in a
	 * list, for its proxy; other values are left unchanged.
	 */
	protected void replace(final ArtifactUnloadCollection artifact2ProxyMap, final MDFObject currentArtifact, final String oppositeRoleName) {
		final Object value = currentArtifact.mdfGetValue(oppositeRoleName);

		if (value instanceof final MDFObjectImpl artifact) {
			if (artifact.isScheduledForRemove()) {
				final AbstractMDFObjectProxy proxy = artifact2ProxyMap.getOrCreateProxy(artifact);
				_MDFInternalUtil.mdfInternalSetValue((MDFObjectImpl) currentArtifact, oppositeRoleName, proxy);
			}
		}
		else if (value instanceof final MDFFeatureListImpl mdfFeatureList) {
			if (mdfFeatureList.isDetached()) {
				return;
			}

			final ListIterator<Object> listIterator = mdfFeatureList.internalListIterator();
			while (listIterator.hasNext()) {
				@SuppressWarnings("null")
				final Object object = listIterator.next();

				if (object instanceof MDFObjectImpl && ((IPersistable) object).isScheduledForRemove()) {
					final AbstractMDFObjectProxy proxy = artifact2ProxyMap.getOrCreateProxy((MDFObject) object);
					listIterator.set(proxy);
					mdfFeatureList.setHasProxies(true);
				}
			}
		}
	}
}
