package vellavex.mdf.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Helpers for checking in artifacts.
 */
public final class CheckinUtil
{
	private CheckinUtil()
	{
	}

	/**
	 * Collects the artifacts that must be checked in together with the given ones when only the
	 * composite hierarchy counts: each given artifact and all its children (recursively), as far
	 * as they are checked out.
	 *
	 * @return the checked-out artifacts of the hierarchies, each once, parents before children
	 */
	public static Collection<MDFObject> collectNeedObjectsForCheckinJustHierarchy(Collection<MDFObject> objects)
	{
		Set<MDFObject> visited = new LinkedHashSet<MDFObject>();
		for (MDFObject object : objects)
		{
			collectHierarchy(object, visited);
		}
		Set<MDFObject> result = new LinkedHashSet<MDFObject>();
		for (MDFObject object : visited)
		{
			// Filtering after the walk keeps checked-out children whose parent is not checked out.
			if (object.mdfIsCheckedOut())
			{
				result.add(object);
			}
		}
		return result;
	}

	private static void collectHierarchy(MDFObject object, Set<MDFObject> visited)
	{
		// add returns false for an object already reached, which stops repeats and endless
		// recursion on a cycle in the contents.
		if (!visited.add(object))
		{
			return;
		}
		for (MDFObject child : object.mdfGetElementContents())
		{
			collectHierarchy(child, visited);
		}
	}
}
