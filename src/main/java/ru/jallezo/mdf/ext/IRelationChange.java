package ru.jallezo.mdf.ext;

/**
 * A change of a relation recorded while check-in states and locks are ignored: the position in
 * the relation and the related object.
 */
public interface IRelationChange
{
	/**
	 * @return the position in the relation at which the change happened
	 */
	int getIndex();

	/**
	 * @return the object added to or removed from the relation
	 */
	MDFObjectWrapper getTarget();
}
