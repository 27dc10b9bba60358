/*
 * Association proxy between constraints and the elements they constrain.
 */
package javax.jmi.model;

import java.util.Collection;
import javax.jmi.reflect.RefAssociation;

/**
 * Links a constraint to the elements it constrains.
 */
public interface Constrains extends RefAssociation
{
    /**
     * Both ends are unordered Collections, so one constraint can cover many elements and one
     * element can carry many constraints.
     */
    boolean exists(Constraint constraint, ModelElement constrainedElement);

    Collection getConstraint(ModelElement constrainedElement);

    Collection getConstrainedElement(Constraint constraint);

    void add(Constraint constraint, ModelElement constrainedElement);

    void remove(Constraint constraint, ModelElement constrainedElement);
}
