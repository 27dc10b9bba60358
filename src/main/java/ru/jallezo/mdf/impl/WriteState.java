/*
 * WriteState collects the bookkeeping of one write operation: feature change events, instances
 * that lost types, checkout-state violations, files that may have changed, container types to
 * check, structured-sync artifacts, relation changes, new artifacts, lower-bound violations and
 * container type mappings. Many collections are created lazily and handed over by "take" methods,
 * which return the collection and reset the field, so a second take in the same operation returns
 * an empty result. Instances are made only through the nested Container, which swaps in a fresh
 * state on closeAndReinitialize. Only the set of changed files is guarded by a lock; every other
 * field is accessed without synchronization.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MoveInContextSync;
import vellavex.utilities.collections.IMultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;

import com.elredor.generalStore.model.FeatureChangeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.undo.IMDFUndoManagerProvider;

import vi.mdf.nodsl.modeling.RelationChangeType;
import vi.mdf.nodsl.modeling.internal.LostRelationsCollector;
import vi.mdf.nodsl.modeling.util.submodelcontext.RelationChange;
import vi.mdf.nodsl.modeling.util.undo.MDFUndoableHashSet;

/**
 * Записываемое состояние.
 */
public final class WriteState {
  /**
   * Read once at class load: true unless the property equals "false" ignoring case, so an absent
   * property leaves the validation enabled.
   */
  private static final boolean ENABLE_REUSE_UNIT_CHECKOUT_STATE_VALIDATION = !"false".equalsIgnoreCase(System.getProperty("enableMdfReuseUnitCheckoutStateValidation"));

  /**
   * True only when the property equals "true" ignoring case, so an absent property leaves it
   * disabled; together with the previous flag it gates registerForReuseUnitCheckoutStateCheck.
   */
  private static final boolean ENABLED_CHECKOUT_STATE_AND_REVISION_IMPORT_OPTION = "true".equalsIgnoreCase(System.getProperty("enableCheckoutStateAndRevisionImportOption"));

  /**
   * Счетчик глубины вложенности операций записи.
   */
  private final AtomicInteger _operationDepthCount;

  /**
   * Время выполнения текущей операции
   */
  private Date _operationExecutionTime;

  /**
   * Мапа, в которой для каждого имени тега хранится список событий FeatureChange.
   */
  private final Map<String, List<FeatureChangeEvent>> _featureChangeEvents = new LinkedHashMap<>();

  /**
   * Коллекция созданных объектов с идентификационным номером артефакта.
   */
  private final Collection<MDFObject> _createdHasArtefactIdentificationNumber = new ArrayList<>();

  /**
   * Экземпляры, потерявшие свои типы во время операции. Создается лениво.
   */
  private Map<MDFObjectWrapper, Collection<MDFObjectWrapper>> _instancesWithLostTypesDuringOperation;

  /**
   * Экземпляры с недопустимым Checkout State, появившиеся во время операции. Создается лениво.
   */
  private IMultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithNotAllowedCheckoutStateDuringOperation;

  /**
   * Guards _possibleFileChanges, including its lazy creation, in both markFileAsChanged and
   * getPossibleFileChanges.
   */
  private final Object _changedFilesLock = new Object();

  /**
   * Файлы, которые могли измениться во время операции.
   * Удаленные файлы отфильтровываются не при добавлении в список, а при получении списка.
   */
  private Collection<MDFFile> _possibleFileChanges;

  /**
   * Типы контейнеров, которые нужно проверить по завершении операции.
   */
  private Set<MContainerType<? extends MDFObject>> _containerTypesToCheckInOperationFinished;

  /**
   * Keyed by service identifier; takeStructuredSyncArtifactsToCheck hands this map over and
   * replaces it with a new empty one.
   */
  private Map<String, IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<>();

  /**
   * Append-only until taken; the same change registered twice appears twice.
   */
  private List<RelationChange> _associationRelationChanges = new ArrayList<>();

