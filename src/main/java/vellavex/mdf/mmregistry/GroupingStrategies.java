/*
 * Sorts the composite child relations of one model object into explicit grouping strategies and a
 * set of relations left to natural grouping. The static create method walks those relations once,
 * asking a caller-supplied factory for a strategy per relation, and the resulting object exposes
 * the explicit strategies as a set and the natural relations wrapped in a
 * NaturalArtifactGroupingStrategy.
 */
package vellavex.mdf.mmregistry;

import vellavex.mdf.CommonCoreConstants;
import vellavex.mdf.artifactgrouping.IArtifactGroup;
import vellavex.mdf.artifactgrouping.IArtifactGroupingStrategy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class GroupingStrategies
{
    private final Set<IArtifactGroupingStrategy<IArtifactGroup<MDFObject>>> _strategies;
    private final Set<MDFRelationInfo> _naturalCompositeRelations;

    private GroupingStrategies(final Set<IArtifactGroupingStrategy<IArtifactGroup<MDFObject>>> groupingStrategies, final Set<MDFRelationInfo> naturalCompositeRelations)
    {
        _strategies = groupingStrategies;
        _naturalCompositeRelations = naturalCompositeRelations;
    }

    public Set<IArtifactGroupingStrategy<IArtifactGroup<MDFObject>>> getSpecialStrategies()
    {
        return _strategies;
    }

    /**
     * Builds a new strategy on each call over the same relation set; empty when no relation fell
     * to natural grouping.
     */
    public Optional<NaturalArtifactGroupingStrategy> getNaturalStrategy()
    {
        if (_naturalCompositeRelations.isEmpty())
        {
            return Optional.empty();
        }
        else
        {
            return Optional.of(new NaturalArtifactGroupingStrategy(_naturalCompositeRelations));
        }
    }

    public static GroupingStrategies create(
        final MDFObject parent,
        final BiFunction<MDFObject, MDFRelationInfo, IArtifactGroupingStrategy<IArtifactGroup<MDFObject>>> strategyFactory)
    {
        final Set<IArtifactGroupingStrategy<IArtifactGroup<MDFObject>>> groupingStrategies = new HashSet<>();
        final Set<MDFRelationInfo> naturalCompositeRelations = new HashSet<>();

        for (final MDFReference compositeReference : parent.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false))
        {
            final MDFRelationInfo relationInfo = compositeReference.getRelationInfo();

            final Collection<MDFTag> associationEndTags = relationInfo.getAssociationEndTags();

            // Integration-tagged relations are dropped entirely, landing in neither set, unless
            // the hidden-artefact switch is on.
            if (associationEndTags.contains(MDFTag.RU_CORE_INTEGRATION) || associationEndTags.contains(MDFTag.RU_BOUNDARY_INTEGRATION))
            {
                if (!CommonCoreConstants.SHOW_HIDDEN_ARTEFACTS)
                {
                    // we skip that relation
                    continue;
                }
            }

            // Forced relations go straight to natural grouping before the factory is consulted, so
            // the factory is never asked about them.
            if (forceNaturalGrouping(relationInfo))
            {
                naturalCompositeRelations.add(relationInfo);
                continue;
            }

            // The factory may return null to mean it has no explicit strategy for this relation.
            final IArtifactGroupingStrategy<IArtifactGroup<MDFObject>> groupingStrategy = strategyFactory.apply(parent, relationInfo);
            // In case no explicit strategy is available, order relevant relations use the order relevant
            // composition strategy, all other relations are kept in the natural grouping strategy.

            if (groupingStrategy == null)
            {
                if (relationInfo.isToTargetOrderRelevant())
                {
                    // Every order-relevant relation without a factory strategy adds the same
                    // shared INSTANCE, so three such relations still leave one entry in the set.
                    groupingStrategies.add(OrderRelevantCompositionStrategy.INSTANCE);
                }
                else
                {
                    // Relations that are neither forced, explicitly handled nor order relevant end
                    // up grouped naturally.
                    naturalCompositeRelations.add(relationInfo);
                }
            }
            else
            {
                groupingStrategies.add(groupingStrategy);
            }
        }

        return new GroupingStrategies(groupingStrategies, naturalCompositeRelations);
    }

    private static boolean forceNaturalGrouping(final MDFRelationInfo relationInfo)
    {
        return relationInfo.getAssociationEndTags().contains(MDFTag.FORCE_META_CLASS_SORTED);
    }
// END OF CLASS GroupingStrategies
}
