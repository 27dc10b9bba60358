package com.elredor.generalStore.model;

/**
 * A model object that can be checked out (locked for change) by a user.
 */
public interface ICheckoutable
{
	/**
	 * @return true if the object is checked out
	 */
	boolean isCheckedout();

	/**
	 * @return the qualified name of the object's type
	 */
	String getObjectClass();
}
