package javax.jmi.model;

/**
 * A MOF class (metaclass "Class"); it can also sit in containers.
 */
public interface MofClass extends Classifier, MofContainerElement
{
    /**
     * The singleton flag is also the last argument of MofClassClass.createMofClass.
     */
    boolean isSingleton();
    void setSingleton(boolean newValue);
    boolean isAttribute();
    void setAttribute(boolean newValue);
    MofContainer getMofContainerOfRoot();
    void setMofContainerOfRoot(MofContainer newValue);
}