  /**
   * Keeps one effective change type per reference object, decided by the rules in
   * registerCompositeRelationChange.
   */
  private Map<MDFObject, RelationChangeType> _compositeRelationChanges = new HashMap<>();

  /**
   * Returned directly by getMovedInContextSync, so callers fill it in place; it is never cleared,
   * only dropped with the whole state.
   */
  private final List<MoveInContextSync> _movedInContextSync = new ArrayList<>();

  /**
   * Объекты, созданные в рамках текущей операции
   */
  private Set<MDFObject> _newlyCreatedArtifacts;

  /**
   * The one field besides the undo provider that closeAndReinitialize carries over into the fresh
   * state.
   */
  private final AutoLockState _autoLockState;

  /**
   * Used to build the per-instance sets of lost types; it is null in containers made by
   * replaceForDetachModelReferences.
   */
  private final IMDFUndoManagerProvider _undoManagerProvider;

  /**
   * Набор ReuseUnit-ов, для которых нужно проверить Checkout State
   */
  private Collection<MDFReuseUnit> _reuseUnitsForCheckoutStateCheck;

  /**
   * Коллекция мест, где нарушена нижняя граница кратности. Он имеет значение только для отношений, а не для атрибутов
   */
  private Map<MDFObject, Collection<MDFRelationInfo>> _lowerBoundViolationChanges = new HashMap<>();

  /**
   * Пары "Новый тип контейнера" - "Старый тип контейнера"
   */
  private Map<MContainerType<MDFObject>, MContainerType<MDFObject>> _newToOldContainerTypesMap = new HashMap<>();
  /**
   * Мапа типов контейнеров, для которых появились новые клонированные корни.
   */
  private Map<MContainerType<?>, ReusesToCheckAfterClone> _containerTypeToNewContainerRoots = new HashMap<>();

  private LostRelationsCollector _lostRelationsCollector;

  /**
   * Private so that states are created only by Container.
   */
  private WriteState(AutoLockState autoLockState, IMDFUndoManagerProvider undoManagerProvider) {
    _operationDepthCount = new AtomicInteger();
    _autoLockState = autoLockState;
    _undoManagerProvider = undoManagerProvider;
  }

  public static IWriteStateContainer newContainer(IMDFUndoManagerProvider undoManagerProvider) {
    return new Container(undoManagerProvider);
  }

  /**
   * Returns the counter object itself so callers increment and decrement it in place.
   */
  public AtomicInteger getOperationDepthCount() {
    return _operationDepthCount;
  }

  public Date getOperationExecutionTime() {
    return _operationExecutionTime;
  }

  public void setOperationExecutionTime(final Date date) {
    _operationExecutionTime = date;
  }

  /**
   * Live map; LinkedHashMap keeps tag names in the order their first event arrived.
   */
  public Map<String, List<FeatureChangeEvent>> getFeatureChangeEvents() {
    return _featureChangeEvents;
  }

  public void addOperationFinishedFeatureChangeCallbackEvent(final FeatureChangeEvent event) {
    // Groups events by tag name, creating the list on the first event of a tag: events tagged A,
    // B, A give A to [e1, e3] and B to [e2].
    _featureChangeEvents.computeIfAbsent(event.getTagName(), x -> new ArrayList<>()).add(event);
  }

  public Collection<MDFObject> getCreatedHasArtefactIdentificationNumber() {
    return _createdHasArtefactIdentificationNumber;
  }

  /**
   * Hands over the map's key set and forgets the map, so the next registration starts a new map.
   */
  public Collection<MDFObjectWrapper> takeInstancesWithLostTypesDuringOperation() {
    final Map<MDFObjectWrapper, Collection<MDFObjectWrapper>> map = _instancesWithLostTypesDuringOperation;
    if (map == null) {
      return Collections.emptySet();
    }

    // Drops instances whose set became empty through unregisterLostTypeForInstance: registering X
    // with T and then unregistering T means X is not reported.
    map.entrySet().removeIf(e -> e.getValue().isEmpty());

    _instancesWithLostTypesDuringOperation = null;
    return map.keySet();
  }

