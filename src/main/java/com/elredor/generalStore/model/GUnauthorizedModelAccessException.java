package com.elredor.generalStore.model;

import java.text.MessageFormat;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A change was refused because the user has no write right on the object or on a relation of
 * it.
 */
public class GUnauthorizedModelAccessException extends GIllegalModelAccessException
{
	private static final long serialVersionUID = 7467337120011264931L;

	/**
	 * @param object the object without write right
	 */
	public GUnauthorizedModelAccessException(MDFObject object)
	{
		// Same as the two-argument form with a fixed message.
		this("no right to change the object", object);
	}

	/**
	 * @param message what was refused
	 * @param object the object without write right
	 */
	public GUnauthorizedModelAccessException(String message, MDFObject object)
	{
		super(message, object);
	}

	/**
	 * A relation change was refused because the element has no write right on the opposite
	 * role.
	 *
	 * @param element the element to add to or remove from the relation
	 * @param roleName the role of the owner's list
	 * @param oppositeRoleName the role on the element's side
	 * @param owner the owner of the list
	 */
	public GUnauthorizedModelAccessException(MDFObject element, String roleName, String oppositeRoleName, MDFObject owner)
	{
		// The exception holds the element, not the owner. The message names the owner's role first
		// and then the element's opposite role. MessageFormat renders owner and element through
		// toString.
		this(MessageFormat.format("no right to change relation {0} of {1} (opposite role {2} of {3})", roleName, owner,
				oppositeRoleName, element), element);
	}
}
