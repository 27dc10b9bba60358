package vellavex.core.mm.container.lrs;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.utilities.collections.MultiValueSetMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stores knowledge about local reuse sequences of instances of reuse containers.
 */
public class LRSKnowledgeBase implements ILRSKnowledgeBase {

    /**
     * One hint is shared by all instance IDs registered under the same container type and context
     * ID.
     */
    private final Map<String, LRSHint> _instanceToGroupID = new HashMap<>();
    private final MultiValueSetMap<LRSHint, String> _hintToInstance = new MultiValueSetMap<>();
    private final Map<LRSContext, LRSHint> _contextToHint = new HashMap<>();
    private final Map<String, LRSPath> _instanceToPath = new HashMap<>();
    private final Set<String> _requiresNewLRS = new HashSet<>();

    public void addToGroupByContextAndLRS(Collection<String> objIds, String contextID, String containerTypeID,
            List<Integer> lrsPath, List<String> contextPath) {
        LRSContext context = new LRSContext(containerTypeID, contextID);
        // Registrations with equal type and context ID join one hint and so draw LRS values from
        // one pool.
        LRSHint hint = _contextToHint.computeIfAbsent(context, key -> new LRSHint());
        for (String id : objIds) {
            _instanceToGroupID.put(id, hint);
            _instanceToPath.put(id, new LRSPath(lrsPath, contextPath));
            _hintToInstance.put(hint, id);
        }
    }

    public void addToGroupByContextAndLRS(String objId, String contextID, String containerTypeID,
            List<Integer> lrsPath, List<String> contextPath) {
        addToGroupByContextAndLRS(Collections.singleton(objId),
                contextID,
                containerTypeID,
                lrsPath,
                contextPath);
    }

    @Override
    public Optional<Integer> getLRSForObject(String objectID, MContainer<?> container, MContainer<?> parentContainer,
            MContainerType<?> containerType) {
        LRSHint group = _instanceToGroupID.get(objectID);
        LRSPath path = _instanceToPath.get(objectID);
        // Instances never registered get no LRS from the knowledge base.
        if (group == null || path == null) {
            return Optional.empty();
        }

        String containerUUID = container.mdfGetContainerType().getUUID();
        // Hints are keyed by container type UUID, not by the container instance UUID.
        Optional<Integer> entry = group.getEntry(path, containerUUID);
        
        if (entry.isPresent()) {
            return entry;
        }

        Set<String> ids = _hintToInstance.get(group);

        /*
         * We need a stream over all parent contexts that are already instances of the reuse container
         * type of the context to add, excluding the actual parent container.
         */
        Set<MContainer<?>> parentInstances = parentContainer.mdfGetContainerType().mdfGetInstances()
                .stream()
                .filter(parent -> !Objects.equals(parent, parentContainer))
                .map(MContainer::mdfGetChildContainer)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        /* 
         * Collect all container instances with the same hint, which are contained in one
         * of the parentInstances.
         * Then we generate a set, that contains all LRS that are used in this level.
         */
        Set<Integer> alreadyUsedIDs = container.mdfGetContainerType().mdfGetInstances().stream()
                .filter(instance -> ids.contains(instance.getUUID()))
                .filter(x -> Objects.equals(_instanceToPath.get(x.getUUID()), path))
                .filter(instance -> !Objects.equals(instance, container))
                .filter(instance -> parentInstances.contains(instance))
                .map(MContainer::mdfGetLocalReuseSequence)
                .collect(Collectors.toSet());


        /*
         * There should be only one LRS for the IDs in the same hint.
         */
        if (alreadyUsedIDs.size() > 1) {
            throw new InvalidLrsKnowledgeBaseEntry("Detected inconsistant LRS assignments");
        }

        /*
         * If there are no IDs we create a new LRS. Else we reuse the LRS we found in the
         * other container in the hint. 
         */
        if (alreadyUsedIDs.isEmpty()) {
            // No counterpart exists yet, so a fresh LRS is suggested and then adjusted against IDs
            // the hint already used.
            int suggestedLRS = LRSUtil.calculateNewLocalReuseSequence(parentContainer, containerType, container);
            int id = group.getOrAssignLRS(path, suggestedLRS, containerUUID);
            return Optional.of(id);
        } else {
            int id = alreadyUsedIDs.iterator().next();
            // Recording the copied LRS fails if another path in the hint already holds it.
            group.forceSetLRS(id, path, containerUUID);
            return Optional.of(id);
        }
    }

    @Override
    public boolean isInKnowledgeBase(String contextId) {
        // Marked instances count as known even without a group.
        if (!_instanceToGroupID.containsKey(contextId) && !_requiresNewLRS.contains(contextId)) {
            return false;
        }

        return true;
    }

    public void clear() {
        _instanceToGroupID.clear();
        _contextToHint.clear();
        _instanceToPath.clear();
        _hintToInstance.clear();
        _requiresNewLRS.clear();
    }

    public void markAsRequiresNewLRS(String objId) {
        _requiresNewLRS.add(objId);
    }

    @Override
    public boolean doesRequireNewIndependendLRS(String objId) {
        return _requiresNewLRS.contains(objId);
    }
}
