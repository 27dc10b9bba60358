package almeRel;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.IsOfType;
import javax.jmi.model.MofClass;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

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
	 * @param referenceName the name of the held end, plain ("role") or qualified by its association
	 *            ("package.Association.role", as the keys of mdfGetReferences); the end need not be
	 *            reached by a reference of the class
	 * @param object the object whose class (or a supertype) stands at the other end
	 * @return the association end of that role, or <code>null</code> if the class has none
	 */
	public static AssociationEnd getAssociationEnd(final String referenceName, final MDFObject object)
	{
		// Example: "pkg.Assoc.role" gives role "role" and association "Assoc". A plain "role"
		// gives no association, so an end of any association matches.
		final String[] names = referenceName.split("\\.");
		final String roleName = names[names.length - 1];
		final String associationName = names.length > 1 ? names[names.length - 2] : null;
		// The first match in getAllTypes order wins, so for a plain role name shared by two
		// associations the first one found is returned.
		for (MofClass type : MDFObjectUtil.getAllTypes(object))
		{
			IsOfType isOfType = (IsOfType) ((MDFObject) type).mdfGetOutermostPackage().getMetaObject(IsOfType.class);
			for (Object end : isOfType.getTypedElements(type))
			{
				// The end typed by the class is opposite the held role, so the role name is
				// compared against otherEnd.
				if (end instanceof AssociationEnd && roleName.equals(((AssociationEnd) end).otherEnd().getName())
						&& (associationName == null || associationName.equals(((AssociationEnd) end).getContainer().getName())))
				{
					return ((AssociationEnd) end).otherEnd();
				}
			}
		}
		return null;
	}
}
