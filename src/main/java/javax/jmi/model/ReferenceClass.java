/*
 * Proxy for obtaining Reference objects, either bare or with scope, visibility, multiplicity and
 * changeability set.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for Reference.
 */
public interface ReferenceClass extends RefClass
{
    Reference createReference();

    Reference createReference(String name, String annotation, ScopeKind scope, VisibilityKind visibility, MultiplicityType multiplicity, boolean isChangeable);
}
