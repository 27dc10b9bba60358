package almeRel;

import javax.jmi.model.AssociationEnd;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Finds the association end of an object's class for a reference name.
 */
public final class AssociationEndLookup
{
	private AssociationEndLookup()
	{
		// static helpers only
	}

	/**
	 * @param referenceName the reference name, plain ("role") or qualified ("Package.Class.role")
	 * @param object the object whose class holds the reference
	 * @return the association end of that role, or <code>null</code> if the class has none
	 */
	public static AssociationEnd getAssociationEnd(final String referenceName, final MDFObject object)
	{
		final String roleName = referenceName.substring(referenceName.lastIndexOf('.') + 1);
		return object.refGetAssociationEnd(roleName);
	}
}
