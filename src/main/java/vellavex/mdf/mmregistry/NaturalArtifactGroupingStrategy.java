/*
 * Splits a parent's composite children into one leaf group per meta class, keeping only children
 * reached through a relation in the configured set. Children are first bucketed by meta class. The
 * buckets are then split by size, with each part sorted, and the large part is added before the
 * small one. An empty parent yields an empty group.
 */
package vellavex.mdf.mmregistry;

import vellavex.mdf.artifactgrouping.ArtifactGroup;
import vellavex.mdf.artifactgrouping.IArtifactGroup;
import vellavex.mdf.artifactgrouping.IArtifactGroupingStrategy;
import vellavex.mdf.artifactgrouping.LeafGroup;
import vellavex.utilities.collections.MultiValueSetMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.reflect.RefBaseObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Groups the children reached via the natural composite relations by their meta class.
 * Meta classes with more than 100 children come first, each list sorted by the NLS name of the meta class.
 */
public class NaturalArtifactGroupingStrategy implements IArtifactGroupingStrategy<IArtifactGroup<MDFObject>> {

    /**
     * Used both as the filter on composite references and as the relation set handed to every
     * created leaf group; it is stored as given, not copied.
     */
    private Set<MDFRelationInfo> _naturalCompositeRelations;

    public NaturalArtifactGroupingStrategy(Set<MDFRelationInfo> naturalCompositeRelations) {
        _naturalCompositeRelations = naturalCompositeRelations;
    }

    @Override
    public ArtifactGroup<MDFObject> groupChildren(MDFObject parent) {
        ArtifactGroup<MDFObject> group = new ArtifactGroup<>();
        // A reference passes only if its relation info is in the configured set, so children of
        // other composite relations are skipped.
        Iterable<MDFObject> children = new MDFReferenceIterable(parent.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false),
                reference -> _naturalCompositeRelations.contains(reference.getRelationInfo()));
        // Values are sets, so a child reached through two natural relations still counts once for
        // its meta class.
        MultiValueSetMap<MDFClass<?>, MDFObject> metaClassesToChildren = new MultiValueSetMap<>();
        for (MDFObject child : children) {
            metaClassesToChildren.put(child.mdfGetClass(), child);
        }
        List<MDFClass<?>> groupedClasses = new ArrayList<>();
        List<MDFClass<?>> flatClasses = new ArrayList<>();
        for (Map.Entry<MDFClass<?>, Set<MDFObject>> entry : metaClassesToChildren.entrySet()) {
            // The bound is strict: a meta class with 101 children is placed first, while one with
            // exactly 100 stays among the flat classes.
            if (entry.getValue().size() > 100) {
                groupedClasses.add(entry.getKey());
            } else {
                flatClasses.add(entry.getKey());
            }
        }
        // Sorting the two lists separately keeps every large bucket ahead of every small one,
        // whatever their names.
        Collections.sort(groupedClasses, Comparator.comparing(RefBaseObject::refNLSName));
        Collections.sort(flatClasses, Comparator.comparing(RefBaseObject::refNLSName));
        for (MDFClass<?> metaClass : groupedClasses) {
            group.add(new LeafGroup(GroupingType.NATURAL, _naturalCompositeRelations, metaClassesToChildren.get(metaClass)));
        }
        for (MDFClass<?> metaClass : flatClasses) {
            group.add(new LeafGroup(GroupingType.NATURAL, _naturalCompositeRelations, metaClassesToChildren.get(metaClass)));
        }
        return group;
    }

}