  public Collection<MDFObjectWrapper> lostTypesFor(final MDFObject instance) {
    if (_instancesWithLostTypesDuringOperation == null) {
      return Collections.emptySet();
    } else {
      // Looks up by the wrapper, matching how registerLostTypeForInstance keys the map.
      return _instancesWithLostTypesDuringOperation.getOrDefault(instance.wrap(), Collections.emptySet());
    }
  }

  public void registerLostTypeForInstance(final MDFObject instance, final MDFObject type) {
    // A null instance is ignored, while a null type is stored as a null element in the instance's
    // set.
    if (instance == null) {
      return;
    }
    if (_instancesWithLostTypesDuringOperation == null) {
      _instancesWithLostTypesDuringOperation = new HashMap<>();
    }

    // Each instance's set is built through MDFUndoableHashSet with the undo manager provider
    // rather than as a plain HashSet.
    _instancesWithLostTypesDuringOperation.computeIfAbsent(instance.wrap(), k -> MDFUndoableHashSet.build(_undoManagerProvider)).add(type != null ? type.wrap() : null);
  }


  /**
   * No-op when nothing was registered or the instance has no entry; unlike registration, the type
   * must not be null, since type.wrap() is called on it.
   */
  public void unregisterLostTypeForInstance(final MDFObject instance, final MDFObject type) {
    if (_instancesWithLostTypesDuringOperation == null) {
      return;
    }
    final Collection<MDFObjectWrapper> types = _instancesWithLostTypesDuringOperation.get(instance.wrap());
    if (types != null) {
      types.remove(type.wrap());
    }
  }

  /**
   * Take semantics: returns the accumulated map and resets the field, or an empty map when nothing
   * was registered.
   */
  public IMultiValueMap<MDFObjectWrapper, MDFObjectWrapper> takeInstancesWithNotAllowedCheckoutStateDuringOperation() {
    final IMultiValueMap<MDFObjectWrapper, MDFObjectWrapper> map = _instancesWithNotAllowedCheckoutStateDuringOperation;
    if (map == null) {
      return IMultiValueMap.empty();
    }

    _instancesWithNotAllowedCheckoutStateDuringOperation = null;
    return map;
  }

  public void registerInstanceWithNotAllowedCheckoutStateDuringOperation(final MDFReuseUnit reuseUnit, final MDFObject newArtifact) {
    if (_instancesWithNotAllowedCheckoutStateDuringOperation == null) {
      // Created on the first violation; entries are keyed by the reuse unit's wrapper and hold the
      // wrappers of the new artifacts.
      _instancesWithNotAllowedCheckoutStateDuringOperation = new MultiValueSetMap<>();
    }
    _instancesWithNotAllowedCheckoutStateDuringOperation.put(reuseUnit.wrap(), newArtifact.wrap());
  }

  public void markFileAsChanged(final MDFFile mdfFile) {
    synchronized (_changedFilesLock) {
      // A HashSet, so marking the same file repeatedly keeps one entry.
      if (_possibleFileChanges == null) {
        _possibleFileChanges = new HashSet<>();
      }
      _possibleFileChanges.add(mdfFile);
    }
  }

  public Collection<MDFFile> getPossibleFileChanges() {
    synchronized (_changedFilesLock) {
      if (_possibleFileChanges == null) {
        return Collections.emptySet();
      }

      // Removed files are filtered only here, at read time, into a new set, so the caller gets a
      // snapshot and the field still holds files removed later.
      return _possibleFileChanges.stream()
          .filter(f -> !f.mdfIsRemoved())
          .collect(Collectors.toSet());
    }
  }

  public void addContainerTypeToCheck(final MContainerType<?> containerType) {
    if (_containerTypesToCheckInOperationFinished == null) {
      _containerTypesToCheckInOperationFinished = new HashSet<>();
    }
    _containerTypesToCheckInOperationFinished.add(containerType);
  }

