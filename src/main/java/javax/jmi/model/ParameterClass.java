/*
 * Proxy for obtaining Parameter objects, either bare or with name, annotation, direction and
 * multiplicity set.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for Parameter.
 */
public interface ParameterClass extends RefClass
{
    Parameter createParameter();

    Parameter createParameter(String name, String annotation, DirectionKind direction, MultiplicityType multiplicity);
}
