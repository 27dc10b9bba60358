package javax.jmi.model;

import java.util.List;

/**
 * An element that can be placed in containers (MofContainer).
 */
public interface MofContainerElement extends ModelElement
{
    /**
     * An element can sit in several containers, so this is a list.
     */
    List<MofContainer> getMofContainer();
}
