package vi.mdf.nodsl.modeling.util.container;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;

/**
 * Helpers on the tree of reuse containers.
 */
public final class MContainerUtil
{
	private MContainerUtil()
	{
	}

	/**
	 * The nearest container that is first itself or a parent of first, and itself or a parent of
	 * second; null if there is none (or one of them is null).
	 */
	public static MContainer<?> findNearestCommonParentContainer(MContainer<?> first, MContainer<?> second)
	{
		if (first == null || second == null)
		{
			return null;
		}
		// An identity set, so containers are matched as instances, not by equals.
		Set<MContainer<?>> parentsOfFirst = Collections.newSetFromMap(new IdentityHashMap<>());
		// All ancestors of first, first included.
		for (MContainer<?> current = first; current != null; current = current.mdfGetParentContainer())
		{
			parentsOfFirst.add(current);
		}
		// Walking up from second, the first hit is the nearest common container.
		for (MContainer<?> current = second; current != null; current = current.mdfGetParentContainer())
		{
			if (parentsOfFirst.contains(current))
			{
				return current;
			}
		}
		return null;
	}

	/**
	 * A local reuse sequence for a new container of containerType below parentContainer: one more
	 * than the highest one of the other child containers of that type (containerToIgnore not
	 * counted), 0 for the first.
	 */
	public static int calculateNewLocalReuseSequence(MContainerType<?> containerType, MContainer<?> parentContainer,
			MContainer<?> containerToIgnore)
	{
		// Starting at 0 gives the first container of the type 0. Siblings at 0 and 2 give 3; gaps
		// are not filled.
		int newLocalReuseSequence = 0;
		for (MContainer<?> child : parentContainer.mdfGetChildContainer())
		{
			// containerToIgnore is matched by identity, types by equals.
			if (child != containerToIgnore && Objects.equals(child.mdfGetContainerType(), containerType))
			{
				newLocalReuseSequence = Math.max(newLocalReuseSequence, child.mdfGetLocalReuseSequence() + 1);
			}
		}
		return newLocalReuseSequence;
	}

	/**
	 * Adds to result the elements with that type UUID in container and in all containers below it.
	 */
	public static void collectElementByTypeUUID(MContainer<?> container, String typeUUID, Collection<MDFObject> result)
	{
		// The container comes before its children, depth-first in child order.
		MDFObject element = container.mdfGetElementByTypeUUID(typeUUID);
		if (element != null)
		{
			result.add(element);
		}
		for (MContainer<?> child : container.mdfGetChildContainer())
		{
			collectElementByTypeUUID(child, typeUUID, result);
		}
	}

	/**
	 * True if source2 and target2 stand in a reuse of the container of type commonParentType at
	 * the same places (local reuse sequences and container types of the containers in between) as
	 * source1 and target1 stand in theirs.
	 */
	public static boolean hasSameReusePath(MDFObject source1, MDFObject source2, MDFObject target1, MDFObject target2,
			MContainerType<?> commonParentType)
	{
		// A missing path on the first side gives false; a missing path on the second side fails
		// equals.
		List<String> sourcePath1 = reusePath(source1, commonParentType);
		List<String> targetPath1 = reusePath(target1, commonParentType);
		return sourcePath1 != null && targetPath1 != null && sourcePath1.equals(reusePath(source2, commonParentType))
				&& targetPath1.equals(reusePath(target2, commonParentType));
	}

	/**
	 * The local reuse sequence and type object UUID of each container from the container of
	 * element up to the first container of type commonParentType (not included); null if there is
	 * no such container above element.
	 */
	private static List<String> reusePath(MDFObject element, MContainerType<?> commonParentType)
	{
		// Entries run from element's own container upward.
		List<String> path = new ArrayList<>();
		for (MContainer<?> current = element.mdfGetMDFContainer(); current != null; current = current.mdfGetParentContainer())
		{
			MContainerType<?> type = current.mdfGetContainerType();
			// The first container of that type ends the path, even if more of that type lie above.
			if (Objects.equals(type, commonParentType))
			{
				return path;
			}
			// Each entry is sequence:typeUUID, for example 2:u; a container without type gives 2:
			// followed by nothing.
			path.add(current.mdfGetLocalReuseSequence() + ":" + (type != null ? type.mdfGetObjectUUID() : ""));
		}
		// Reaching the top without finding that type gives null, so hasSameReusePath returns
		// false.
		return null;
	}
}
