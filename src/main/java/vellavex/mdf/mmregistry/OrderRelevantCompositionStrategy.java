package vellavex.mdf.mmregistry;

import vellavex.mdf.artifactgrouping.ArtifactGroup;
import vellavex.mdf.artifactgrouping.IArtifactGroup;
import vellavex.mdf.artifactgrouping.IArtifactGroupingStrategy;
import vellavex.mdf.artifactgrouping.LeafGroup;

import java.util.Collections;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Uses all Compositions as Artifacts, which are marked in the metamodel to have an relevant order in the containing object. This means, it does 
 * not merely gather all children, but creates one group per order relevant composite reference of the parent.
 */
public final class OrderRelevantCompositionStrategy implements IArtifactGroupingStrategy<IArtifactGroup<MDFObject>> {

    /**
     * The strategy holds no state, so one shared instance serves all callers.
     */
    public static final OrderRelevantCompositionStrategy INSTANCE = new OrderRelevantCompositionStrategy();

    private OrderRelevantCompositionStrategy() {
    }

    @Override
    public IArtifactGroup<IArtifactGroup<MDFObject>> groupChildren(MDFObject parent) {
        ArtifactGroup<MDFObject> group = new ArtifactGroup<>();
        // Unlike the natural strategy, every composite reference is examined, but only order
        // relevant ones become groups.
        for (MDFReference reference : parent.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false)) {
            MDFRelationInfo relationInfo = reference.getRelationInfo();
            if (relationInfo.isToTargetOrderRelevant()) {
                // The lambda produces a fresh iterator over the reference on each call, so the
                // group can be iterated more than once and reflects the reference's current
                // content.
                group.add(new LeafGroup(GroupingType.ORDER_RELEVANT_COMPOSITION, Collections.singleton(relationInfo), () -> reference.iterator()));
            }
        }
        return group;
    }
}
