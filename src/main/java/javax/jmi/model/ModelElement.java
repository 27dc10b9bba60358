/*
 * Base metaclass interface built on MDFObject: name, annotation, container, constraints and tags,
 * plus query operations.
 */
package javax.jmi.model;

import java.util.Collection;
import java.util.List;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Root of the MOF model: every element has a name, an annotation, a container and constraints.
 */
public interface ModelElement extends MDFObject
{
    String getName();
    void setName(String newValue);
    /**
     * The qualified name is derived and has no setter.
     */
    List getQualifiedName();
    String getAnnotation();
    void setAnnotation(String newValue);
    Collection getRequiredElements();
    Namespace getContainer();
    void setContainer(Namespace newValue);
    Collection getConstraints();
    List getTag();
    /**
     * Query operations return a boxed Boolean or a single ModelElement, while attribute flags such
     * as isReadOnly stay primitive.
     */
    ModelElement findRequiredElements(Collection kinds, Boolean recursive);
    Boolean isRequiredBecause(ModelElement otherElement, String reason);
    Boolean isFrozen();
    Boolean isVisible(ModelElement otherElement);
    boolean isReadOnly();
    void setReadOnly(boolean newValue);
    String getTimeStamp();
    void setTimeStamp(String newValue);
}
