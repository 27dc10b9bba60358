package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.AttachesTo;
import javax.jmi.model.ModelElement;
import javax.jmi.model.Tag;
import javax.jmi.reflect.InvalidCallException;
import javax.jmi.reflect.NotFoundException;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Association between model elements (end modelElement) and the tags attached to them (end tag). No
 * links are stored here: reads go to the element's tag list or the tag's element list, and writes go
 * to the element's tag list, whose notifications update the tag.
 */
public class MOFAttachesToImpl extends MDFAssociationImpl implements AttachesTo {

    public MOFAttachesToImpl(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    public Class mdfGetInterfaceClass() {
        return AttachesTo.class;
    }

    private MofModelPackage mdfOutermostPackage = null;

    public RefPackage refOutermostPackage() {
        // Cached on first use. Outermost and immediate package both resolve to the same
        // MofModelPackage meta-object.
        if (mdfOutermostPackage == null) {
            mdfOutermostPackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfOutermostPackage;
    }

    private MofModelPackage mdfImmediatePackage = null;

    /**
     * This is cached apart from the outermost package, but it resolves to the same MofModelPackage
     * meta-object.
     */
    public RefPackage refImmediatePackage() {
        if (mdfImmediatePackage == null) {
            mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);
        }
        return mdfImmediatePackage;
    }

    public String mdfGetMofName() {
        return "AttachesTo";
    }

    public String refMofId() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    final public boolean refLinkExists(Object endOne, Object endTwo) {
        // Arguments of the wrong type yield false rather than an exception.
        if ((endOne instanceof ModelElement) && (endTwo instanceof Tag)) {
            return exists((ModelElement) endOne, (Tag) endTwo);
        }
        return false;
    }

    final public Collection refQuery(Object queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if (checkQualifiedName(queryEnd, "Model", "AttachesTo", "modelElement")) {
            // Querying the modelElement end takes a Tag and returns the elements that carry it.
            // Querying the tag end takes a ModelElement and returns its tags.
            if (queryObject instanceof Tag)
                return getModelElement((Tag) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        if (checkQualifiedName(queryEnd, "Model", "AttachesTo", "tag")) {
            if (queryObject instanceof ModelElement)
                return getTag((ModelElement) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    final public Collection refQuery(String queryEnd, Object queryObject) {
        // A known end with a wrong-typed query object throws TypeMismatchException; an unknown end
        // throws InvalidCallException. A single-valued end gives a one-element list.
        if ("modelElement".equals(queryEnd)) {
            if (queryObject instanceof Tag)
                return getModelElement((Tag) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        if ("tag".equals(queryEnd)) {
            if (queryObject instanceof ModelElement)
                return getTag((ModelElement) queryObject);
            else throw new TypeMismatchException(null, null, null);
        }
        throw new InvalidCallException(null);
    }

    /**
     * Unlike refLinkExists, wrong-typed ends throw TypeMismatchException here. endOne is checked
     * before endTwo.
     */
    final public void refRemoveLink(Object endOne, Object endTwo) throws NotFoundException {
        if (!(endOne instanceof ModelElement))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof Tag))
            throw new TypeMismatchException(null, null, null);
        remove((ModelElement) endOne, (Tag) endTwo);
    }

    /**
     * It uses the same type checks as refRemoveLink. The link is then added from the element's
     * side only.
     */
    final public void refAddLink(Object endOne, Object endTwo) {
        if (!(endOne instanceof ModelElement))
            throw new TypeMismatchException(null, null, null);
        if (!(endTwo instanceof Tag))
            throw new TypeMismatchException(null, null, null);
        add((ModelElement) endOne, (Tag) endTwo);
    }

    /**
     * Identity comparison; the casts assume the MOF implementation classes.
     */
    final public boolean exists(ModelElement modelElement, Tag tag) {
        return ((MOFModelElementImpl) modelElement).getTag142().contains(tag);
    }

    /**
     * This reads the tag's side of the association. A Tag of another implementation throws
     * ClassCastException.
     */
    final public Collection getModelElement(Tag tag) {
        return ((MOFTagImpl) tag).getModelElement141();
    }

    /**
     * Reads and writes of this end all go through the element's getTag142.
     */
    final public List getTag(ModelElement modelElement) {
        return ((MOFModelElementImpl) modelElement).getTag142();
    }

    final public void add(ModelElement modelElement, Tag tag) {
        ((MOFModelElementImpl) modelElement).getTag142().add(tag);
    }

    /**
     * The result of the list's remove is ignored, so removing a link that does not exist is not
     * reported from here.
     */
    final public void remove(ModelElement modelElement, Tag tag) {
        ((MOFModelElementImpl) modelElement).getTag142().remove(tag);
    }
}
