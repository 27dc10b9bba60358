package vi.mdf.nodsl.modeling.util.container;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;

/**
 * Questions about the check-out state of reuse containers, for the synchronization of reuses.
 */
public final class MDFContainerUtil
{
	private MDFContainerUtil()
	{
	}

	/**
	 * True if the root of instance is checked out, or if instance and triggeringContainer lie in a
	 * common parent container whose root is checked out.
	 */
	public static boolean isCheckOutOrSameReusedParentIsCheckedOut(MContainer<?> triggeringContainer, MContainerInstance<?> instance)
	{
		if (isRootCheckedOut(instance))
		{
			return true;
		}
		// Identity set: parents count as common only when they are the same object, not merely
		// equal.
		Set<MContainer<?>> parentsOfTrigger = Collections.newSetFromMap(new IdentityHashMap<>());
		for (MContainer<?> current = triggeringContainer; current != null; current = current.mdfGetParentContainer())
		{
			parentsOfTrigger.add(current);
		}
		// The walk starts at the parent of instance, but triggeringContainer itself is in the set,
		// so it counts when it is an ancestor of instance.
		for (MContainer<?> current = instance.mdfGetParentContainer(); current != null; current = current.mdfGetParentContainer())
		{
			if (parentsOfTrigger.contains(current) && isRootCheckedOut(current))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isRootCheckedOut(MContainer<?> container)
	{
		// A container without a root counts as not checked out.
		MDFObject root = container.mdfGetRoot();
		return root != null && root.mdfIsCheckedOut();
	}
}