  public Collection<MContainerType<?>> getContainerTypesToCheck() {
    if (_containerTypesToCheckInOperationFinished == null) {
      return Collections.emptySet();
    } else {
      // Raw cast widens the element type; the live set is returned, not a copy.
      return (Collection) _containerTypesToCheckInOperationFinished;
    }
  }

  public void registerForReuseUnitCheckoutStateCheck(final MDFReuseUnit reuseUnit) {
    // Registration is skipped only when both system-property flags are off.
    if(!ENABLE_REUSE_UNIT_CHECKOUT_STATE_VALIDATION && !ENABLED_CHECKOUT_STATE_AND_REVISION_IMPORT_OPTION) {
      return;
    }
    if (_reuseUnitsForCheckoutStateCheck == null) {
      _reuseUnitsForCheckoutStateCheck = new HashSet<>();
    }

    _reuseUnitsForCheckoutStateCheck.add(reuseUnit);
  }

  /**
   * Take semantics: the field is reset to null so the next registration starts a new set.
   */
  public Collection<MDFReuseUnit> takeReuseUnitsForCheckoutStateCheck() {
    Collection<MDFReuseUnit> collection = _reuseUnitsForCheckoutStateCheck;
    _reuseUnitsForCheckoutStateCheck = null;

    // Вместо NULL возвращается пустой набор
    return collection != null ? collection : Collections.emptySet();
  }

  public void registerStructuredSyncChangedArtifact(final MDFObject source, final String roleName, final Object target, final String oppositeRoleName, final String serviceIdentifier,
                                                    final Function<String, IMDFStructuredSyncCheckerArtifactSet> artifactSetFactory) {
    // A proxy target is one that is non-null and not an MDFObject; a null target still gets
    // registered.
    final boolean targetIsProxy = target != null && !(target instanceof MDFObject);
    if (targetIsProxy) {
      // Изменения с прокси-целью не регистрируются
      return;
    }
    // The factory runs once per service identifier; if it returns null, computeIfAbsent stores
    // nothing, this change is skipped and the factory is tried again on the next call.
    final IMDFStructuredSyncCheckerArtifactSet artifactSet = _structuredSyncArtifactsToCheck.computeIfAbsent(serviceIdentifier, artifactSetFactory);
    if (artifactSet != null) {
      // Both ends are normalized through getReferenceObjectForTimeSlice, the same normalization
      // used for relation changes below.
      final MDFObject sourceRef = MDFObjectImpl.getReferenceObjectForTimeSlice(source);
      final MDFObject targetRef = MDFObjectImpl.getReferenceObjectForTimeSlice((MDFObject) target);
      artifactSet.registerArtifact(sourceRef, roleName, targetRef, oppositeRoleName);
    }
  }

  /**
   * Live map; unlike the take variant, it leaves the state untouched.
   */
  public Map<String, IMDFStructuredSyncCheckerArtifactSet> getStructuredSyncArtifactsToCheck() {
    return _structuredSyncArtifactsToCheck;
  }

  public Map<String, IMDFStructuredSyncCheckerArtifactSet> takeStructuredSyncArtifactsToCheck() {
    final Map<String, IMDFStructuredSyncCheckerArtifactSet> map = _structuredSyncArtifactsToCheck;
    // A fresh map replaces the old one so registrations after the take go into a separate batch.
    _structuredSyncArtifactsToCheck = new HashMap<>();
    return map;
  }


  /**
   * The source is normalized to its time-slice reference object before the change is appended.
   */
  public void registerAssociationRelationChange(final MDFObject source, final MDFRelationInfo relationInfo) {
    final MDFObject sourceRef = MDFObjectImpl.getReferenceObjectForTimeSlice(source);
    final RelationChange relationChange = new RelationChange(sourceRef, relationInfo);
    _associationRelationChanges.add(relationChange);
  }

