package ru.jallezo.mdf.ext;

import java.util.Collection;

/**
 * A reuse unit: a set of artifacts (its core and its boundary) that is reused as a whole in other
 * contexts. The generated classes of metaclasses tagged as reuse unit aggregation container
 * implement it.
 */
public interface MDFReuseUnit extends MDFObject
{
	/**
	 * @return the artifacts that form the core of the unit
	 */
	Collection<MDFObject> mdfGetReuseUnitCore();

	/**
	 * @return the artifacts that form the boundary of the unit
	 */
	Collection<MDFObject> mdfGetReuseUnitBoundary();

	/**
	 * @return the integration of the core into a context, or <code>null</code>
	 */
	MDFReuseUnitCoreIntegration mdfGetCoreIntegration();

	/**
	 * @return the integration of the boundary into a context, or <code>null</code>
	 */
	MDFReuseUnitBoundaryIntegration mdfGetBoundaryIntegration();

	/**
	 * Clones the unit with its core and boundary and assigns the clones to the given owners.
	 * 
	 * @param checkCheckedOut refuse a unit that is checked out
	 */
	MDFReuseUnit mdfCloneReuseUnit(MDFReuseUnitCoreIntegrationOwner reuseUnitCoreOwner,
			MDFReuseUnitBoundaryIntegrationOwner reuseUnitBoundaryOwner, boolean checkCheckedOut);

	/**
	 * @return the reuse units contained in this one
	 */
	Collection<MDFReuseUnit> mdfGetContainedReuseUnits();

	/**
	 * @return the reuse units derived from this one
	 */
	Collection<MDFReuseUnit> mdfGetDerivedReuseUnits();

	/**
	 * @return the unit this one was derived from, by its trace assignment
	 */
	MDFReuseUnit mdfGetOriginReuseUnit();

	/**
	 * This is the counterpart of mdfGetOriginReuseUnit, which reads the origin through the trace
	 * assignment that mdfHasTraceAssignment reports on. Setting the origin is therefore tied to
	 * that trace assignment.
	 */
	void mdfSetOriginReuseUnit(MDFReuseUnit originReuseUnit);

	/**
	 * @return true if the unit has a trace assignment to an origin unit
	 */
	boolean mdfHasTraceAssignment();

	/**
	 * Marks that the origin unit of this one has changed.
	 */
	void mdfSetOriginChanged(boolean originChanged);
}
