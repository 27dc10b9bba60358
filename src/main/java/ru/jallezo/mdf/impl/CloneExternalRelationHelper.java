/*
 * Decides whether one external relation of a source object is copied during a clone. It walks a
 * fixed order of checks against the relation's metadata and the clone environment, and earlier
 * checks win. A type-of relation with type-of copying turned on is copied at once. A deny tag that
 * is honored can be overridden only by the clone callback. Several structural and sync conditions
 * then veto copying before a force-copy context can allow it. Only after all of these does the
 * callback, or else the destination, copy-external and no-lock settings, give the answer.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.IRelationCloneCallback;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;

public class CloneExternalRelationHelper {

    private CloneExternalRelationHelper() {
        //Utility class
    }


    /**
     * Returns true to copy the relation; target may be any value, and the MDFObject-specific
     * checks apply only when it is one.
     */
    public static boolean cloneExternalRelation(
            MDFObjectImpl source,
            MDFRelationInfo relationInfo,
            Object target,
            CloneEnvironment cloneEnvironment) {

        if (isTypeOf(relationInfo, cloneEnvironment)) {
            return true;
        }

        // When the deny tag is present and honored, only the callback can allow copying, and
        // without a callback the answer is false; no later check is reached.
        if (considerDenyRelationCopyContext(relationInfo, cloneEnvironment)) {
            return handleDenyRelationCopyContext(source, relationInfo, target, cloneEnvironment);
        }

        // Any one of these conditions vetoes copying, even when a force-copy context would
        // otherwise allow it.
        if (isStructureSyncRelation(relationInfo)
            || isTriggeredBySync(target, cloneEnvironment)
            || isMultipleTypeOf(relationInfo, cloneEnvironment)
            || isNonFinalizableServerManaged(relationInfo)
        ) {
            return false;
        }

        // depends on the force copy context of the target association end
        if (isForceCopyContext(relationInfo, cloneEnvironment)) {
            return true;
        }

        // Such relations are copied unless the environment only fills open association sets.
        if (isRelationHandledLikeTypeOfForCloneAndSync(source, relationInfo, target)) {
            return !cloneEnvironment._onlyFillOpenAssociationSet;
        }


        IMDFMetamodelMetadata.DomainMetaClassType sourceType = source.getDomainMetaClassType();
        // Stays false for targets that are not MDFObject, which then need _copyExternalRelations
        // to be copied. Example: with no foreign destination, external-relation copying off and
        // this flag true, the result is true; with a foreign destination it is false whatever the
        // flags.
        boolean cloneRelationNoLock = false;
        if (target instanceof MDFObject) {
            IMDFMetamodelMetadata.DomainMetaClassType targetType = ((MDFObjectImpl) target).getDomainMetaClassType();
            // Prüfen ob die Sperre des Targets nicht angefordert werden soll.
            cloneRelationNoLock = source.mdfIsCloneExternalRelationIfTargetNeedsNoLock(
                    relationInfo,
                    cloneEnvironment,
                    relationInfo.getName(),
                    sourceType, targetType
            );
            //nur wenn eine callback Implementierung übergeben wurde, kann dies abgefragt werden.
            IRelationCloneCallback relationCloneCallback = cloneEnvironment.getRelationCloneCallback();
            // Once a callback exists, its answer is final and overrides the no-lock result
            // computed above.
            if (relationCloneCallback != null && target instanceof MDFObject) {
                return relationCloneCallback.cloneExternalRelation(source, (MDFObject) target, relationInfo.getName());

            }
        }

        // we are allowed to copy externalRelations,
        // if we are not copying to a foreign destination and relation is marked explicitly
        return ((!cloneEnvironment._foreignDestinationOutermostPackage
            && (cloneEnvironment._copyExternalRelations
            || cloneRelationNoLock
        ))
        );
    }

    private static boolean isNonFinalizableServerManaged(MDFRelationInfo relationInfo) {
        return relationInfo.isNonFinalizableServerManaged();
    }

    private static boolean isRelationHandledLikeTypeOfForCloneAndSync(MDFObjectImpl source, MDFRelationInfo relationInfo, Object target) {
        return source.isRelationHandledLikeTypeOfForCloneAndSync(target, relationInfo.getName());
    }

    private static boolean isForceCopyContext(MDFRelationInfo relationInfo, CloneEnvironment cloneEnvironment) {
        // Requires both the environment flag and a target association end marked as force-copy.
        return cloneEnvironment._considerForceCopyContext && relationInfo.isToTargetIsForceCopyContext();
    }

    private static boolean isMultipleTypeOf(MDFRelationInfo relationInfo, CloneEnvironment cloneEnvironment) {
        // Vetoes only within the same outermost package, and only when the opposite end is both
        // multi-valued and type-of.
        return !cloneEnvironment._foreignDestinationOutermostPackage && relationInfo.isToSourceMultiple()
            && relationInfo.isToSourceIsTypeOf();
    }

    private static boolean isStructureSyncRelation(MDFRelationInfo relationInfo) {
        return relationInfo.isStructureSyncRelation();
    }

    private static boolean isTriggeredBySync(Object target, CloneEnvironment cloneEnvironment) {
        // Vetoes a sync-triggered clone within the same package when the clone's future parent and
        // the target share a nearest common parent that is reused; if they have no common parent,
        // there is no veto.
        if (cloneEnvironment._triggeredBySync && !cloneEnvironment._foreignDestinationOutermostPackage && target instanceof MDFObject) {
            MDFObject nearestCommonParent = MDFObjectUtil.findNearestCommonParent(cloneEnvironment._futureParentForClone, (MDFObject) target);
            return nearestCommonParent != null && MDFObjectUtil.isReUsed(nearestCommonParent);
        }
        return false;
    }

    private static boolean handleDenyRelationCopyContext(MDFObjectImpl source, MDFRelationInfo relationInfo, Object target, CloneEnvironment cloneEnvironment) {
        IRelationCloneCallback relationCloneCallback = cloneEnvironment.getRelationCloneCallback();
        if (relationCloneCallback != null && target instanceof MDFObject) {
            // The callback may allow a relation that carries the deny tag; without a callback, or
            // for a non-MDFObject target, the tag blocks copying.
            return relationCloneCallback.overrideDenyCloneExternalRelationTag(source, (MDFObject) target, relationInfo);
        }
        return false;
    }


    private static boolean considerDenyRelationCopyContext(MDFRelationInfo relationInfo, CloneEnvironment cloneEnvironment) {
        // The tag alone does not block copying; the environment must also ask for the tag to be
        // considered.
        return relationInfo.getAssociationEndTags().contains(MDFTag.DENY_RELATION_COPY_CONTEXT)
            && cloneEnvironment._considerDenyRelationCopyContext;
    }

    private static boolean isTypeOf(MDFRelationInfo relationInfo, CloneEnvironment cloneEnvironment) {
        return relationInfo.isToTargetIsTypeOf() && cloneEnvironment._copyIsTypeOfRelations;
    }



}
