/*
 * Factory for AssociationEnd instances.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for AssociationEnd.
 */
public interface AssociationEndClass extends RefClass
{
    AssociationEnd createAssociationEnd();

    /**
     * Aggregation takes an AggregationKindEnum literal, for example NONE; multiplicity takes a
     * struct built by ModelPackage.createMultiplicityType.
     */
    AssociationEnd createAssociationEnd(String name, String annotation, boolean isNavigable, AggregationKind aggregation, MultiplicityType multiplicity, boolean isChangeable);
}
