package com.elredor.generalStore.model.transfer;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Restricts a model transfer: which objects may move where, which roles are left out, and where
 * objects go that move along with others.
 */
public interface IGModelTransferConstrains
{
	/**
	 * Returns true if the object may be moved under the new parent.
	 */
	boolean isAllowedToMove(MDFObject object, MDFObject newParent);

	/**
	 * @return the role names under the new parent that the object must not be put into
	 */
	Collection<String> getRolenamesToExclude(MDFObject object, MDFObject newParent);

	/**
	 * @return the parent of an object that moves along, or <code>null</code> to leave it where it
	 *         is
	 */
	MDFObject getParentForPropagatedElement(MDFObject object, MDFObject oldParent, MDFObject newParent);
}
