package javax.jmi.model;

/**
 * A generalizable container of metamodel elements with a namespace URI.
 */
public interface MofPackage extends GeneralizableElement
{
    /**
     * The namespace URI is kept apart from the element name.
     */
    String getNsURI();
    void setNsURI(String newValue);
}
