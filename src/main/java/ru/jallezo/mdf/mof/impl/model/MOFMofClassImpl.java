/*
 * Instance implementation of a MOF class element that adds the isSingleton flag and the container
 * links on top of the classifier behaviour it inherits. Boolean flags live in private fields, and
 * their setters bracket each change in operationStarted/operationFinished and log old and new
 * values for undo when needUndo() says so. Reflective access by name (mdfGetValue, mdfSetValue)
 * and by feature (refGetValue, refSetValue) intercepts isSingleton and hands the rest to the
 * superclass. The mofContainer list (relation 990) is injected through mdfSetValueByID, and its
 * add and remove events are mirrored onto the container. The root container field changes only
 * through the helper callbacks, which also keep the Contains association in step.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.Contains;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofClassClass;
import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAssociationImpl;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class MOFMofClassImpl extends MOFClassifierImpl
    implements MofClass, MOFMofClassImplHelper, MOFMofContainerElementImplHelper {
  public MOFMofClassImpl(MDFOutermostPackageImpl repository) {
    super(repository);
  }

  /** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
  protected MOFMofClassImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
      super(repository, uuid, xmiid);
  }

  /**
   * After the superclass copies its data, isSingleton is copied too, but only when the source is a
   * MofClass and asIface is MofClass or a subtype. The cast means the source must be this
   * implementation class.
   */
  protected void mdfReplaceData(MDFObject source, Class asIface) {
    super.mdfReplaceData(source, asIface);

    if (source instanceof MofClass && MofClass.class.isAssignableFrom(asIface)) {
      MOFMofClassImpl src = (MOFMofClassImpl) source;
      setSingleton(src.isSingleton());
    }
  }

  public Set mdfGetElementContents() {
    // Null is dropped from the superclass result, so callers see only real contained elements. The
    // set returned by super is changed in place.
    Set ret = super.mdfGetElementContents();

    ret.remove(null);
    return ret;
  }

  public Class mdfGetInterfaceClass() {
    return MofClass.class;
  }

  protected void cleanup() {
    super.cleanup();
  }

  public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
    switch (collectionId) {
      default:
        break;
    }
    super.canBeElementAdded(list, collectionId, newElement);
  }

  /**
   * For relation 990 the added container is told to record this object as a contained element, and
   * the superclass never sees that event. Every other ID goes only to the superclass.
   */
  public void elementAdded(MDFListImpl list, int collectionID, int index, Object element) {
    switch (collectionID) {
      case 990: // MofContainer::mofContainer
        ((MOFContainerImplHelper) element).internalRefByMofContainedElement991(this);

        break;
      default:
        super.elementAdded(list, collectionID, index, element);
    }
  }

  /**
   * Mirror of elementAdded: for relation 990 the removed container drops this object, and only
   * other IDs reach the superclass.
   */
  public void elementRemoved(MDFListImpl list, int collectionID, int index, Object element) {
    switch (collectionID) {
      case 990: // MofContainer::mofContainer
        ((MOFContainerImplHelper) element).internalUnrefByMofContainedElement991(this);
        break;
      default:
        super.elementRemoved(list, collectionID, index, element);
    }
  }

  public void mdfSetValue(String name, Object value) {
    // The value must be a non-null Boolean: null throws NullPointerException on unboxing, and any
    // other type throws ClassCastException.
    if ("isSingleton".equals(name)) {
      setSingleton(((Boolean) value).booleanValue());
      return;
    }
    super.mdfSetValue(name, value);
  }

  public void mdfSetValueByID(final int relId, final Object collection) {
    // Relation 120 is swallowed, and 990 stores the injected list without calling the superclass.
    // 992 goes through setMofContainerOfRoot992 and returns. Only the remaining IDs are passed up.
    switch (relId) {
      case 120:
        break;
      case 990: // MofContainer::mofContainer
        _mofContainer990 = (List) collection;
        break;
      case 992: // MofContainer::MofContainerRoot
        setMofContainerOfRoot992((MofContainer)collection);
        return;
      default:
        super.mdfSetValueByID(relId, collection);
    }
  }

  public Class mdfGetFeatureElementType(String featureName) {
    return super.mdfGetFeatureElementType(featureName);
  }

  public Class mdfGetFeatureType(String featureName) {
    if ("isSingleton".equals(featureName))
      return Boolean.class;
    return super.mdfGetFeatureType(featureName);
  }

  public Object mdfGetValue(String name) {
    if ("isSingleton".equals(name)) {
      return Boolean.valueOf(isSingleton());
    }
    return super.mdfGetValue(name);
  }

  /**
   * An object that has been removed contributes no references.
   */
  public void mdfGetReferences(Map theElements) {
    if (mdfIsRemoved())
      return;

    super.mdfGetReferences(theElements);
  }

  public void mdfRemoveValue(String name, Object element) {
    super.mdfRemoveValue(name, element);
  }

  private boolean _isSingleton120 = false;

  /**
   * Handle to setSingleton(boolean), resolved once at class load and recorded in the undo log.
   */
  private final static Method _isSingleton120_setMethod =
      mdfGetMethod1(MOFMofClassImpl.class, "setSingleton", boolean.class);

  public final boolean isSingleton() {
    checkExists();
    return _isSingleton120;
  }

  public final Boolean isSingletonObject() {
    checkExists();
    return Boolean.valueOf(_isSingleton120);
  }

  /**
   * An equal value returns early without logging, yet operationFinished still runs in finally, so
   * started and finished calls stay paired. Example: changing false to true logs (false, true)
   * when undo is needed.
   */
  public void setSingleton(final boolean newValue) {
    operationStarted();
    try {
      if (_isSingleton120 == newValue)
        return;

      boolean saved = _isSingleton120;
      _isSingleton120 = newValue;
      if (needUndo())
        logPropertySet(_isSingleton120_setMethod, saved, newValue);

    }
    finally {
      operationFinished();
    }
  }

  /**
   * Boxed overload, also used by refSetValue; null is rejected here rather than failing during
   * unboxing.
   */
  public final void setSingleton(Boolean newValue) {
    if (newValue == null)
      throw new NullPointerException();
    setSingleton(newValue.booleanValue());
  }

  /**
   * Matched by the qualified name Model, MofClass, isSingleton; any other feature is resolved by
   * the superclass.
   */
  public Object refGetValue(RefObject feature) {
    if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofClass", "isSingleton"))
      return isSingletonObject();

    return super.refGetValue(feature);
  }

  public Object refGetValue(final String name) {
    return mdfGetValue(name);
  }

  public void refSetValue(RefObject feature, Object newValue) {

    if (MDFBaseObjectImpl.checkQualifiedName(feature, "Model", "MofClass", "isSingleton"))
      setSingleton((Boolean) newValue);

    else
      super.refSetValue(feature, newValue);
  }

  public void refSetValue(final String name, Object newValue) {
    mdfSetValue(name, newValue);
  }

  public Object refInvokeOperation(RefObject requestedOperation, List arguments) {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public Object refInvokeOperation(final String requestedOperation, List arguments) {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public String refMofId() {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  /**
   * Class proxy, cached on the first refGetClass call.
   */
  private MDFClass thisCls = null;
  private MofContainer _mofContainerOfRoot992;

  public RefClass refGetClass() {
    if (thisCls == null)
      thisCls =
          (MDFClass) repository.getMetaObject(MofClassClass.class);
    return thisCls;
  }

  public Collection refVerify(boolean recursiveVerify) {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public List internalGetOppositeCollection(int relationID, Object reflectiveSource) {
    return super.internalGetOppositeCollection(relationID, reflectiveSource);
  }

  private static final Method _mofContainerOfRoot992_setMethod =
      mdfGetMethod1(MOFMofClassImpl.class, "setMofContainerOfRoot", MofContainer.class);
  private List _mofContainer990;

  public MofContainer getMofContainerOfRoot() {
    return getMofContainerOfRoot992();
  }
  /**
   * Adds one more operationStarted/operationFinished pair around the numbered setter, which opens
   * its own pair too.
   */
  public void setMofContainerOfRoot(final MofContainer mofContainerOfRoot992) {
    operationStarted();
    try {
      setMofContainerOfRoot992(mofContainerOfRoot992);
    }
    finally {
      operationFinished();
    }
  }

  public MofContainer getMofContainerOfRoot992() {
    checkExists();
    return _mofContainerOfRoot992;
  }
  /**
   * Does not write the field itself. It tells the old container to unref this object and the new
   * one to ref it as root, through MOFContainerImplHelper. The field is written only by
   * internalRefByMofContainerOfRoot992 and internalUnrefByMofContainerOfRoot992. Passing the
   * current container again does nothing.
   */
  public final void setMofContainerOfRoot992(final MofContainer mofContainerOfRoot) {
    operationStarted();
    try {
      if (_mofContainerOfRoot992 == mofContainerOfRoot)
        return;

      if (_mofContainerOfRoot992 != null)
        ((MOFContainerImplHelper) _mofContainerOfRoot992).internalUnrefByMofContainerRoot993(this);
      if (mofContainerOfRoot != null)
        ((MOFContainerImplHelper) mofContainerOfRoot).internalRefByMofContainerRoot993(this);
    }
    finally {
      operationFinished();
    }
  }
  /**
   * Detaches this object from the previous root container, stores the new one, and adds the link
   * (this, container) to the Contains association looked up in the repository.
   */
  public final void internalRefByMofContainerOfRoot992(MofContainer container) {
    MofContainer saved = _mofContainerOfRoot992;

    if (_mofContainerOfRoot992 != null)
      ((MOFContainerImplHelper) _mofContainerOfRoot992).internalUnrefByMofContainerRoot993(this);

    _mofContainerOfRoot992 = container;

    RefAssociation contains = (RefAssociation) repository.getMetaObject(Contains.class);
    ((MDFAssociationImpl) contains).internalAddLink(this, container);
  }
  /**
   * Clears the root container whichever container is passed, then removes the link (this,
   * container) from Contains.
   */
  public final void internalUnrefByMofContainerOfRoot992(MofContainer container) {
    MofContainer saved = _mofContainerOfRoot992;

    _mofContainerOfRoot992 = null;

    RefAssociation contains = (RefAssociation) repository.getMetaObject(Contains.class);
    ((MDFAssociationImpl) contains).internalRemoveLink(this, container);
  }
  /**
   * Descriptor for the mofContainer relation. The anonymous subclass reports ID 990, matching the
   * case labels in the list callbacks.
   */
  private static final MDFRelationInfo mofContainer =
      new MDFRelationInfo("mofContainer990", null, 0, null, null, null,
          Collections.EMPTY_SET, Collections.EMPTY_SET) {
        public int getRelationId() {
          return 990;
        }
      };

  public List<MofContainer> getMofContainer() {
    return getMofContainer990();
  }
  /**
   * Until a list is injected through relation 990, each call returns a new wrapper over this
   * object and the descriptor rather than a stored list.
   */
  public List<MofContainer> getMofContainer990() {
    checkExists();
    if (_mofContainer990 == null) {
      return new MDFFeatureListWrapper(this, mofContainer);
    }
    return _mofContainer990;
  }
  /**
   * Container-side callbacks route through the list's internalAdd and internalRemove. The list
   * returned must be an MDFListImpl for the cast to succeed.
   */
  public void internalRefByMofContainer990(MofContainer container) {
    ((MDFListImpl) getMofContainer990()).internalAdd(container);
  }
  public void internalUnrefByMofContainer990(MofContainer container) {
    ((MDFListImpl) getMofContainer990()).internalRemove(container);
  }

  private boolean _isAttribute996 = false;

  private final static Method _isAttribute996_setMethod =
      mdfGetMethod1(MOFMofClassImpl.class, "setAttribute", boolean.class);

  public final boolean isAttribute() {
    checkExists();
    return _isAttribute996;
  }

  public final Boolean isAttributeObject() {
    checkExists();
    return Boolean.valueOf(_isAttribute996);
  }

  /**
   * Same pattern as setSingleton: an equal value returns early, and a change is logged with the
   * setAttribute handle when undo is needed.
   */
  public void setAttribute(final boolean newValue) {
    operationStarted();
    try {
      if (_isAttribute996 == newValue)
        return;

      boolean saved = _isAttribute996;
      _isAttribute996 = newValue;
      if (needUndo())
        logPropertySet(_isAttribute996_setMethod, saved, newValue);

    }
    finally {
      operationFinished();
    }
  }

}
