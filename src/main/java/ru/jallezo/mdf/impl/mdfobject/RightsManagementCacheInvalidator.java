/*
 * Clears the cached rights-management state of an object, of every object in its subtree and of
 * the instances reached through instance-of references whose opposite end carries
 * EVALUATE_TYPE_AUTHORITY. invalidateHierarchical does nothing for an object whose rights
 * management is not initialized. Otherwise it walks the subtree with authority management, dynamic
 * load and scope disabled, and while the undo manager is executing it enlists an undo action that
 * invalidates again on undo.
 */
package ru.jallezo.mdf.impl.mdfobject;

import lombok.SneakyThrows;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.IAuthorityRepositoryService;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.undo.MDFInvalidateAuthorityCacheUndoAction;

public class RightsManagementCacheInvalidator {

	@SneakyThrows
	public static void runWithStatesForAuthorityInvalidation(IInternalMDFOutermostPackage outermostPackage, Runnable runnable) {
		// The three states are restored in reverse order once the runnable ends, even when it
		// throws.
		try (MDFAutoCloseable disableAuthority = outermostPackage.execWithAuthorityManagementDisabled();
				MDFAutoCloseable disableDynamicLoad = outermostPackage.execWithDynamicLoadDisabled();
				MDFAutoCloseable disableScope = outermostPackage.getMdfScopeHandler().execWithDisabledScope()) {
			runnable.run();
		}
	}

	public static void invalidateHierarchical(MDFObject mdfObject, IInternalMDFOutermostPackage outermostPackage) {
		// Only the root is tested, so if it is not initialized the subtree is not visited at all.
		if (!outermostPackage.isRightsManagementInitialized(mdfObject)) {
			return; // no invalidation needed
		}
		runWithStatesForAuthorityInvalidation(outermostPackage, () -> internalInvalidateHierarchical(mdfObject, outermostPackage));
		MDFUndoManager undoManager = outermostPackage.getUndoManager();
		if (undoManager != null && undoManager.isExecuting()) {
			// enlist a undo action which will invoke the invalidate again on undo
			outermostPackage.enlistUndo(new MDFInvalidateAuthorityCacheUndoAction(mdfObject));
		}
	}

	private static void internalInvalidateHierarchical(MDFObject mdfObject, IAuthorityRepositoryService outermostPackage) {
		// A removed root is skipped before its subtree is read.
		if (mdfObject.refIsRemoved()) {
			return;
		}
		mdfObject.subtree().forEach(o -> invalidateArtifactAndInstances(o, outermostPackage));
	}

	private static void invalidateArtifactAndInstances(MDFObject mdfObject, IAuthorityRepositoryService outermostPackage) {
		// invalidate authority cache for object itself
		outermostPackage.setRightsManagementInitialized(mdfObject, false);
		// for instances: if an authority might have changed, the roles and groups of the instances need to be invalidated again
		for (MDFReference instanceOfRef : mdfObject.mdfReferences(MDFReferenceIteratorKind.INSTANCE_OF, false)) {
			MDFRelationInfo relationInfo = instanceOfRef.getRelationInfo();
			// Instances are reset only for references whose relation reports isToSourceIsTypeOf
			// and whose opposite end carries the tag; instances behind other references keep their
			// cache.
			if (relationInfo.isToSourceIsTypeOf() && relationInfo.getOppositeRelationInfo().getAssociationEndTags()
					.contains(MDFTag.EVALUATE_TYPE_AUTHORITY)) {
				for (MDFObject instance : instanceOfRef) {
					outermostPackage.setRightsManagementInitialized(instance, false);
				}
			}
		}
	}
}
