/*
 * Base behaviour for repository model objects: a name-uniqueness suffix attribute, auto-value
 * maintenance, ownership checks, clone/sync helpers and a binary write of attributes and the
 * parent relation. The suffix is not a field: it lives in the repository's volatile map
 * "nameUniquenessSuffixMap", keyed by getReferenceObjectForTimeSlice(this), so a shadow object and
 * its reference resolve to one entry. Auto values go through the repository's IMDFAutoValueSetter
 * array. Ownership checks either throw MDFOwnershipViolationException or, in the repository's
 * ignore-and-writeable mode, record the owner as missing ownership and go on. The serialization
 * methods write values in a fixed order that a reader must follow, with some blocks present only
 * when repository switches are on.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.exception.MDFReuseRelativeRevisionNotAllowedException;
import vellavex.mdf.modification.ModifiableState;
import vellavex.mdf.util.ComposedUUIDUtilMDF;
import vellavex.utilities.ObjectUtils;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.model.MDFOwnershipEnum;
import com.elredor.generalStore.model.MDFOwnershipViolationException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import javax.jmi.model.AttributeKindEnum;

import almeRel.ObjectStatusFlagsUtil;

import org.eclipse.core.runtime.IAdaptable;
import org.xml.sax.SAXException;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;
import ru.jallezo.mdf.ownership.OwnershipUtilMdf;
import ru.jallezo.mdf.ownership.impl.AttributeOwnershipValidationInfo;
import ru.jallezo.mdf.ownership.impl.OwnershipEvaluator;
import ru.jallezo.mdf.ownership.impl.OwnershipRangeCalculator;

public abstract class MDFObjectImpl extends MDFFeaturedImpl implements Cloneable, IAdaptable, IShadowableObject, MDFObject {

  /**
   * Looked up once by reflection and handed to logPropertySet, so undo can replay the suffix
   * setter with the old value.
   */
  private static Method _nameUniquenessSuffixSetMethod = mdfGetMethod1(MDFObjectImpl.class, "mdfSetNameUniquenessSuffix", String.class);

  /**
   * Composite parent of this object; writeRelations casts it to MDFObject and writes it together
   * with _mdfElementOwnerRelationInfo, which must then be non-null.
   */
  protected Object _mdfElementOwner = null;
  protected MDFRelationInfo _mdfElementOwnerRelationInfo = null;
  /**
   * Container used when the outermost package has reusable container support; the write methods
   * dereference it without a null check in that mode.
   */
  protected MContainer<?> _mdfContainer;

  /**
   * Null-safe equality: two nulls are equal, a null and a non-null are not, otherwise
   * o1.equals(o2) decides.
   */
  public boolean equalsSafely(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o2 == null);
  }

  public boolean mdfNeedChangeDocumentation() {
    return repository.isChangeDocumentaionEnabled();
  }

  public void mdfSetAutoValueLastModification(final String attributeName, final String autoValueType) {
    // Only acts when both access checking and lock-state checking are on; the setter call runs
    // inside runWithChangeDocumentationDisabled, so change documentation is switched off while the
    // auto value is written.
    if (repository.isCheckAccess() && repository.isCheckLockState()) {
      ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).runWithChangeDocumentationDisabled(new ICallable<Void, RuntimeException>() {
        @Override
        public Void call() {
          internalMDFSetAutoValueLastModification(attributeName, autoValueType);
          return null;
        }
      });
    }

  }

  public void mdfPropagateAutoValueToParent(MDFTag tag) {
    // Propagation is decided by the metaclass flag; each registered setter decides what to do with
    // the parent for the given tag.
    if (mdfGetClass().isPropagateChangeToParent()) {
      IMDFAutoValueSetter[] autoValueSetters = repository.getAutoValueSetters();

      for (IMDFAutoValueSetter setter : autoValueSetters) {
        setter.propagateAutoValueToParent(this, tag);
      }
    }
  }

  public void mdfSetAutoValueCreation(final String attributeName, final String autoValueType) {
    ((MDFOutermostPackageImpl) mdfGetOutermostPackage()).runWithChangeDocumentationDisabled(new ICallable<Void, RuntimeException>() {
      @Override
      public Void call() {
        // Only "systime" (current Date) and "os.login" (the JVM's user.name property) set a value,
        // and each is followed by a last-modification update; any other type does nothing, and a
        // null autoValueType throws NullPointerException here.
        if (autoValueType.equals("systime")) {
          MDFObjectImpl.this.mdfSetValue(attributeName, new Date());
          internalMDFSetAutoValueLastModification(attributeName, autoValueType);

        } else if (autoValueType.equals("os.login")) {
          String osLogin = System.getProperty("user.name");
          MDFObjectImpl.this.mdfSetValue(attributeName, osLogin);
          internalMDFSetAutoValueLastModification(attributeName, autoValueType);

        }

        return null;
      }
    });

  }

  public void mdfSetAutoValueID(String attributeName, String autoValueType) {
    // No value is computed here: the object and attribute are enlisted with the repository under
    // AUTO_VALUE_ID, and autoValueType is not passed on.
    repository.enlistAutoValueSet(MDFTag.AUTO_VALUE_ID, this, attributeName);
  }

  public MDFObject mdfGetLinkedValue(String s, Object value) {
    // Expects "Metaclass.relation"; for "Person . owner" the split gives "Person " and " owner",
    // trimmed to "Person" and "owner". Tokens after the second are ignored, and a string without a
    // dot throws ArrayIndexOutOfBoundsException.
    String[] tokens = s.split("\\.");
    String metaclassName = tokens[0].trim();
    String relationName = tokens[1].trim();
    return repository.getLinkedValue(metaclassName, relationName, value);
  }

  // PersonalWorkingDirectory attribute not used
  @Override
  @Deprecated
  public String mdfGetPersonalWorkingDirectory() {
    return null;
  }

  // PersonalWorkingDirectory attribute not used
  @Override
  @Deprecated
  public void mdfSetPersonalWorkingDirectory(String pPDir) {

  }

  @Override
  @Deprecated
  public String getPersonalWorkingDirectory() {
    return null;
  }

  @Override
  @Deprecated
  public void setPersonalWorkingDirectory(String pDir) {

  }

  // GlobalWorkingDirectory attribute not used
  @Override
  @Deprecated
  public String mdfGetGlobalWorkingDirectory() {
    return null;
  }

  // GlobalWorkingDirectory attribute not used
  @Override
  @Deprecated
  public void mdfSetGlobalWorkingDirectory(String gDir) {

  }

  @Override
  @Deprecated
  public String getGlobalWorkingDirectory() {
    return null;
  }

  @Override
  @Deprecated
  public void setGlobalWorkingDirectory(String gDir) {

  }

  // NAME UNIQUENESS

  @Override
  public String getNameUniquenessSuffix() {
    return mdfGetNameUniquenessSuffix();
  }

  @Override
  public String mdfGetNameUniquenessSuffix() {
    // Metaclasses that prohibit files never carry a suffix, so null is returned without touching
    // the map.
    if (mdfGetClass().mdfProhibitsFiles()) {
      return null;
    }

    // The map may not exist yet; in that case the result stays null.
    MDFVolatileMap map = repository.checkVolatileAttributeMap("nameUniquenessSuffixMap");
    String ret = null;
    if (map != null) {
      ret = (String) map.get(getReferenceObjectForTimeSlice(this));
    }
    return ret;
  }

  @Override
  public void setNameUniquenessSuffix(String nameUniquenessSuffix) {
    mdfSetNameUniquenessSuffix(nameUniquenessSuffix);
  }

  @Override
  public void mdfSetNameUniquenessSuffix(String nameUniquenessSuffix) {
    // The write runs in a fixed order. It returns early for file-prohibiting classes; under an
    // active time slice, a non-shadow object passes the call to its shadow artifact. It then
    // returns silently without context-attribute changeability or write access, and does nothing
    // when the value is unchanged. Otherwise it updates the map, then undo log, container sync,
    // change log, change documentation and event, bracketed by operationStarted4Attribute and
    // operationFinished.
    if (mdfGetClass().mdfProhibitsFiles()) {
      return;
    }

    if (repository.isTimeSliceActive()) {
      checkTimeSliceTransaction(true);

      if (!isShadowObject()) {
        // The true argument is passed to getShadowArtifact, which returns the shadow this call
        // forwards to; the shadow repeats the checks and takes the branch below because
        // isShadowObject is true for it.
        final MDFObjectImpl shadowArtifact = getShadowArtifact(this, true);

        shadowArtifact.mdfSetNameUniquenessSuffix(nameUniquenessSuffix);
        return;
      }
    }

    if (!mdfContextAttributesChangable("nameUniquenessSuffix")) {
      return;
    }
    if (!hasWriteAccess("nameUniquenessSuffix")) {
      return;
    }

    MDFVolatileMap volatileMap = mdfGetOutermostPackage().getVolatileAttributeMap("nameUniquenessSuffixMap");
    MDFObjectImpl target = getReferenceObjectForTimeSlice(this);
    String oldName = (String) volatileMap.get(target);

    // An equal value, including null replacing null, ends the call before any operation bracket,
    // log or event.
    if (ObjectUtils.equalsSafely(oldName, nameUniquenessSuffix)) {
      return;
    }
    // Paired with operationFinished in the finally block, so the bracket closes even when a log,
    // sync or event step throws.
    operationStarted4Attribute("nameUniquenessSuffix", oldName, nameUniquenessSuffix);
    try {

      if (nameUniquenessSuffix == null) {
        // Null is stored as an absent key rather than a null value; the getter returns null for
        // both.
        volatileMap.remove(target);
      } else {
        volatileMap.put(target, nameUniquenessSuffix);
      }

      if (needUndo()) {
        logPropertySet(_nameUniquenessSuffixSetMethod, oldName, nameUniquenessSuffix);
      }

      if (needContainerSync()) {
        syncAttributeChange(target, "nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldName, nameUniquenessSuffix);
      }

      if (mdfNeedChangeLog()) {
        mdfChangeLogAttributeChange(target, "nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldName, nameUniquenessSuffix);
      }
      
      // Aenderungsdokumentation
      if (mdfNeedChangeDocumentation()) {
        // Two separate auto values are touched, modification time and user, each with its own
        // change-documentation check.
        mdfSetAutoValueLastModification("lastModificationTime", "systime");
      }
      if (mdfNeedChangeDocumentation()) {
        mdfSetAutoValueLastModification("lastModificationUser", "os.login");
      }
      

      if (needEvent()) {
        firePropertySet("nameUniquenessSuffix", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldName, nameUniquenessSuffix);
      }
    } finally {
      operationFinished();
    }

  }

  @Override
  public void mdfSetValue(String name, Object value) {
    // Only these three attribute names are handled at this level; every other name goes to
    // MDFFeaturedImpl.
    if ("personalWorkingDirectory".equals(name)) {
      mdfSetPersonalWorkingDirectory((String) value);
    } else if ("globalWorkingDirectory".equals(name)) {
      mdfSetGlobalWorkingDirectory((String) value);
    } else if ("nameUniquenessSuffix".equals(name)) {
      mdfSetNameUniquenessSuffix((String) value);

    } else {
      super.mdfSetValue(name, value);
    }
  }

  @Override
  public Class<?> mdfGetFeatureType(String name) {
    Class<?> ret;
    // All three attributes handled here are typed as String.
    if ("nameUniquenessSuffix".equals(name)) {
      ret = String.class;

    } else if ("globalWorkingDirectory".equals(name)) {
      ret = String.class;

    } else if ("personalWorkingDirectory".equals(name)) {
      ret = String.class;

    } else {
      ret = super.mdfGetFeatureType(name);
    }
    return ret;
  }

  @Override
  public Object mdfGetValue(String name) {
    if ("personalWorkingDirectory".equals(name)) {
      return mdfGetPersonalWorkingDirectory();
    } else if ("globalWorkingDirectory".equals(name)) {
      return mdfGetGlobalWorkingDirectory();
    } else if ("nameUniquenessSuffix".equals(name)) {
      return mdfGetNameUniquenessSuffix();

    } else {
      return super.mdfGetValue(name);
    }
  }

  private void internalMDFSetAutoValueLastModification(String attributeName, String autoValueType) {
    // Objects already scheduled for removal get no last-modification update.
    if (isScheduledForRemove()) {
      return;
    }

    IMDFAutoValueSetter[] autoValueSetters = repository.getAutoValueSetters();
    // Every registered setter is called with the fixed AUTO_VALUE_LAST_MODIFICATION tag; the
    // attribute name decides which value it writes.
    for (IMDFAutoValueSetter setter : autoValueSetters) {
      setter.setAutoValue(this, attributeName, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
    }

  }

  protected void mdfAutoValueIdChanged(String attributeName, long id) {

    // Informs each registered setter of the new id for an AUTO_VALUE_ID attribute.
    IMDFAutoValueSetter[] autoValueSetters = repository.getAutoValueSetters();

    for (IMDFAutoValueSetter setter : autoValueSetters) {
      setter.autoValueChanged(this, attributeName, MDFTag.AUTO_VALUE_ID, id);
    }
  }

  @Override
  public boolean mdfIsAutoValueFeature(String featureName) {
    return false;
  }

  @Override
  public boolean mdfHasChildren() {
    return false;
  }

  @Override
  public boolean mdfHasChildren(String relationName) {
    return false;
  }

  @Override
  public Set<String> mdfGetSyncContextOnlyRelations() {
    // Each call fills and returns a new set with the relation names tagged SYNC_CONTEXT_ONLY.
    HashSet<String> ret = new HashSet<String>();

    internalCollectTaggedRelationNames(MDFTag.SYNC_CONTEXT_ONLY, ret);
    return ret;
  }

  public boolean needsContextCopyWhileCloning(CloneEnvironment clone) {
    // The decision belongs to the container type; without a container or container type the answer
    // is false.
    MContainer container = mdfGetMDFContainer();
    if (container != null) {
      MContainerType containerType = container.mdfGetContainerType();
      if (containerType != null) {
        return containerType.createContextCopyWhileCloning(this, null, null);
      }
    }
    return false;
  }

  protected boolean isPartOfCloneEnvironment(CloneEnvironment clone, MDFObject opposite) {
    // Two exclusions. If a relation change triggered the sync and the nearest common parent of
    // this object and opposite is that change's source or new opposite (identity comparison), the
    // opposite is outside. Otherwise the opposite and all its composite ancestors are checked
    // against the clone map; if, say, its grandparent is being cloned, it is inside the clone and
    // the method returns false.
    if (clone._syncTriggeringRelationChange != null) {
      MDFObject target = getReferenceObjectForTimeSlice(this);
      MDFObject commonParent = MDFObjectUtil.findNearestCommonParent(target, opposite);
      if (commonParent == clone._syncTriggeringRelationChange._source || commonParent == clone._syncTriggeringRelationChange._newOpposite) {
        return false;
      }
    }
    MDFObject parent = opposite;
    while (parent != null) {
      if (clone._originalToClone.containsKey(parent)) {
        return false;
      }
      parent = parent.refImmediateComposite();
    }
    return true;
  }

  @Override
  public Set<String> mdfGetRequiresSharedLockRelations() {
    // Unlike mdfGetSyncContextOnlyRelations, these collectors gather the names of the other side
    // of each tagged relation.
    HashSet<String> ret = new HashSet<String>();
    internalCollectTaggedRelationOtherSideNames(MDFTag.REQUIRES_SHARED_LOCK, ret);
    return ret;
  }

  @Override
  public Set<String> mdfGetSyncContextOnlyRelationsOtherSide() {
    HashSet<String> ret = new HashSet<String>();
    internalCollectTaggedRelationOtherSideNames(MDFTag.SYNC_CONTEXT_ONLY, ret);
    return ret;
  }

  public Set<String> mdfGetUseRightOfOppositeRole() {
    HashSet<String> ret = new HashSet<String>();
    internalCollectTaggedRelationOtherSideNames(MDFTag.USE_RIGHT_OF_OPPOSITE_ROLE, ret);
    return ret;
  }

  public boolean isRelationHandledLikeTypeOfForCloneAndSync(Object metaClass, String relationName) {
    // Only answers true through the container type, and only when metaClass is an MDFObject;
    // anything else gives false.
    MContainer container = mdfGetMDFContainer();
    if (container != null) {
      MContainerType containerType = container.mdfGetContainerType();
      if (containerType != null && metaClass instanceof MDFObject) {
        return containerType.isRelationIsHandledLikeTypeOf(this, relationName, (MDFObject) metaClass);
      }
    }
    return false;
  }

  // ContextFreezingPoint
  @Override
  public boolean mdfCanBeContextFreezingPoint() {
    return false;
  }

  @Override
  public boolean mdfIsContextFreezingPoint() {
    // Model roots report themselves as freezing points, even though mdfCanBeContextFreezingPoint
    // is false and the setter below always throws.
    return mdfIsModelRoot();
  }

  @Override
  public void mdfSetContextFreezingPoint(boolean yesNo) {
    throw new UnsupportedOperationException("Context Freezing Point can not be set on artifact with UUID " + this.getUUID());
  }

  @Override
  public boolean mdfIsContextFreezingPointAttribute(String featureName) {
    return false;
  }

  @Override
  public MDFClass mdfGetClass() {
    return (MDFClass) refGetClass();
  }

  @Override
  public String mdfGetFeatureOfContextNameAttribute() {
    // No Context features defined on MDFObjects
    return null;
  }

  @Override
  public String mdfGetContextName() {
    // No Context features defined on MDFObjects
    return null;
  }

  @Override
  public String mdfGetName() {
    return refGetElementName();
  }

  @Override
  public MDFOwnershipEnum getOwnershipRecursive() {
    MDFObject ownerShipDefiningArtifact = getOwnershipDefiningArtifact();
    return getOwnershipRecursive(ownerShipDefiningArtifact);
  }

  public static MDFOwnershipEnum getOwnershipRecursive(MDFObject ownershipDefiningArtifact) {
    // A null defining artifact means no ownership scope, reported as ARTIFACT_HAS_NO_OWNERSHIP
    // instead of null.
    MDFOwnershipEnum ret = MDFOwnershipEnum.ARTIFACT_HAS_NO_OWNERSHIP;
    if (ownershipDefiningArtifact != null) {
      ret = ownershipDefiningArtifact.mdfGetArtifactOwnership();
    }
    return ret;
  }

  @Override
  public MDFObject getOwnershipDefiningArtifact() {
    // Walks the ownership range with the evaluator held by the outermost package.
    return OwnershipRangeCalculator.getOwnershipDefiningArtifact(this, getOwnershipEvaluator());
  }

  /**
   * An artifact is within the ownership scope when it has an ownership defining artifact.
   * 
   */
  @Override
  public boolean isInOwnershipScope() {
    MDFObject ownershipDefiningArtifact = getOwnershipDefiningArtifact();
    // True exactly when a defining artifact was found.
    return (ownershipDefiningArtifact == null) ? false : true;
  }

  private IDetailedOwnershipEvaluator getOwnershipEvaluator() {
    return mdfGetOutermostPackage().getOwnershipEvaluator();
  }

  @Override
  public boolean mdfArtifactIsChangeableBecauseOfOwnership() {
    // A null attribute name asks about the artifact as a whole.
    return mdfArtifactIsChangeableBecauseOfOwnership(null);
  }

  @Override
  public boolean mdfArtifactIsChangeableBecauseOfOwnership(String attributeName) {

    // Evaluation only runs with access checking on, an ownership evaluator registered and the
    // object not removed; in every other case the artifact counts as changeable. A new
    // OwnershipEvaluator is built for each call from the attribute name and the recursive
    // ownership of the defining artifact.
    if (repository.isCheckAccess() && (repository.getOwnershipEvaluator() != null) && !refIsRemoved()) {
      MDFObject ownershipDefiningArtifact = OwnershipUtilMdf.getOwnershipDefiningArtifact(this);
      MDFOwnershipEnum ownershipRecursive = getOwnershipRecursive(ownershipDefiningArtifact);

      AttributeOwnershipValidationInfo validationInfo = new AttributeOwnershipValidationInfo(this, attributeName, ownershipRecursive);
      OwnershipEvaluator ownershipEvaluator = new OwnershipEvaluator(validationInfo);

      boolean isChangeable = ownershipEvaluator.evaluate();
      return isChangeable;
    }
    return true;
  }

  private void mdfCheckOwnerShip4Relation(MDFObjectImpl changer, String relationName, Object newOpposite, Object oppositeDataState) {

    // Both the new opposite and the opposite's data state are checked, each through
    // checkRelationOwnership.
    if (repository.isCheckAccess() && repository.getOwnershipEvaluator() != null) {
      checkRelationOwnership(changer, newOpposite, relationName);
      checkRelationOwnership(changer, oppositeDataState, relationName);

    }
  }

  private void checkRelationOwnership(MDFObjectImpl changer, Object possibleBoundary, String relationName) {
    // Non-model values, including null, end the check at once.
    if (!(possibleBoundary instanceof MDFObject)) {

      return;
    }

    if (repository.getOwnershipEvaluator() == null) {
      return;
    }
    final MDFObject other = (MDFObject) possibleBoundary;
    // Only relations where the evaluator reports one end in sync are checked; the ownership test
    // then runs on this object with the relation name standing as the attribute name.
    if (!repository.getOwnershipEvaluator().isOneEndIsInSync(changer, other)) {
      return;
    }

    final boolean ownershipIsSet = mdfArtifactIsChangeableBecauseOfOwnership(relationName);

    if (!ownershipIsSet) {
      mdfReportMissingOwnership(other, relationName);
    }
  }

  protected void mdfReportMissingOwnership(MDFObject opposite, String relationName) {

    // Find root artifact, which is responsible
    final MDFObject startArtifact = opposite.getOwnershipDefiningArtifact();
    MDFObject ownerArtifact = null;

    if (startArtifact == null) {
      Log.warning("Ownership defining artifact not found for: " + opposite.getUUID(), new Object[0]);
      ownerArtifact = opposite;
    } else {
      ownerArtifact = startArtifact;
    }

    // In ignore-and-writeable mode the wrapped owner is recorded with state OWNERSHIP and the
    // change goes on; otherwise the exception names the opposite's UUID, not the owner's.
    if (this.isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
      repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(MDFObjectWrapper.wrap(ownerArtifact),
          ModifiableState.OWNERSHIP);
    } else {

      throw new MDFOwnershipViolationException(MessageFormat.format("This application has not the ownership of the mdfObject with uuid {0}", opposite.getUUID()), opposite);

    }
  }

  @Override
  public MDFOwnershipEnum mdfGetArtifactOwnership() {
    return getOwnership();
  }

  public String getStringValue(Object obj) {
    return MDFObjectUtil.getStringValue(obj);
  }

  @Override
  public void mdfGetAttributes(Map<String, String> map) {

    // With quick attribute access only the suffix is put, under its fully qualified key; otherwise
    // all attributes come from the XMI writer. A SAXException is logged and leaves the map
    // unchanged, since putAll never runs.
    if (mdfGetOutermostPackage().hasQuickAttributeAccess()) {
      map.put("ru.jallezo.mdf.ext.MDFObject.nameUniquenessSuffix", getNameUniquenessSuffix());
    } else {
      try {
        map.putAll(((XMI11WriterSAX2) mdfGetOutermostPackage().getBridge().getXMIWriter()).getAttributes(this));
      } catch (SAXException e) {
        Log.logException("", e, new Object[0]);
      }
    }
  }

  protected void logArtifactReused() {
    // The reuse is recorded before checkReuseAllowed runs, so it stays recorded even when the
    // check then throws.
    if (isRepositoryIgnoreCheckinStateAndLockResultAndWriteable()) {
      repository._ignoreCheckInStatedAndLocksResult.addReusedArtefact(this);
    }
    checkReuseAllowed();
  };

  private void checkReuseAllowed() {
    // Reuse is always allowed without a database or for objects that are not relative revisions. A
    // relative revision is allowed only if the database supports its reuse or the repository has
    // the exception disabled; otherwise MDFReuseRelativeRevisionNotAllowedException is thrown.
    IMDFModelAccess db = repository.getDB();

    if (db == null)
      return;
    if (ComposedUUIDUtilMDF.isRelativeRevision(this)) {
      if (db.getDatabaseSupportKnowledge().isRelativeRevisionReuseAllowed())
        return;

      if (repository.isReuseRelativeRevisionNotAllowedExceptionDisabled())
        return;
      throw MDFReuseRelativeRevisionNotAllowedException.buildException(this);
    }
  }

  @Override
  public void logArtifactReusedOnReplace() {
    logArtifactReused();
  }

  @Deprecated
  protected void writeArtifact(java.io.ObjectOutputStream os, MDFOutermostPackageImpl.SerializationEnvironment environment) throws java.io.IOException {

    // Record order: a leading false; then, if suffixes are supported, a presence flag and the UTF
    // suffix; then, with reusable containers, container ID, contained size, root flag, parent
    // presence flag and parent ID; finally the status flags. A reader must check the same
    // repository switches to know which blocks follow.
    os.writeBoolean(false);

    if (repository.mdfSupportsNameUniquenessSuffix()) {
      String uniqueSuffix = mdfGetNameUniquenessSuffix();
      if (uniqueSuffix != null) {
        os.writeBoolean(true);
        // writeUTF throws UTFDataFormatException when the encoded suffix exceeds 65535 bytes.
        os.writeUTF(uniqueSuffix);
      } else {
        os.writeBoolean(false);
      }
    }
    if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
      os.writeInt(environment.getContainerID(_mdfContainer));

      // Write Container-Size
      os.writeInt(_mdfContainer.mdfGetContainedSize());

      // Is this a root object for the parents container?
      boolean isRoot = _mdfContainer.mdfGetRoot() == this;
      os.writeBoolean(isRoot);

      // Save parents container relation
      if (_mdfContainer.mdfGetParentContainer() != null) {
        os.writeBoolean(true);
        os.writeInt(environment.getContainerID(_mdfContainer.mdfGetParentContainer()));
      } else {
        os.writeBoolean(false);
      }
    }

    if (environment.isSaveOnlyDefaultStatusFlags()) {
      // When only default flags are saved, the fixed value 96 is written instead of the object's
      // own flags.
      os.writeInt(96);
    } else {

      int statusFlags = getObjectStatusFlags();
      if (environment.getSerializationObjectFlagProvider() != null) {
        // The provider's answer sets or clears one bit, leaving all other flag bits as they were.
        if (environment.getSerializationObjectFlagProvider().getInvisibleReuseFlag(this)) {
          statusFlags = ObjectStatusFlagsUtil.setFlag(statusFlags, 2097152);
        } else {
          statusFlags = ObjectStatusFlagsUtil.clearFlag(statusFlags, 2097152);
        }
      }

      os.writeInt(statusFlags);
    }

  }

  public void writeAttributes(IMDFModelSerializationWriter writer) throws IOException {
    // The newer writer always writes the global working directory first and the suffix only when
    // supported; the container root test uses the time-slice reference object. The status flags go
    // out as the raw field, without the provider adjustment used in writeArtifact.
    writer.writeStringAttribute(mdfGetGlobalWorkingDirectory());
    if (repository.mdfSupportsNameUniquenessSuffix()) {
      writer.writeStringAttribute(mdfGetNameUniquenessSuffix());
    }

    if (mdfGetOutermostPackage().hasReusableContainerSupport()) {
      boolean isRoot = _mdfContainer.mdfGetRoot() == getReferenceObjectForTimeSlice(this);
      writer.writeMDFContainer(_mdfContainer, isRoot);
    }
    writer.writeObjectStatusFlags(this, _objectStatusFlags);
  }

  @Deprecated
  protected void writeRelations(java.io.ObjectOutputStream os, MDFOutermostPackageImpl.SerializationEnvironment environment) throws java.io.IOException {
    // A set owner is written as a presence flag, then an inline proxy (proxy type, UUID, XMI ID)
    // if the environment has no object ID for it yet, or else its int ID, and last the relation
    // name.
    if (_mdfElementOwner != null) {
      os.writeBoolean(true);
      if (!environment.containsObjectID(_mdfElementOwner)) {
        MDFObject mdfElementOwner = (MDFObject) _mdfElementOwner;
        os.writeBoolean(true);
        os.writeShort(environment.getProxyTypeProvider().getProxyType(mdfElementOwner));
        os.writeUTF(mdfElementOwner.getUUID());
        os.writeUTF(mdfElementOwner.getXMIID());
      } else {
        os.writeBoolean(false);
        os.writeInt(environment.getObjectID(_mdfElementOwner));
      }
      os.writeUTF(_mdfElementOwnerRelationInfo.getName());
    } else {
      os.writeBoolean(false);
    }
  }

  public void writeRelations(IMDFModelSerializationWriter writer) throws IOException {
    // The owner and relation info are handed over as they are, null included; the writer decides
    // how to encode a missing parent.
    writer.writeParentRelation(_mdfElementOwner, _mdfElementOwnerRelationInfo);
  }

}
