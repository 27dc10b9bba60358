package almeRel;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Utility class for MContainers
 * 
 * 
 */
public class ContainerUtils
{
	/**
	 * Build first common MDFContainer for two container
	 * 
	 * @param container1 container 1
	 * @param container2 container 2
	 * @return commen ancestor container or null
	 */
	public static MContainer<?> commonAncestor(final MContainer<?> container1, final MContainer<?> container2)
	{
		// A null on either side means no common ancestor.
		if ((container1 == null) || (container2 == null))
		{
			return null;
		}
		if (container1 == container2)
		{
			return container1;
		}
		// The direct ancestor checks must come first, because the loop below starts at the parents
		// and would miss the case where one container is the other's parent.
		if (isAncestorContainer(container1, container2))
		{
			// container1 is an ancestor of container2
			return container1;
		}
		if (isAncestorContainer(container2, container1))
		{
			// container2 is an ancestor of container1
			return container2;
		}

		// check parallel as an optimization
		MContainer<?> parent1 = container1.mdfGetParentContainer();
		MContainer<?> parent2 = container2.mdfGetParentContainer();
		// Climbs both chains one step at a time, so the shallower side's ancestor is found without
		// first walking one chain to the top. The loop ends when either chain runs out, and null
		// is returned even if the longer chain would still hold a common ancestor.
		while ((parent1 != null) && (parent2 != null))
		{
			if (isAncestorContainer(parent1, container2))
			{
				return parent1;
			}
			if (isAncestorContainer(parent2, container1))
			{
				return parent2;
			}
			parent1 = parent1.mdfGetParentContainer();
			parent2 = parent2.mdfGetParentContainer();
		}
		return null;
	}

	/**
	 * Is 'ancestor' an ancestor of 'container'
	 * 
	 * @param ancestor ancestor candidate
	 * @param container container which is tested against
	 * @return <code>true</code> when ancestor is an ancestor container of container
	 */
	public static boolean isAncestorContainer(final MContainer<?> ancestor, final MContainer<?> container)
	{
		// Starts at the parent, so a container is never its own ancestor.
		MContainer<?> parent = container.mdfGetParentContainer();
		while ((parent != null) && (parent != ancestor))
		{
			parent = parent.mdfGetParentContainer();
		}
		return parent != null;
	}

	/**
	 * Search MDFObject for a typeUUID inside the given container
	 * 
	 * @param container the container to search
	 * @param typeUUID the uuid to search for
	 * @param elements a list where the search results are collected
	 */
	public static void collectElementsByTypeUUID(final MContainer<?> container, final String typeUUID, final Set<MDFObject> elements)
	{
		// Only one matching element per container is collected; the Set drops an element that is
		// reached again through another container.
		MDFObject rootObjectToSearch = container.mdfGetElementByTypeUUID(typeUUID);
		if (rootObjectToSearch != null)
		{
			elements.add(rootObjectToSearch);
		}
		for (MContainer<?> childContainer : container.mdfGetChildContainer())
		{
			collectElementsByTypeUUID(childContainer, typeUUID, elements);
		}
	}

	/**
	 * Collect local reuse numbers for all containers between childContainer and the given outer container
	 * 
	 * @param childContainer The child container
	 * @param outerContainer The parent container
	 * @return a list of reuse numbers. The list contains any reuse number except the number of the outer container.
	 */
	public static List<Integer> reuseSequencePath(final MContainer<?> childContainer, final MContainer<?> outerContainer)
	{
		// A root container yields just its own number, whatever outerContainer is.
		if (childContainer.mdfGetParentContainer() == null) // root container
		{
			return Collections.singletonList(childContainer.mdfGetLocalReuseSequence());
		}

		List<Integer> resultList = new ArrayList<Integer>();

		MContainer<?> container = childContainer;
		// The walk stops before outerContainer, so its own number is left out. For example,
		// child(3) under middle(2) under outer(1) gives [2, 3] after the reverse.
		while (container != outerContainer)
		{
			// The parent chain ended without meeting outerContainer, so the method falls back to
			// the child's own number alone.
			if (container == null)
			{
				// outerContainer was not reachable
				return Collections.singletonList(childContainer.mdfGetLocalReuseSequence());
			}
			int localReuseSequence = container.mdfGetLocalReuseSequence();
			resultList.add(Integer.valueOf(localReuseSequence));
			container = container.mdfGetParentContainer();
		}
		// Numbers were gathered child-first; reversing orders them outermost-first.
		Collections.reverse(resultList);
		return resultList;
	}