  /**
   * Регистрация изменения композитного отношения. ADD заменяет только ранее зарегистрированный REMOVE.
   */
  public void registerCompositeRelationChange(final MDFObject source, final RelationChangeType relationChangeType) {
    final MDFObject sourceRef = MDFObjectImpl.getReferenceObjectForTimeSlice(source);
    // REMOVE always overwrites. ADD replaces only a previous REMOVE: REMOVE then ADD gives ADD,
    // ADD with no prior entry records nothing, and ADD then REMOVE gives REMOVE; any other change
    // type is ignored.
    if (relationChangeType == RelationChangeType.REMOVE) {
      _compositeRelationChanges.put(sourceRef, relationChangeType);
    } else if (relationChangeType == RelationChangeType.ADD) {
      final RelationChangeType existingRelationChangeType = _compositeRelationChanges.get(sourceRef);
      if (existingRelationChangeType == RelationChangeType.REMOVE) {
        _compositeRelationChanges.put(sourceRef, relationChangeType);
      }
    }
  }

  /**
   * Принудительная регистрация изменения композитного отношения как ADD.
   */
  public void registerCompositeRelationChangeForce(final MDFObject source) {
    // Overwrites any previous value, including REMOVE, and also records ADD when nothing was
    // registered.
    final MDFObject sourceRef = MDFObjectImpl.getReferenceObjectForTimeSlice(source);
    _compositeRelationChanges.put(sourceRef, RelationChangeType.ADD);
  }

  public List<RelationChange> takeAssociationRelationChanges() {
    final List<RelationChange> relationChanges = _associationRelationChanges;
    _associationRelationChanges = new ArrayList<>();
    return relationChanges;
  }

  /**
   * Returns the key-set view of the old map, so the change types are dropped and only the changed
   * objects are handed over.
   */
  public Set<MDFObject> takeCompositeRelationChanges() {
    final Set<MDFObject> relationChanges = _compositeRelationChanges.keySet();
    _compositeRelationChanges = new HashMap<>();
    return relationChanges;
  }

  public List<MoveInContextSync> getMovedInContextSync() {
    return _movedInContextSync;
  }

  /**
   * Created lazily; a HashSet, so re-adding an object has no effect.
   */
  public void addNewlyCreatedArtifact(final MDFObject mdfObject) {
    if (_newlyCreatedArtifacts == null) {
      _newlyCreatedArtifacts = new HashSet<>();
    }
    _newlyCreatedArtifacts.add(mdfObject);
  }

  public boolean isNewlyCreatedArtifact(final MDFObject mdfObject) {
    return _newlyCreatedArtifacts != null && _newlyCreatedArtifacts.contains(mdfObject);
  }

  /**
   * Take semantics: resets the field so isNewlyCreatedArtifact returns false afterwards until new
   * additions.
   */
  public Collection<MDFObject> takeNewlyCreatedArtifacts() {
    final Set<MDFObject> set = _newlyCreatedArtifacts;
    _newlyCreatedArtifacts = null;
    // Вместо NULL возвращается пустой набор
    return set != null ? set : Collections.emptySet();
  }

  public AutoLockState getAutoLockState() {
    return _autoLockState;
  }

  public void addLowerBoundViolation(final MDFObject mdfObject, final MDFRelationInfo relationInfo) {
    // Each object gets its own HashSet of relations, so a repeated violation for the same relation
    // is kept once.
    final Collection<MDFRelationInfo> changes = _lowerBoundViolationChanges.computeIfAbsent(mdfObject, m -> new HashSet<>());
    changes.add(relationInfo);
  }

  /**
   * Возвращение всех нарушений нижней границы кратности в рамках текущей операции
   *
   * @return отображение "mdf-объект" - "нарушенные отношения"
   */
  public Map<MDFObject, Collection<MDFRelationInfo>> getLowerBoundViolation() {
    // Read-only view, not a copy: violations added later show through it.
    return Collections.unmodifiableMap(_lowerBoundViolationChanges);
  }

