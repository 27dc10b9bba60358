package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.modification.ModifiableState;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;
import javax.jmi.reflect.ClosureViolationException;
import javax.jmi.reflect.CompositionCycleException;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.impl.locks.NormalLockRefIsAboutToBeLockedHandler;
import ru.jallezo.mdf.impl.locks.SharedLockRefIsAboutToBeLockedHandler;

/**
 * <p>
 * Superclass of the classes of the repository implementation.
 * <ul>
 *   <li>Implements the reflective access defined in {@link RefObject};</li>
 *   <li>Provides UUID and XMI id of objects;</li>
 *   <li>Checks the lock state before an artefact may be changed;</li>
 *   <li>Stores the reference to the owner of the artefact (or to the collection containing it);</li>
 *   <li>Stores the matching meta class of the artefact.</li>
 * </ul>
 * </p>
 */
public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject {

  protected Object _mdfElementOwner = null;
  protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;
  public String _xmiId = null;
  protected MContainer<?> _mdfContainer = null;
  public MDFClass _metaClass = null;

  /**
   * Checks whether a relation of this object may be changed, regardless of the repository being read only.
   * If the repository collects missing lock states instead of refusing, the missing state is recorded.
   */
  private boolean mdfIsAllowedToChangeRelationIgnoringRepositoryReadOnly(String featureName) {
    if (repository.isCheckAccess() && repository.isCheckLockState()) {
      // false only if a shared lock would suffice for the feature but is not held
      boolean needsExclusiveLock = true;
      // An exclusive lock held by the current user always suffices. Otherwise a shared lock counts
      // only if the feature allows changes under a shared lock; the assignment inside the
      // condition records whether that shared lock is held, so needsExclusiveLock stays true when
      // the feature demands an exclusive lock or the check short-circuits before the assignment.
      if (!refIsLockedByCurrentUser()
          && (!MDFObjectUtil.isAllowedToChangeWithSharedLock(this, featureName)
              || !(needsExclusiveLock = refIsSharedLockedByCurrentUser()))
          && !refIsNewObjectAndNotIllegal()) {
        // A null feature name never qualifies for the nothing-locked write access, so it falls
        // through to refusal.
        if (featureName != null && refGetClass().hasWriteAccessIfNothingLocked(featureName)) {
          return true;
        }
        ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
        // In collecting mode the refusal is still returned, but the missing lock kind is recorded
        // so it can be reported for the wrapped object.
        if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
          if (needsExclusiveLock) {
            // LOCKED is recorded when a shared lock could not have sufficed, SHARED_LOCKED when
            // the feature would have accepted a shared lock that was not held.
            repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this),
                ModifiableState.LOCKED);
          } else {
            repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(this),
                ModifiableState.SHARED_LOCKED);
          }
        }
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean refIsAllowedToChange() {
    if (repository.isReadOnly()) {
      ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
      return false;
    }
    return refIsAllowedToChangeIgnoringRepositoryReadOnly();
  }

  @Override
  public boolean refIsAllowedToChangeConsiderSharedLock() {
    if (repository.isReadOnly()) {
      ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
      return false;
    }
    return refIsSharedLockedOrNewIgnoringRepositoryReadOnly();
  }

  /**
   * Unlike the feature-specific check, holding the lock is not enough here; the object must also
   * be checked out. New objects pass without a lock and fire no refusal event.
   */
  private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly() {
    if (repository.isCheckAccess() && repository.isCheckLockState()) {
      if (refIsLockedByCurrentUser()) {
        return isCheckedout();
      }
      if (!refIsNewObject()) {
        ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
        return false;
      }
    }
    return true;
  }

  /**
   * Same as the check above but without requiring a checkout.
   */
  public boolean refIsLockedOrNewIgnoringRepositoryReadOnly() {
    if (repository.isCheckAccess() && repository.isCheckLockState()) {
      if (refIsLockedByCurrentUser()) {
        return true;
      }
      if (!refIsNewObject()) {
        ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
        return false;
      }
    }
    return true;
  }

  /**
   * No refusal event is fired here, unlike the other lock checks.
   */
  public boolean refIsSharedLockedOrNewIgnoringRepositoryReadOnly() {
    if (repository.isCheckAccess() && repository.isCheckLockState()) {
      if (refIsSharedLockedByCurrentUser()) {
        return true;
      }
      if (!refIsNewObject()) {
        return false;
      }
    }
    return true;
  }

  /**
   * A new object counts as not new if the database rejects it because of an illegal model change.
   */
  public boolean refIsNewObjectAndNotIllegal() {
    boolean isNew = refIsNewObject();
    if (!isNew) {
      return isNew;
    }
    // Without an XMI id or a registered element the database cannot be asked, so the object stays
    // new.
    if (_xmiId == null) {
      return isNew;
    }
    MDFObject element = repository.getElementByXmiId(_xmiId);
    if (element == null) {
      return isNew;
    }
    IMDFModelAccess db = repository.getDB();
    if (db == null) {
      return isNew;
    }
    if (db.isNoNewObjectIfIllegalModelChange(element)) {
      isNew = false;
    }
    return isNew;
  }

  @Override
  public boolean refIsLockedByCurrentUser() {
    // A pending lock request by the current user counts as held, so changes made during lock
    // acquisition are not refused.
    if (refIsAboutToBeLockedByCurrentUser()) {
      return true;
    }
    if (refIsLockedByAnyUser()) {
      IMDFModelAccess db = repository.getDB();
      if (db != null) {
        // A removed object is never reported as locked, even if the database still holds a lock
        // under its XMI id.
        if (mdfIsRemoved()) {
          return false;
        }
        return db.isLockedByCurrentUser(getXMIID());
      }
    }
    return false;
  }

  private boolean refIsAboutToBeLockedByCurrentUser() {
    return isAboutToBeLockedByCurrentUser(mdfGetOutermostPackage(), mdfGetXMIID(), this);
  }

  /**
   * Static so callers can ask about an XMI id without holding the object; a fresh handler is
   * created on every call.
   */
  public static boolean isAboutToBeLockedByCurrentUser(MDFOutermostPackage outermostPackage, String xmiId, MDFObjectImpl object) {
    return new NormalLockRefIsAboutToBeLockedHandler().isAboutToBeLockedByCurrentUser(outermostPackage, xmiId, object);
  }

  @Override
  public boolean refIsSharedLockedByCurrentUser() {
    if (refIsAboutToBeSharedLockedByCurrentUser()) {
      return true;
    }
    if (refIsSharedLockedByAnyUser()) {
      IMDFModelAccess db = repository.getDB();
      if (db != null) {
        if (mdfIsRemoved()) {
          return false;
        }
        return db.isSharedLockedByCurrentUser(getXMIID());
      }
    }
    return false;
  }

  private boolean refIsAboutToBeSharedLockedByCurrentUser() {
    return isAboutToBeSharedLockedByCurrentUser(mdfGetOutermostPackage(), mdfGetXMIID(), this);
  }

  public static boolean isAboutToBeSharedLockedByCurrentUser(MDFOutermostPackage outermostPackage, String xmiId, MDFObjectImpl object) {
    return new SharedLockRefIsAboutToBeLockedHandler().isAboutToBeLockedByCurrentUser(outermostPackage, xmiId, object);
  }

  @Override
  public boolean refIsSharedLockedByOtherUser() {
    // The cheap local shared-lock flag is checked first; the database is queried only when it is
    // set.
    if (refIsSharedLockedByAnyUser()) {
      IMDFModelAccess db = repository.getDB();
      if (db != null) {
        if (mdfIsRemoved()) {
          return false;
        }
        return db.isSharedLockedByOtherUser(getXMIID());
      }
    }
    return false;
  }

  @Override
  public boolean refIsSharedLockedByAnyUser() {
    return isSharedLocked();
  }

  @Override
  public boolean refIsAllowedToChange(String featureName) {
    if (repository.isReadOnly()) {
      ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionReadOnly(this);
      return false;
    }
    return refIsAllowedToChangeIgnoringRepositoryReadOnly(featureName);
  }

  private boolean refIsAllowedToChangeIgnoringRepositoryReadOnly(String featureName) {
    // Same rules as the relation check above, but uses plain refIsNewObject and records no missing
    // lock state.
    if (repository.isCheckAccess() && repository.isCheckLockState() && !refIsLockedByCurrentUser()
        && (!MDFObjectUtil.isAllowedToChangeWithSharedLock(this, featureName) || !refIsSharedLockedByCurrentUser())
        && !refIsNewObject()) {
      if (featureName != null && refGetClass().hasWriteAccessIfNothingLocked(featureName)) {
        return true;
      }
      ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).fireRefuseActionNotLocked(this);
      return false;
    }
    return true;
  }

  @Override
  public boolean refIsNewObject() {
    int i = 0;
    boolean isNew;
    // An object without an XMI id has never been stored and therefore always counts as new.
    if (mdfGetXMIID() == null) {
      isNew = true;
    } else {
      isNew = isNewObject(repository, getXMIID());
    }
    return isNew;
  }

  /**
   * Without a database every object counts as new.
   */
  public static boolean isNewObject(MDFOutermostPackageImpl repository, String xmiId) {
    IMDFModelAccess db = repository.getDB();
    return db != null ? db.isNewObject(xmiId) : true;
  }

  @Override
  public boolean refIsLockedByAnyUser() {
    return isLocked();
  }

  @Override
  public boolean refIsCheckedoutLocally() {
    if (isCheckedout() && !isCheckedoutInDatabase()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean refIsRemoved() {
    return mdfIsRemoved();
  }

  @Override
  public boolean refIsPossible2Lock() {
    // A locked object itself is never lockable; otherwise every nested content element must be
    // unlocked.
    if (refIsLockedByAnyUser()) {
      return false;
    }
    return isPossible2Lock();
  }

  /**
   * An object can be locked only if none of its contents (recursively) is locked.
   */
  private boolean isPossible2Lock() {
    // The recursion follows element contents, so it ends only if the containment tree has no
    // cycles.
    Iterator iterator = mdfGetElementContents().iterator();
    while (iterator.hasNext()) {
      MDFObjectImpl child = (MDFObjectImpl) (MDFObject) iterator.next();
      if (child.refIsLockedByAnyUser()) {
        return false;
      }
      if (!child.isPossible2Lock()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Releases the references of this object before it is deleted:
   * 1) removes it from the owner (collection or single-valued reference)
   * 2) clears the secondary information
   */
  public void cleanup() {
    // 1) unlink from the owner
    MDFObjectImpl commonobject = (MDFObjectImpl) this.refImmediateComposite();
    // A root object has no composite and skips the unlink step.
    if (commonobject != null) {
      String attribute = this.mdfGetImmediateCompositeAttribute();
      Class attributeType = commonobject.mdfGetFeatureType(attribute);
      // The feature type decides the unlink: collections drop this element, single-valued features
      // are set to null.
      if (Collection.class.isAssignableFrom(attributeType)) {
        ((Collection) commonobject.mdfGetValue(attribute)).remove(this);
      } else {
        commonobject.mdfSetValue(attribute, null);
      }
    }

    // 2) cleanup of secondary information (personal working directory)
    if (this.mdfGetPersonalWorkingDirectory() != null) this.mdfSetPersonalWorkingDirectory(null);

    // 3) cleanup of secondary information (global working directory)
    if (this.mdfGetGlobalWorkingDirectory() != null) this.mdfSetGlobalWorkingDirectory(null);

    // 4) cleanup of secondary information (nameuniquenesssuffix)
    if (this.mdfGetNameUniquenessSuffix() != null) this.mdfSetNameUniquenessSuffix(null);

  }

  /**
   * Hook to clear data that need not be stored; empty by default.
   */
  public void cleanupLazyAndVolatileAttributes() {
  }

  /**
   * Delegates to cleanup.
   */
  public void mdfDetach() {
    this.cleanup();
  }

  /**
   * Marks the object as removed and drops its references to owner, container and meta class.
   */
  public void detachModelReferences() {
    // During an active time slice the transaction is checked first; then only the shadow artefact
    // is marked removed, leaving the original untouched.
    if (this.repository.isTimeSliceActive()) {
      this.checkTimeSliceTransaction(true);
      // in a time slice not the artefact itself is changed but its shadow artefact
      if (!this.isShadowObject()) {
        // The shadow copy is created if needed, and the recursive call takes the shadow branch.
        MDFObjectImpl objToRemoveReferences = this.getShadowArtifact(this, true/*copy if not shadow*/);
        objToRemoveReferences.detachModelReferences();
      } else {
        this.setRemoved(true);
        this._mdfElementOwner = null;
        this._mdfElementOwnerRelationInfo = null;
        this._mdfContainer = null;
        this._metaClass = null;
      }
    } else {
      // Owner, container and meta class are dropped after the removed flag is set, so removed
      // checks are reliable while references become null.
      this.setRemoved(true);
      this._mdfElementOwner = null;
      this._mdfElementOwnerRelationInfo = null;
      this._mdfContainer = null;
      this._metaClass = null;
    }

  }

  /**
   * Throws if the given object is this element or one of its owners.
   */
  public final boolean mdfCheckNotOwned(MDFObject obj) {
    // Walks the composite chain upward from this element; reaching obj means adding it would make
    // an element contain one of its own owners.
    for (MDFObject o = this; o != null; ) {
      if (o == obj) throw new ClosureViolationException(obj, this);
      o = (MDFObject) o.refImmediateComposite();
    }
    return true;
  }

  /**
   * Throws if one of the elements is owned elsewhere or would create a composition cycle.
   */
  protected final boolean mdfCheckCorrectOwners(String fname, Collection<MDFObject> olds) {
    Iterator i = olds.iterator();
    while (i.hasNext()) {
      MDFObject o = (MDFObject) i.next();
      // An element passes if it is already owned by this object under the same feature, or is
      // unowned and not an owner of this object; anything else throws.
      if ((o.refImmediateComposite() == this && o.mdfGetImmediateCompositeAttribute().equals(fname)) ||
        (o.refImmediateComposite() == null && mdfCheckNotOwned(o)))
         ;
      else throw new CompositionCycleException(o, this);
    }
    return true;
  }

  /**
   * fires the event of creation
   */
  private void fireCreated() {
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      // Event kind 1 marks creation; kind 0 in fireRemoved marks deletion and carries the UUID and
      // XMI id.
      fireEvent(new MDFFeatureEvent(this, 1));
    }
  }

 /**
  * adding control
  */
  @Deprecated
  public void canBeElementAdded(MDFListImpl that, int feature, Object obj) {
    canBeElementAdded(that, feature, obj, true);
  }

  /**
   * adding control with single flag; empty by default
   */
  @Deprecated
  public void canBeElementAdded(MDFListImpl that, int feature, Object obj, boolean callFromUI) {
  }

  /**
   * The perform flag is dropped; routing through the deprecated overloads keeps subclass overrides
   * of those working.
   */
  public void canBeElementAdded(MDFListImpl that, int feature, Object obj, int performFlag,
      boolean callFromUI) {
    canBeElementAdded(that, feature, obj, callFromUI);
  }

  public void canBeElementRemoved(MDFListImpl that, int feature, Object owner, int performFlag) {
    canBeElementRemoved(that, feature, owner);
  }

  /**
   * removal control; empty by default
   * you should not fire validation exception here ! This will cause unwanted sideeffects because it is actually
   * a list/map operations and nobody expect that this throws any exception.
   */
  @Deprecated
  public void canBeElementRemoved(MDFListImpl that, int feature, Object owner) {
  }

  public void elementAdded(MDFListImpl that, int feature, int index, Object owner) {
  }

  public void elementSetAt(MDFListImpl that, int feature, int index, Object oldElement, Object newElement) {
  }

  public void elementRemoved(MDFListImpl that, int feature, int index, Object owner) {
  }

  /**
   * fires the event of deletion
   */
  private void fireRemoved() {
    if (repository._eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED) {
      fireEvent(new MDFFeatureEvent(this, 0, mdfGetUUID(), mdfGetXMIID()));
    }
  }

  @Override
  public boolean refIsInstanceOf(RefObject aClass, boolean considerSubtypes) {
    // With subtypes the supertype graph is searched depth-first; a class without a meta object
    // only matches in the non-subtype branch.
    if (considerSubtypes) {
      MofClass mofClass = (MofClass) this.refMetaObject();
      if (mofClass == aClass)  return true;
      if (mofClass != null) {
        List supertypes = (List) ((MDFObjectImpl) mofClass).mdfGetValue("supertypes");
        Iterator i = supertypes.iterator();
        while (i.hasNext())
          if (lookup((RefObject) i.next(), aClass)) return true;
        return false;
      }
    } else {
      if (this.refMetaObject() == aClass)  return true;
    }
    return false;
  }

  private boolean lookup(RefObject node, RefObject meta) {
    // Recursion has no visited set, so it relies on the supertype graph being acyclic.
    if (node == meta) return true;
    Collection supertypes = (Collection) ((MDFObjectImpl) node).mdfGetValue("supertypes");
    Iterator i = supertypes.iterator();
    while (i.hasNext())
      if (lookup((RefObject) i.next(), meta)) return true;
    return false;
  }

 /**
  * Handles an element added to a feature list; the base implementation has no handler and throws.
  */
  public void internalElementAdded(MDFListImpl that, int feature, Object obj) {
    // Subclasses with list features must override this; reaching the base version means the
    // feature id is unhandled.
    throw new RuntimeException("no handler for " + feature + " for object:" + obj);
  }

 /**
  * Handles an element removed from a feature list; the base implementation has no handler and throws.
  */
  public void internalElementRemoved(MDFListImpl that, int feature, Object obj) {
    throw new RuntimeException("no handler for " + feature + " for object:" + obj);
  }

  public void internalElementRemoved(MDFListImpl that, int featureId, Object featureValue, int performFlag) {
    internalElementRemoved(that, featureId, featureValue);
  }

 /**
  * Returns the opposite collection of the feature; the base implementation has none and throws.
  */
  public List<?> internalGetOppositeCollection(int feature, Object obj) {
    throw new RuntimeException("no opposite in " + feature + " for object:" + obj);
  }

  /**
   * exchanges common attributes between object this and argument of operation
   */
  public void mdfReplaceData(MDFObject obj, Class<?> clazzAsk) {
    if (MDFObject.class.isAssignableFrom(clazzAsk))  {
      MDFObject sobj = (MDFObject) obj;
      this.setGlobalWorkingDirectory(sobj.getGlobalWorkingDirectory());
      this.setPersonalWorkingDirectory(sobj.getPersonalWorkingDirectory());
    }
  }

  @Override
  public String getUUID() {
    return mdfGetUUID();
  }

  @Override
  public void setUUID(String u) {
    mdfSetUUID(u);
  }

  @Override
  public String getXMIID() {
    // Generates the XMI id through mdfGenXmiId rather than returning the stored field.
    return mdfGenXmiId();
  }

  @Override
  public void setXMIID(String xmiid) {
    mdfSetXmiId(xmiid);
  }

  /**
   * Hook for subclasses; empty by default.
   */
  public void initInstance() {
  }

  /**
   * Hook for subclasses; empty by default.
   */
  public void init() {
  }

  @Override
  public Set<MDFObject> refGetElementContents() {
    return mdfGetElementContents();
  }

  /**
   * <p>
   * Removes the current element from its parent: a single-valued feature is set to null,
   * otherwise the element is removed from the collection.
   * </p>
   */
  @Override
  public void refUnrefFromParent() {
    RefObject oRefParent = this.refImmediateComposite();
    String refFeatureName = this.refGetContainingRolenameFromParent();
    // An upper multiplicity of 1 means a single-valued role; anything else, including unbounded,
    // is handled as a collection.
    if (oRefParent.refGetAssociationEnd(refFeatureName).getMultiplicity().getUpper() == 1) {
      oRefParent.refSetValue(refFeatureName, null);
    } else {
      Collection collection = (Collection) oRefParent.refGetValue(refFeatureName);
      collection.remove(this);
    }
  }

  /**
   * <p>
   * Adds a child to the given feature.
   * </p>
   * @param referenceAttr - name of the feature
   * @param obj - object to add
   */
  @Override
  public void refAddChild(String referenceAttr, RefObject obj) {
    this.connectWithObject(referenceAttr, obj);
  }

  /**
   * <p>
   * Adds a link to the given reference.
   * </p>
   * @param referenceAttr - name of the reference
   * @param obj - object to be added
   */
  @Override
  public void refAddToReference(String referenceAttr, RefObject obj) {
    this.connectWithObject(referenceAttr, obj);
  }

  /**
   * <p>
   * Adds the value to a collection-valued feature or sets a single-valued one.
   * </p>
   * @param attribut name of the feature
   * @param value object to connect
   */
  private void connectWithObject(String attribut, RefObject value) {
    // Null feature names or values are ignored silently.
    if (value == null || attribut == null) return;
    Object coll = mdfGetValue(attribut);
    if (coll instanceof Collection) {
      ((Collection) coll).add(value);
    }
    else {
      this.mdfSetValue(attribut, value);
    }
  }

  /**
   * <p>
   * Removes a link from the given reference.
   * </p>
   * @param referenceAttr - name of the reference
   * @param obj - object to be removed
   */
  @Override
  public void refDereferenceRefObject(String referenceAttr, RefObject obj) {
    if (this.refGetAssociationEnd(referenceAttr).getMultiplicity().getUpper() == 1) {
      this.mdfSetValue(referenceAttr, null);
    } else {
      Object coll = this.mdfGetValue(referenceAttr);
      if (coll instanceof Collection) {
        ((Collection) coll).remove(obj);
      }
    }
  }

  /**
   *  <p>
   * Returns the value of a attribute; enumeration values as strings.
   * </p>
   * @param  referenceAttr - name of the attribute
   * @return value of the attribute, null if the object is removed or has no such attribute
   */
  @Override
  public Object refGetAttributeValue(String referenceAttr) {
    if (this.mdfIsRemoved()) return null;
    Object o = null;
    try {
      o = this.mdfGetValue(referenceAttr);
    } catch (IllegalArgumentException ex) {
      Log.printInfoText("The artifact {0} does not contain the attribute {1}.", new Object[]{this, referenceAttr});
    }

    // Enumeration values are returned as their literal strings so callers need no enum types.
    if (o instanceof RefEnum) {
      return o.toString();
    }
    return o;
  }

  /**
   * <p>
   * Indicates whether the meta class has the given attribute
   * </p>
   * @param  name - name of the attribute
   */
  @Override
  public boolean refHasAttribute(String name) {
    return MDFObjectUtil.isInMetaClass(this, Attribute.class, name);
  }

  /**
   * <p>
   * Indicates whether the meta class has the given role
   * </p>
   * @param  name - name of the role
   */
  @Override
  public boolean refHasRole(String name) {
    return MDFObjectUtil.isInMetaClass(this, Reference.class, name);
  }

  /**
   * <p>
   * Sets the value of a attribute
   * </p>
   * @param name - name of the attribute
   * @param value - new value of the attribute
   */
  @Override
  public void refSetAttributeValue(String name, Object value) {
    Collection attributes = MDFObjectUtil.getMetaClassInformation(this, Attribute.class, name);
    // Zero or several matching attributes make the call a silent no-op.
    if (attributes.size() != 1) return;
    Attribute attr = (Attribute) attributes.iterator().next();
    if (value == null) {
      // find a default instance of target class
      try {
        // A null value is replaced by a default for types named like java.lang classes, built from
        // the string "0", e.g. Integer gives 0; if the class is missing, null is set.
        String classname = "java.lang." + attr.getType().getName();
        Class cl = null;
        try {
          cl = Class.forName(classname);
        } catch (Exception _ex) {
        }
        value = cl == null ? null : cl.getConstructor(new Class[]{String.class}).newInstance(new Object[]{"0"});
      } catch (Throwable th) {
        // Any failure building the default leaves the attribute unchanged.
        return;
      }
      this.mdfSetValue(name, value);
      return;
    }
    if (attr.getType() instanceof EnumerationType) {
      // Enumeration attributes accept only literal strings; other values are ignored.
      if (!(value instanceof String)) return;
      this.refSetEnumerationAttributeValue(attr, (String) value);
    }
    else {
      try {
        this.mdfSetValue(name, value);
      }
      catch (ClassCastException ex) {
        // just do not update
      }
    }
  }

  private void refSetEnumerationAttributeValue(Attribute attr, String value) {
    // "undefined" is the pseudo literal that clears the attribute, matching the extra value
    // returned by refGetPossibleEnumerationValues.
    if (value == null || value.equals("undefined")) {
      this.mdfSetValue(attr.getName(), null);
      return;
    }

    List enumValues = this.refGetPossibleEnumerationValues(attr.getName());
    if (!enumValues.contains(value)) {
      // unknown literals are ignored
      return;
    }

    Object newValue = null;
    String firstLetterUpper;
    String attrName = attr.getName();
    // Builds the bean property suffix, e.g. "kind" gives "Kind" for getKind and setKind; an empty
    // name would throw here.
    firstLetterUpper = attrName.substring(0, 1).toUpperCase();
    firstLetterUpper += attrName.substring(1);

    try {
      Method getter = mdfGetInterfaceClass().getMethod("get" + firstLetterUpper);
      Class enumInterface = getter.getReturnType();
      // the literal is a field of the "Enum" class belonging to the getter's return type
      Class enumClass = Class.forName(enumInterface.getName() + "Enum", false, this.getClass().getClassLoader());
      if ((value.length() > 0) && Character.isDigit(value.charAt(0))) {
        // a field name may not start with a digit, thus prepend "_"
        value = '_' + value;
      }
      // The literal is looked up as an upper-case static field, e.g. "2d" becomes "_2D".
      newValue = enumClass.getField(value.toUpperCase()).get(this);

      Method setter = mdfGetInterfaceClass().getMethod("set" + firstLetterUpper, getter.getReturnType());
      setter.invoke(this, newValue);
    } catch (Exception ex) {
      Log.logException("Couldn't set enumeration value " + attr.getName(), ex, new Object[]{});
    }
  }

  /**
   * <p>
   * Returns the enumerated values of a attribute
   * </p>
   * @param  name - name of the attribute
   * @return List of strings - the enumeration literals
   */
  @Override
  @Deprecated
  public List<?> refGetPossibleEnumerationValues(String name) {
    return MDFObjectUtil.getPossibleEnumerationValuesFromAttributeName(this, name, "undefined");
  }

  /**
   * <p>
   * Indicates that attribute is enumerated.
   * </p>
   * @param  name - name of the attribute
   * @return true if it is an enumerated attribute
   */
  @Override
  public boolean refIsEnumeratedAttribute(String name) {
    return MDFObjectUtil.isEnumeratedAttribute(this, name);
  }

  /**
   * <p>
   * Returns the sorted names of all attributes of the meta class
   * </p>
   * @return List of strings containing names of attributes
   */
  @Override
  public List<?> refGetAllAttributesNames() {
    Collection allAttrMetaObjects = this.refGetAllAttributeMetaObjects();
    // A set removes duplicate names from inherited attributes before sorting.
    Collection attrNames = new HashSet();
    Iterator it = allAttrMetaObjects.iterator();
    while (it.hasNext()) {
      Attribute attr = (Attribute) it.next();
      attrNames.add(attr.getName());
    }
    ArrayList names = new ArrayList(attrNames);
    Collections.sort(names);
    return names;
  }

  /**
   * <p>
   * Returns the attribute meta objects of the meta class
   * </p>
   * @return Collection of all attributes of this class
   */
  @Override
  public Collection<Attribute> refGetAllAttributeMetaObjects() {
    return MDFObjectUtil.getMetaClassInformation(this, Attribute.class, null);
  }

  @Override
  public Collection<RefObject> refGetChildren() {
    return refCreateCollectionOfRefObjects(mdfGetElementContents());
  }

  @Override
  @Deprecated
  public Collection<RefObject> refGetChildren(String referenceAttr) {
    if (mdfIsRemoved()) {
      return Collections.emptyList();
    }
    Object value = mdfGetValue(referenceAttr);
    if (value == null) {
      return Collections.emptyList();
    }
    return refCreateCollectionOfRefObjects(value);
  }

  private Collection<RefObject> refCreateCollectionOfRefObjects(Object data) {
    Collection result = new ArrayList();
    // A collection is copied element by element; a single object becomes a one-element list; any
    // other value gives an empty list.
    if (data instanceof Collection) {
      Iterator iterator = ((Collection) data).iterator();
      while (iterator.hasNext()) {
        result.add((MDFObject) iterator.next());
      }
    }
    if (data instanceof MDFObject) {
      result.add((RefObject) data);
    }
    return result;
  }

  @Override
  public RefObject refGetParent() {
    return refImmediateComposite();
  }

}
