/*
 * Association proxy linking operations to the exceptions they can raise.
 */
package javax.jmi.model;

import java.util.Collection;
import java.util.List;
import javax.jmi.reflect.RefAssociation;

/**
 * Links an operation to the exceptions it can raise.
 */
public interface CanRaise extends RefAssociation
{
    boolean exists(Operation operation, MofException except);

    Collection getOperation(MofException except);

    /**
     * The exceptions of an operation come as an ordered List, and the operations of an exception
     * as an unordered Collection.
     */
    List getExcept(Operation operation);

    void add(Operation operation, MofException except);

    void remove(Operation operation, MofException except);
}
