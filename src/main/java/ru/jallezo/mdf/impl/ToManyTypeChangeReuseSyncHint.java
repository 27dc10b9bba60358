/*
 * Decides, during reuse synchronization, whether a relation change may be carried over to another
 * artifact. Both checks apply only to the relation whose name equals the type collection's role
 * name; any other relation is allowed.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.sync.MDFReuseSyncHint;

import java.util.Collection;
import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.container.MContainerUtil;
import vi.mdf.nodsl.modeling.util.function.ReuseOfArtifactPredicate;

/**
 * Reuse sync hint for a type change on a to-many relation.
 */
class ToManyTypeChangeReuseSyncHint implements MDFReuseSyncHint {

    private final MDFListImpl _typeCollection;
    private MDFObject _typeToLocalize;

    public ToManyTypeChangeReuseSyncHint(final MDFListImpl typeCollection, MDFObject typeToLocalize) {
        this._typeCollection = typeCollection;
        this._typeToLocalize = typeToLocalize;
    }

    @Override
    public MDFObject getSource() {
        return _typeCollection._owner;
    }

    @Override
    public boolean syncRemovalOfRelation(MDFRelationChange<?> triggeringRelationChange, MDFRelationInfo relationInfo, MDFObject sourceArtifactToSync, MDFObject targetArtifactToSync) {
        // A removal is tested only when the target is a reuse of the type being localized; in
        // every other case it is allowed.
        if (Objects.equals(_typeCollection.getRoleName(), relationInfo.getName()) //
                && targetArtifactToSync.isReuseOf(_typeToLocalize)) {
            // The scope for the test is the nearest common parent of the source's container and
            // the localized type's container.
            MContainer<?> nearestCommonParentContainerOfFutureTypeChange = MContainerUtil.findNearestCommonParentContainer(sourceArtifactToSync.mdfGetMDFContainer(), //
                    _typeToLocalize.mdfGetMDFContainer());

            // The source artifact passes only if the reuseWithEqualLRS predicate, built from the
            // collection's owner and that scope, accepts it.
            return ReuseOfArtifactPredicate.reuseWithEqualLRS(getSource(), nearestCommonParentContainerOfFutureTypeChange).test(sourceArtifactToSync);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean syncAddRelation(MDFRelationChange<?> relationChange, MDFRelationInfo relationInfo, MDFObject sourceArtifactToSync, MDFObject targetArtifactToSync) {
        // we don't allow to localize type C1 if there already is a localized type C with same reuse base
        if (Objects.equals(_typeCollection.getRoleName(), relationInfo.getName())) {
            // The value stored under the role name is cast to a collection without a check;
            // findFirst stops at the first element that the reuse predicate built from the target
            // accepts.
            Collection<MDFObject> collection = (Collection<MDFObject>) sourceArtifactToSync.mdfGetValue(relationInfo.getName());
            if (collection.stream().filter(//
                    ReuseOfArtifactPredicate.reuse(targetArtifactToSync)).findFirst().isPresent()) { //
                return false;
            }
        }
        return true;
    }

}