  /**
   * Запоминает соответствие нового типа контейнера старому. Если старого типа нет или он совпадает с новым, соответствие удаляется.
   */
  public void recordNewToOldContainerMapping(final MContainerType<? extends MDFObject> newContainerType, final MContainerType<? extends MDFObject> oldContainerType) {
    // Uses identity comparison, so an equal but distinct old type still creates a mapping.
    if (oldContainerType != null && oldContainerType != newContainerType) {
      // Unchecked casts narrow the wildcard types to the map's declared key and value types.
      _newToOldContainerTypesMap.put((MContainerType<MDFObject>) newContainerType, (MContainerType<MDFObject>) oldContainerType);
    } else {
      _newToOldContainerTypesMap.remove(newContainerType);
    }
  }

  /**
   * Старый тип контейнера для нового или null, если соответствие не записано
   */
  public MContainerType<MDFObject> getOldContainerType(final MContainerType<? extends MDFObject> newType) {
    return _newToOldContainerTypesMap.get(newType);
  }

  /**
   * Регистрирует существующий тип контейнера, для которого будут собираться новые клонированные корни
   */
  public void recordNewClonedReuseForExistingContainerType(final MContainerType<?> existingContainerType) {
    // Only the first call for a type creates its collector; later calls keep the existing one and
    // its collected roots.
    _containerTypeToNewContainerRoots.computeIfAbsent(existingContainerType, WriteState::createNewReusesToCheckAfterCloneContainer);
  }

  private static ReusesToCheckAfterClone createNewReusesToCheckAfterCloneContainer(final MContainerType<?> containerType) {
    final ReusesToCheckAfterClone ret = new ReusesToCheckAfterClone();
    // Requires the container type to have at least one instance: the first instance in iteration
    // order supplies the base reuse root, and an empty set throws NoSuchElementException.
    ret.setBaseReuse(((MContainerInstance) containerType.mdfGetInstances().iterator().next()).mdfGetRoot());
    return ret;
  }

  public void addNewClonedRoot(final MDFObject newContainerRoot) {
    // Roots without a container are ignored, as are roots whose container type was not registered
    // through recordNewClonedReuseForExistingContainerType.
    if (newContainerRoot.mdfGetMDFContainer() != null) {
      final ReusesToCheckAfterClone reusesToCheckAfterClone = _containerTypeToNewContainerRoots.get(newContainerRoot.mdfGetMDFContainer().mdfGetContainerType());
      if (reusesToCheckAfterClone != null) {
        reusesToCheckAfterClone.addNewReuse(newContainerRoot);
      }
    }
  }

  /**
   * Read-only view of the live map.
   */
  public Map<MContainerType<?>, ReusesToCheckAfterClone> getContainerTypesToNewRoots() {
    return Collections.unmodifiableMap(_containerTypeToNewContainerRoots);
  }

  public LostRelationsCollector getLostRelationsCollector() {
    return _lostRelationsCollector;
  }

  /**
   * Set from outside; the value is not reset except when the whole state is replaced.
   */
  public void setLostRelationsCollector(final LostRelationsCollector lostRelationsCollector) {
    _lostRelationsCollector = lostRelationsCollector;
  }

  /**
   * Holds the current state and replaces it between operations.
   */
  private static class Container implements IWriteStateContainer {
    /**
     * Записываемое состояние.
     */
    private WriteState _state;

    public Container(final IMDFUndoManagerProvider undoManagerProvider) {
      // Each new container starts with its own AutoLockState.
      _state = new WriteState(new AutoLockState(), undoManagerProvider);
    }

    @Override
    public WriteState getState() {
      return _state;
    }

    @Override
    public void closeAndReinitialize() {
      final WriteState oldState = _state;
      // Everything accumulated is dropped, including the depth counter, which restarts at zero;
      // only the auto-lock state and the undo manager provider are carried over.
      _state = new WriteState(oldState._autoLockState, oldState._undoManagerProvider);
    }

    @Override
    public IWriteStateContainer replaceForDetachModelReferences() {
      // Из текущего состояния переносится только счетчик глубины операций
      final Container newContainer = new Container(null);
      // The depth value is copied into the new container's own counter, so later changes to either
      // counter do not affect the other.
      newContainer._state._operationDepthCount.set(_state._operationDepthCount.get());
      return newContainer;
    }

  }
}
