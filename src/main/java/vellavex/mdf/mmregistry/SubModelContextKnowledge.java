/*
 * Answers sub model context queries neutrally: there are no upstream or downstream contexts, no
 * roots and no changes, and the relation infos are null. The two collect-all methods resolve the
 * meta class proxy for the requested interface and take its full extent. They pass the extent with
 * a size estimate to a shared helper that picks a top-down or bottom-up iterator. Each returned
 * Iterable builds a fresh iterator on every call, so it can be walked more than once.
 */
package vellavex.mdf.mmregistry;

import vellavex.log.Log;
import vellavex.mdf.submodelcontext.MDFMetamodelBottomUpIterator;
import vellavex.mdf.submodelcontext.MDFMetamodelTopDownIterator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Standard implementation of {@link ISubModelContextKnowledge}.
 * 
 * For getAllOfClass and getAllOfType the iteration strategy is not chosen by the real type of the object (the method parameter), 
 * but by the estimated total count of elements for the requested type.
 */
public class SubModelContextKnowledge implements ISubModelContextKnowledge {

    private static final int ALL_OF_TYPE_BOTTOM_UP_LIMIT = 200_000;

    public Collection<? extends MDFObject> collectUpstreams(MDFObject subModelContext, int depth) {
        return Collections.emptySet();
    }

    public Collection<? extends MDFObject> collectDownstreams(MDFObject subModelContext, int depth) {
        return Collections.emptySet();
    }

    public <T extends MDFObject> Iterable<T> collectAllOfType(Class<T> type, MDFObject subModelContext, boolean upstream, boolean preferLocal,
            Predicate<? super T> filter) {
        Collection<? extends MDFObject> upstreams = Collections.emptySet();
        if (upstream) {
            // In this class collectUpstreams always returns an empty set, so without an override
            // the context set holds only the given context.
            upstreams = collectUpstreams(subModelContext, 0);
        }
        MDFOutermostPackage outermostPackage = subModelContext.mdfGetOutermostPackage();
        MDFClass<T> metaObjectProxy = outermostPackage.getMetaObjectProxyFromInterface(type);
        Collection<T> allOfType = metaObjectProxy.refAllOfType();
        // Uses the collection's own estimate instead of counting. The cast requires refAllOfType
        // to return an MDFAllTypeCollection, otherwise a ClassCastException is thrown.
        int estimatedSize = ((MDFAllTypeCollection) allOfType).getEstimatedSize();
        return returnFilteredIterator(type, subModelContext, preferLocal, filter, upstreams, allOfType, estimatedSize);
    }

    public <T extends MDFObject> Iterable<T> collectAllOfClass(Class<T> type, MDFObject subModelContext, boolean upstream, boolean preferLocal,
            Predicate<? super T> filter) {
        Collection<? extends MDFObject> upstreams = Collections.emptySet();
        if (upstream) {
            upstreams = collectUpstreams(subModelContext, 0);
        }
        MDFOutermostPackage outermostPackage = subModelContext.mdfGetOutermostPackage();
        MDFClass<T> metaObjectProxy = outermostPackage.getMetaObjectProxyFromInterface(type);
        Collection<T> allOfClass = metaObjectProxy.refAllOfClass();
        // Unlike collectAllOfType, the size of the class extent is taken exactly with size().
        int estimatedSize = allOfClass.size();
        return returnFilteredIterator(type, subModelContext, preferLocal, filter, upstreams, allOfClass, estimatedSize);
    }

    // If the estimated size is higher than 200000 (the limit for bottom up), use top down iteration.
    private <T extends MDFObject> Iterable<T> returnFilteredIterator(Class<T> type, MDFObject subModelContext, boolean preferLocal,
            Predicate<? super T> filter, Collection<? extends MDFObject> upstreams, Collection<T> allOfClass, int estimatedSize) {
        // Holds the upstream contexts plus the given one; the hash set drops the given context if
        // it is also among the upstreams.
        Set<MDFObject> subModelContexts = new HashSet<>(upstreams);
        subModelContexts.add(subModelContext);
        // Example: an estimate of 250,000 exceeds the limit and uses the top-down iterator, which
        // receives the type rather than the extent. Exactly 200,000 still uses the bottom-up
        // iterator over the collected extent.
        if (estimatedSize > ALL_OF_TYPE_BOTTOM_UP_LIMIT) {
            // With preferLocal set, the given context is passed as the second iterator argument;
            // otherwise null is passed there.
            if (preferLocal) {
                return () -> new MDFMetamodelTopDownIterator<T>(subModelContexts, subModelContext, type, filter);
            } else {
                return () -> new MDFMetamodelTopDownIterator<T>(subModelContexts, null, type, filter);
            }
        } else {
            if (preferLocal) {
                return () -> new MDFMetamodelBottomUpIterator<T>(subModelContexts, subModelContext, allOfClass, filter);
            } else {
                return () -> new MDFMetamodelBottomUpIterator<T>(subModelContexts, null, allOfClass, filter);
            }
        }
    }

    @Override
    public MDFObject getSubModelContextRoot(MDFObject mdfObject) {
        // Always null here, and isSubModelContextRoot below is always false, so no object is
        // treated as a root.
        return null;
    }

    public boolean isChangedInSubmodel(MDFObject subModelObject) {
        return false;
    }

    public MDFRelationInfo getUpstreamRelationInfo() {
        Log.warning("no upstream relation available");
        return null;
    }

    public MDFRelationInfo getDownstreamRelationInfo() {
        Log.warning("no downstream relation available");
        return null;
    }

    // these method assume a 0..1 cardinality on the upstream / downstream side and go to the target, if the source is of the right type 
    public MDFObject getUpstreamPackageFor(MDFObject mdfObject) {
        // Both relation infos are null in this class, so both package lookups log a warning and
        // return null.
        return (MDFObject) getRelated(mdfObject, getUpstreamRelationInfo());
    }

    public MDFObject getDownstreamPackageFor(MDFObject mdfObject) {
        return (MDFObject) getRelated(mdfObject, getDownstreamRelationInfo());
    }

    private Object getRelated(MDFObject mdfObject, MDFRelationInfo relation) {
        // The value named by the relation is read only when the object is an instance of the
        // relation's feature type; a null relation or an object of another type yields null.
        if (relation != null && relation.getFeatureType().isInstance(mdfObject)) {
            return mdfObject.mdfGetValue(relation.getName());
        }
        return null;
    }

    @Override
    public boolean isSubModelContextRoot(MDFObject mdfObject) {
        return false;
    }

    public boolean isInCommonModelArea(MDFObject artifact) {
        return false;
    }

}
