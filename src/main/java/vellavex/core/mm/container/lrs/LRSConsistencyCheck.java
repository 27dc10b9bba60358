/*
 * Finds reuse container instances that share a parent container and a local reuse sequence but
 * hold different container roots, and reports each such clash to a ReuseInconsistentInformation.
 * checkForLRS scans every reusable container type of a package in one pass, grouping instances by
 * parent and then by sequence. ckeckLRSForIndividual handles one object at a time and keeps state
 * between calls. Repeated calls on one checker therefore skip containers already seen and compare
 * new roots against roots recorded earlier.
 */
package vellavex.core.mm.container.lrs;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

import vi.mdf.nodsl.modeling.util.ReuseInconsistentInformation;

public class LRSConsistencyCheck {

    /**
     * Keyed by container type UUID, parent UUID and sequence, and holds the container root last
     * seen for that key, so a different root arriving under the same key is reported against it.
     */
    private final Map<LRSContext, MDFObject> _idToObject = new HashMap<>();
    /**
     * UUIDs of container instances already processed by ckeckLRSForIndividual; a container whose
     * type has at most one instance is added as well, so its check runs only once.
     */
    private final Set<String> _handledContexts = new HashSet<>();

    public void checkForLRS(MDFOutermostPackage outermost, ReuseInconsistentInformation info) {
        Stream<MContainerType<? extends MDFObject>> stream = createContainerStream(outermost);
        // Types with one instance or none are dropped, since a clash needs at least two instances
        // of the same type.
        stream
                .filter(type -> type.mdfGetInstancesSize() > 1)
                .forEach(type -> checkForInconsistencies(info, type));
    }

    private static Stream<MContainerType<? extends MDFObject>> createContainerStream(
            MDFOutermostPackage outermost) {
        Collection<MContainerType<? extends MDFObject>> allTypes = outermost.getReusableContainer();
        
        // With a time slice active the types are walked sequentially, otherwise in parallel, so
        // checkForInconsistencies may run on several threads at once.
        if (((IModelSequenceProvider) outermost).isTimeSliceActive()) {
            return allTypes.stream();
        }
        return allTypes.parallelStream();
    }

    private void checkForInconsistencies(ReuseInconsistentInformation info, MContainerType<? extends MDFObject> container) {
        // Instances without a parent are left out; the rest are grouped first by parent container,
        // then by local reuse sequence. For example, instances A and B under parent P, both with
        // sequence 1, end up together in the list groups[P][1].
        Map<MContainer<?>, Map<Object, List<MContainerInstance<? extends MDFObject>>>> groups =
               container.mdfGetInstances().stream()
                .filter(x -> x.mdfGetParentContainer() != null)
                .collect(
                        Collectors.groupingBy(MContainer::mdfGetParentContainer,
                                Collectors.groupingBy(MContainer::mdfGetLocalReuseSequence)));

        for (Map<Object, List<MContainerInstance<? extends MDFObject>>> map : groups.values()) {
            for (List<MContainerInstance<? extends MDFObject>> list : map.values()) {
                // A single instance per parent and sequence is consistent; only a shared key needs
                // checking.
                if (list.size() > 1) {
                    Set<MDFObject> relevantObjects = list.stream()
                            .flatMap(x -> x.mdfGetContained().stream())
                            .filter(MDFObject::mdfIsMDFContainerRoot)
                            .collect(Collectors.toSet());
                    // A set is used so a root reached through several instances counts once;
                    // instances that share a key but contain the same root give a set of size one
                    // and are not reported.
                    if (relevantObjects.size() > 1) {
                        // Locks this checker because the stream in checkForLRS may be parallel and
                        // the same info object is called from every worker thread.
                        synchronized (this) {
                            info.addInconsistentLRSInformation(relevantObjects, null);
                        }
                    }
                }
            }
        }
    }


    /**
     * obj must have a container, since it is dereferenced directly. The method returns at once
     * when that container's UUID is already handled; results build up in the two fields across
     * calls.
     */
    public void ckeckLRSForIndividual(ReuseInconsistentInformation info, MDFObject obj) {
        MContainer<?> container = obj.mdfGetMDFContainer();
        String containerID = container.getUUID();
        if (_handledContexts.contains(containerID)) {
            return;
        }

        MContainerType<?> containerType = container.mdfGetContainerType();
        if (containerType.mdfGetInstancesSize() <= 1) {
            _handledContexts.add(containerID);
            return;
        }

        // parent may be null; then only instances that also lack a parent are collected, and they
        // are marked handled without being keyed.
        MContainer<?> parent = container.mdfGetParentContainer();
        Set<MContainer<? extends MDFObject>> reusesInSameParent =
                containerType.mdfGetInstances().stream()
                        .filter(child -> Objects.equals(child.mdfGetParentContainer(), parent))
                        .filter(child -> !_handledContexts.contains(child.getUUID()))
                        .collect(Collectors.toSet());

        for (MContainer<? extends MDFObject> reuses : reusesInSameParent) {
            // Only the first container root of each instance is keyed; an instance without a root
            // is still marked handled, and so is one without a parent, which checkForLRS skips too.
            Optional<MDFObject> root = reuses.mdfGetContained().stream().filter(MDFObject::mdfIsMDFContainerRoot).findFirst();
            if (parent != null && root.isPresent()) {
                // Map.put returns the root stored earlier for the same type, parent and sequence;
                // a non-null result means two instances share that key, and the pair is reported.
                // The newer root then replaces the older one in the map.
                MDFObject previous =
                        _idToObject.put(new LRSContext(containerType.getUUID(), parent.getUUID(), reuses.mdfGetLocalReuseSequence()),
                                root.get());
                if (previous != null) {
                    info.addInconsistentLRSInformation(Arrays.asList(previous, root.get()), null);
                }
            }
            _handledContexts.add(reuses.getUUID());
        }
    }

    /**
     * Contains just enough information to group objects, that are in the same parent, who have
     * the same container type and who have the same local reuse sequence together.
     */
    @SuppressWarnings("unused")
    private class LRSContext {
        String _contextTypeUUID;
        String _parentContextUUUID;
        int _lrs;

        /**
         * Constructor.
         * 
         * @param contextTypeUUID
         * @param parentContextUUUID
         * @param lrs
         */
        public LRSContext(String contextTypeUUID, 
                String parentContextUUUID, 
                int lrs) {
            super();
            _contextTypeUUID = contextTypeUUID;
            _parentContextUUUID = parentContextUUUID;
            _lrs = lrs;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The enclosing checker is part of both the hash and equals, so keys built by
            // different LRSConsistencyCheck objects never match.
            result = prime * result + getEnclosingInstance().hashCode();
            // Hashes exactly the three fields that equals compares, so equal keys always land in
            // the same bucket of _idToObject.
            result = prime * result + Objects.hash(_contextTypeUUID, _lrs, _parentContextUUUID);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            LRSContext other = (LRSContext) obj;
            if (!getEnclosingInstance().equals(other.getEnclosingInstance()))
                return false;
            if (Objects.equals(_contextTypeUUID, other._contextTypeUUID) && _lrs == other._lrs
                    && Objects.equals(_parentContextUUUID, other._parentContextUUUID))
                return true;
            return false;
        }

        private LRSConsistencyCheck getEnclosingInstance() {
            return LRSConsistencyCheck.this;
        }
    }
}
