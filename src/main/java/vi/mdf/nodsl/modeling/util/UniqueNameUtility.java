package vi.mdf.nodsl.modeling.util;

import java.util.Collection;
import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Helpers for the uniqueness suffix that keeps the names of objects under one parent apart.
 */
public final class UniqueNameUtility
{
	private UniqueNameUtility()
	{
	}

	/**
	 * True if mdfObject no longer needs its uniqueness suffix with the name newName: no other object
	 * of its class in the same composite role of its parent has that name (in attribute
	 * nameAttribute).
	 */
	public static boolean canResetUniquenessNameSuffix(MDFObject mdfObject, String newName, String nameAttribute)
	{
		MDFObject parent = mdfObject.refImmediateComposite();
		String role = mdfObject.mdfGetImmediateCompositeAttribute();
		// An object without parent or role has no siblings to clash with.
		if (parent == null || role == null)
		{
			return true;
		}
		Object siblings = parent.mdfGetValue(role);
		// A single-valued role has no other members to compare with.
		if (!(siblings instanceof Collection<?>))
		{
			return true;
		}
		for (Object sibling : (Collection<?>) siblings)
		{
			// Only siblings of the very same class object count, not subclasses. Objects.equals
			// lets a null newName match a sibling whose name is null.
			if (sibling != mdfObject && sibling instanceof MDFObject && ((MDFObject) sibling).mdfGetClass() == mdfObject.mdfGetClass()
					&& Objects.equals(newName, ((MDFObject) sibling).mdfGetValue(nameAttribute)))
			{
				return false;
			}
		}
		return true;
	}
}
