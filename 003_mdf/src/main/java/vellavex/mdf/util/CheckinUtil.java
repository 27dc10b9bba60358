package vellavex.mdf.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.utilities.collections.HashSet;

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
	 * composite hierarchy counts: each given artifact and all its children, as far as they are
	 * checked out.
	 *
	 * @return the checked-out artifacts of the hierarchies, each once, given artifacts first
	 */
	public static Collection<MDFObject> collectNeedObjectsForCheckinJustHierarchy(Collection<MDFObject> objects)
	{
		Set<MDFObject> result = new LinkedHashSet<MDFObject>();
		for (MDFObject object : objects)
		{
			if (object.mdfIsCheckedOut())
			{
				result.add(object);
			}
		}
		for (MDFObject object : objects)
		{
			HashSet<MDFObject> children = new HashSet<MDFObject>();
			MDFObjectUtil.getAllChildrenRecursive((RefObject) object, children);
			for (MDFObject child : children)
			{
				if (child.mdfIsCheckedOut())
				{
					result.add(child);
				}
			}
		}
		return result;
	}
}
