package ru.jallezo.mdf.ext;

/**
 * The integration of a reuse unit (its core or its boundary) into a context.
 */
public interface MDFReuseUnitIntegration extends MDFObject
{
	/**
	 * @return the reuse unit that is integrated
	 */
	MDFReuseUnit mdfGetAssignedReuseUnit();
}
