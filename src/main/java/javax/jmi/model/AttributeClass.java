/*
 * Factory for Attribute instances.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for Attribute.
 */
public interface AttributeClass extends RefClass
{
    Attribute createAttribute();

    /**
     * Initial value, placement order, attribute kind and volatility are not parameters; set them
     * afterwards through the Attribute setters.
     */
    Attribute createAttribute(String name, String annotation, ScopeKind scope, VisibilityKind visibility, MultiplicityType multiplicity, boolean isChangeable, boolean isDerived);
}
