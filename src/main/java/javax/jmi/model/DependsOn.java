package javax.jmi.model;

import java.util.Collection;
import javax.jmi.reflect.RefAssociation;

/**
 * Links a model element to the elements it depends on (derived).
 */
public interface DependsOn extends RefAssociation
{
    /**
     * Both ends are ModelElement, so swapped arguments still compile; dependent comes first, then
     * provider.
     */
    boolean exists(ModelElement dependent, ModelElement provider);

    Collection getDependent(ModelElement provider);

    Collection getProvider(ModelElement dependent);

    void add(ModelElement dependent, ModelElement provider);

    void remove(ModelElement dependent, ModelElement provider);
}