	/**
	 * Are the containers of the first and second object are reuses of the third and fourth object on the top level
	 * container type
	 * 
	 * @param object1 first object
	 * @param object2 second object
	 * @param object3 third object
	 * @param object4 fourth object
	 * @param containerType the MContainerType which should be only different in all reuse chains
	 * @return <code>true</code> if the containers are reuses
	 */
	@SuppressWarnings("unchecked")
	public static boolean sameReuseContainers(final MDFObject object1, final MDFObject object2, final MDFObject object3,
			final MDFObject object4, final MContainerType<?> containerType)
	{
		MContainer<? extends MDFObject> container1 = object1.mdfGetMDFContainer();
		MContainer<? extends MDFObject> container2 = object2.mdfGetMDFContainer();
		MContainer<? extends MDFObject> container3 = object3.mdfGetMDFContainer();
		MContainer<? extends MDFObject> container4 = object4.mdfGetMDFContainer();

		// True only if both pairs independently match up to a parent of containerType; object1 is
		// never compared with object3.
		if (sameReuseChain(container1, container2, containerType))
		{
			if (sameReuseChain(container3, container4, containerType))
			{
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static boolean sameReuseChain(final MContainer<?> container1, final MContainer<?> container2,
			final MContainerType<?> containerType)
	{
		// Both levels must agree in type and local reuse number before climbing further.
		if ((container1.mdfGetContainerType() == container2.mdfGetContainerType())
				&& (container1.mdfGetLocalReuseSequence() == container2.mdfGetLocalReuseSequence()))
		{
			MContainer<? extends MDFObject> parentContainer1 = container1.mdfGetParentContainer();
			if (parentContainer1 == null)
			{
				Log.errorMessage("Container {0} wit root {1} has no parent container - can not evaluate if reuses are correct",
						container1.getUUID(), container1.mdfGetRoot().getUUID());
				return false;
			}
			else if (parentContainer1.mdfGetContainerType() == containerType) // <- recursion stop! types are different
			{
				return true;
			}
			else
			{
				MContainer<? extends MDFObject> parentContainer2 = container2.mdfGetParentContainer();
				if (parentContainer2 == null)
				{
					Log.errorMessage("Container {0} wit root {1} has no parent container - can not evaluate if reuses are correct",
							container2.getUUID(), container2.mdfGetRoot().getUUID());
					return false;
				}
				return sameReuseChain(parentContainer1, parentContainer2, containerType);
			}
		}
		return false;
	}

	/**
	 * Check container structure of item and its reuses
	 * 
	 * @param item root item to check
	 */
	public static void checkReuses(final MDFObject item)
	{
		// The false flag is passed through unchanged to getReUsesOfObject.
		Collection<? extends MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(item, false);
		checkReuseContainerTypes(item, reuses);
	}

	/**
	 * Check container structure of item and the reuses in the list reuses
	 * 
	 * @param item root item
	 * @param reuses list of root items reusing item
	 */
	public static void checkReuseContainerTypes(final MDFObject item, final Collection<? extends MDFObject> reuses)
	{
		MContainer<? extends MDFObject> container = item.mdfGetMDFContainer();
		for (MDFObject reuse : reuses)
		{
			MContainer<? extends MDFObject> reuseContainer = reuse.mdfGetMDFContainer();
			// Identity comparison of container types; the first mismatch aborts the whole check
			// with an exception.
			if (container.mdfGetContainerType() != reuseContainer.mdfGetContainerType())
			{
				throw new MDFRuntimeException("ContainerStructure of reuses is not correct.");
			}
		}
	}

	/**
	 * Get the maximum local reuse sequence number for the container type containerType on the first level of container
	 * 
	 * @param <T_RootType> Root type of the container
	 * @param containerType The given container type
	 * @param container The root container
	 * @param previousReuseNumber Optional previous reuse number
	 * @return the maximum local reuse sequence
	 */
	public static <T_RootType extends MDFObject> int maxReuseSequence(final MContainerType<T_RootType> containerType,
			final MContainer<?> container, final int previousReuseNumber)
	{
		// previousReuseNumber is a floor; if no matching child is found, it is returned unchanged.
		int result = previousReuseNumber;
		if (containerType == null)
		{
			return result;
		}
		Collection<? extends MContainerInstance<? extends MDFObject>> containerInstances = containerType.mdfGetInstances();
		Collection<? extends MContainer<?>> childContainers = container.mdfGetChildContainer();
		// Iterates whichever side is smaller. contains() on the child collection is assumed to
		// recognise instances as child containers.
		if (containerInstances.size() < childContainers.size())
		{
			for (MContainerInstance<? extends MDFObject> containerInstance : containerInstances)
			{
				if (childContainers.contains(containerInstance))
				{
					result = Math.max(containerInstance.mdfGetLocalReuseSequence(), result);
				}
			}
		}
		else
		{
			for (MContainer<?> containerInstance : childContainers)
			{
				if (containerType == containerInstance.mdfGetContainerType())
				{
					result = Math.max(containerInstance.mdfGetLocalReuseSequence(), result);
				}
			}
		}
		return result;
	}
}
