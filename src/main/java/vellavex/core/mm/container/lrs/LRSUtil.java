package vellavex.core.mm.container.lrs;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vi.mdf.nodsl.modeling.util.container.MContainerUtil;

/**
 * Util class for LRS related functions.
 */
public final class LRSUtil {

    /**
     * Prohibit instantiation.
     */
    private LRSUtil() {

    }

    /**
     * Creates an LRS path from a synchronization context to the identified container.
     * 
     * @param containerWithSyncEvent The container that contains the event to sync to.
     * @param nearestCommonParent The nearest common parent.
     * @return the LRS path
     */
    public static List<Integer> createLRSPath(MContainer<?> containerWithSyncEvent,
            MContainer<?> nearestCommonParent) {

        // A top-level container yields a one-element path holding only its own LRS.
        if (containerWithSyncEvent.mdfGetParentContainer() == null) {
            return Collections.singletonList(containerWithSyncEvent.mdfGetLocalReuseSequence());
        }
        List<Integer> lrsPath = new ArrayList<>();
        MContainer<?> current = containerWithSyncEvent;
        // Walks upward by identity until the common parent, which is excluded. The list is
        // reversed so it runs from the outermost level down.
        while (current != nearestCommonParent) {
            // If the parent is never reached, the path falls back to the container's own LRS
            // alone.
            if (current == null) {
                return Collections.singletonList(containerWithSyncEvent.mdfGetLocalReuseSequence());
            }
            lrsPath.add(current.mdfGetLocalReuseSequence());
            current = current.mdfGetParentContainer();
        }

        Collections.reverse(lrsPath);
        return lrsPath;
    }

    /**
     * Creates a context path from a synchronization context to the identified container.
     * 
     * @param container The container that contains the event to sync to.
     * @param parent The nearest common parent.
     * @return The context path.
     */
    public static List<String> createContextPath(MContainer<?> container,
            MContainer<?> parent) {
        // A top-level container yields its type UUID, or an empty list if it has no type.
        if (container.mdfGetParentContainer() == null) {
            if (container.mdfGetContainerType() == null) {
                return Collections.emptyList();
            }
            return Collections.singletonList(container.mdfGetContainerType().getUUID());
        }

        List<String> path = new ArrayList<>();
        MContainer<?> current = container;
        while (current != parent) {
            // If the parent is never reached, the UUIDs gathered so far are returned in top-down
            // order rather than falling back.
            if (current == null) {
                Collections.reverse(path);
                return path;
            }
            if (current.mdfGetContainerType() != null) {
                path.add(current.mdfGetContainerType().getUUID());
            } else {
                // An empty entry keeps positions aligned with the LRS path when a level has no
                // type.
                path.add("");
            }
            current = current.mdfGetParentContainer();
        }
        Collections.reverse(path);

        return path;
    }
    
    /**
     * Calculates the new local reuse sequence for the given container.
     * 
     * @param parentContainer
     * @param containerType
     * @param containerToIgnore
     * @return a new LRS
     */
    public static int calculateNewLocalReuseSequence(MContainer<?> parentContainer,
            MContainerType<?> containerType, MContainer<?> containerToIgnore) {
        // Without a parent there is nothing to compare against, so 0 is returned.
        if (parentContainer == null) {
            return 0;
        }
        return MContainerUtil.calculateNewLocalReuseSequence(containerType,
                parentContainer,
                containerToIgnore);
    }
    
    /**
     * Checks whether the parent of <code>mdfContainer</code> is a container other than
     * <code>parentContainer</code> but of the same container type.
     * 
     * @param parentContainer the parent container to compare with.
     * @param mdfContainer the container that is checked for re-usage.
     * 
     * @return <code>true</code>, if the parent of <code>mdfContainer</code> differs from
     * <code>parentContainer</code> and has the same type, <code>false</code> otherwise.
     */
    
    public static boolean isReuseInOtherParentContainerWithSameType(MContainer<?> parentContainer, MContainer<?> mdfContainer) {
        if (mdfContainer == null){
            return false;
        }
        // Types are compared by identity; parentContainer must not be null once mdfContainer has a
        // parent.
        return mdfContainer.mdfGetParentContainer() != null
                && mdfContainer.mdfGetParentContainer() != parentContainer
                && mdfContainer.mdfGetParentContainer().mdfGetContainerType() ==
                parentContainer.mdfGetContainerType();
    }
}
