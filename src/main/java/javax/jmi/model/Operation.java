package javax.jmi.model;

import java.util.List;

/**
 * A behavioural feature that can be invoked and can raise exceptions.
 */
public interface Operation extends BehavioralFeature
{
    boolean isQuery();
    void setQuery(boolean newValue);
    /**
     * The exceptions this operation can raise, kept in order.
     */
    List getExceptions();
}
