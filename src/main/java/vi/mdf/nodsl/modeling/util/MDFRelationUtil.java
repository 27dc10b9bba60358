package vi.mdf.nodsl.modeling.util;

import java.util.List;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.mdf.AbstractMDFObjectProxy;

/**
 * Sets and removes relations of a model object to proxies, in lists at a position.
 */
public final class MDFRelationUtil
{
	private MDFRelationUtil()
	{
	}

	/**
	 * Relates mdfObject by role to proxy: in a multi-valued role at position (at the end when
	 * position is negative or beyond the end), in a single-valued role as its value.
	 */
	@SuppressWarnings("unchecked")
	public static void createRelation(MDFObject mdfObject, AbstractMDFObjectProxy proxy, String role, int position)
	{
		Object value = mdfObject.mdfGetValue(role);
		if (value instanceof List<?>)
		{
			// The list is changed in place, so no mdfSetValue call is needed for multi-valued
			// roles.
			List<Object> list = (List<Object>) value;
			// For a list of size 3, positions 0 to 3 insert there (3 appends), while -1 or 4
			// append at the end instead of throwing.
			if (position >= 0 && position <= list.size())
			{
				list.add(position, proxy);
			}
			else
			{
				list.add(proxy);
			}
		}
		else
		{
			// A null or other non-list value is taken as a single-valued role and replaced.
			mdfObject.mdfSetValue(role, proxy);
		}
	}

	/**
	 * Removes proxy from role of mdfObject: from a multi-valued role, or as value of a single-valued
	 * role that holds it.
	 */
	public static void deleteRelation(MDFObject mdfObject, String role, AbstractMDFObjectProxy proxy)
	{
		Object value = mdfObject.mdfGetValue(role);
		// List.remove drops only the first equal occurrence of proxy.
		if (value instanceof List<?>)
		{
			((List<?>) value).remove(proxy);
		}
		else if (value == proxy)
		{
			// Cleared only when the role holds this very proxy instance, so any other value stays.
			mdfObject.mdfSetValue(role, null);
		}
	}
}
