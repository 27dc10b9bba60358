package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.THashSet;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import almeRel.FlagOps;
import almeRel.MDFObjectStateFlags;
import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IRelationChange;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IReadModelListener;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements ITimeSliceReservation, MDFOutermostPackage, IInteralMDFOutermostPackage, IModelSequenceProvider {

    IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;
    /**
     * Depth of nested ignore-check executions; isNestedExecution reads it.
     */
    int _ignoreCheckInStatedAndLocksResultCounter = 0;
    IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;

    /**
     * Starts at 0 separately for every thread.
     */
    static final class ReentrantCheckCounter extends ThreadLocal<Integer> {
        private ReentrantCheckCounter() {
            super();
        }

        protected Integer initialValue() {
            return 0;
        }
    }

    /**
     * Starts at 0 separately for every thread.
     */
    static final class IntegerThreadLocal extends ThreadLocal<Integer> {
        private IntegerThreadLocal() {
            super();
        }

        protected Integer initialValue() {
            return 0;
        }
    }
    static final class BranchNameUndoableAction implements MDFUndoableAction {

        private final MDFOutermostPackageImpl _outermostPackage;
        private final String _key;
        private final String _value;

        public BranchNameUndoableAction(MDFOutermostPackageImpl outermostPackage, String key, String value) {
            _outermostPackage = outermostPackage;
            _key = key;
            _value = value;
        }

        /**
         * Undo removes the uuid entry entirely rather than restoring any earlier name; redo puts
         * this action's name back.
         */
        public void undo() {
            _outermostPackage._branchesUuid2name.remove(_key);
        }

        public void redo() {
            _outermostPackage._branchesUuid2name.put(_key, _value);
        }

    }
    static class ModelHeader {
        protected String _modelName;
        protected String modelVersion;
        protected String modelUUID;
        protected boolean dynamicLoad;
        protected String deltaId;
        protected long nextFreeNumericId;
        protected boolean disableUUIDs;

        public HashMap<String, String> branchUuid2name;

        private ModelHeader() {
        }
    }

    /**
     * Options not passed to a constructor stay at their defaults: dynamic load, saving only
     * default status flags, proxy generation for missing artifacts, merging and scope UUID restore
     * are off, proxy serialization is on, and no object flags are ignored.
     */
    public static class SerializationEnvironment {
        public SerializationEnvironment() {
        }

        public SerializationEnvironment(final String modelUUID,
                                        final boolean dynamicLoadActive) {
            this.modelUUID = modelUUID;
            this.dynamicLoadActive = dynamicLoadActive;
        }

        public SerializationEnvironment(final String modelUUID,
                                        final boolean dynamicLoadActive,
                                        final boolean isSaveOnlyDefaultStatusFlags) {
            this(modelUUID, dynamicLoadActive);
            saveOnlyDefaultStatusFlags = isSaveOnlyDefaultStatusFlags;
        }

        public SerializationEnvironment(final String modelUUID,
                                        final boolean dynamicLoadActive,
                                        final boolean isSaveOnlyDefaultStatusFlags,
                                        final boolean generateProxiesForMissingArtifacts,
                                        final int objectFlagsToIgnore) {
            this(modelUUID, dynamicLoadActive, isSaveOnlyDefaultStatusFlags);
            this.generateProxiesForMissingArtifacts = generateProxiesForMissingArtifacts;
            this.objectFlagsToIgnore = objectFlagsToIgnore;
        }

        public SerializationEnvironment(final String modelUUID,
                                        final boolean dynamicLoadActive,
                                        final String deltaId) {
            this(modelUUID, dynamicLoadActive);
            this.deltaId = deltaId;
        }

        public String getModelUUID() {
            return modelUUID;
        }

        public boolean isDynamicLoadActive() {
            return dynamicLoadActive;
        }

        public String getDeltaId() {
            return deltaId;
        }

        public boolean isSaveOnlyDefaultStatusFlags() {
            return saveOnlyDefaultStatusFlags;
        }

        private String modelUUID;
        private boolean dynamicLoadActive = false;
        private boolean saveOnlyDefaultStatusFlags = false;
        private boolean generateProxiesForMissingArtifacts = false;
        private String deltaId;

        private TObjectIntHashMap<Object> objectIds = new TObjectIntHashMap<>();
        private TIntObjectHashMap<Object> objectsById = new TIntObjectHashMap<>();
        private TObjectIntHashMap<MContainer<?>> containerIds = new TObjectIntHashMap<>();
        private TIntObjectHashMap<MContainer<?>> containersById = new TIntObjectHashMap<>();
        public static final int STRING_NOT_REGISTERED = -1;
        /**
         * The no-entry value is set to STRING_NOT_REGISTERED so a lookup of an unknown string
         * yields -1 rather than Trove's default 0, which is a valid id.
         */
        private TObjectIntHashMap<String> stringIds = new TObjectIntHashMap<String>(10, 0.5f, STRING_NOT_REGISTERED);
        private TIntObjectHashMap<String> stringsById = new TIntObjectHashMap<String>();

        private ProxyResolvingTaskCollector proxyResolvingTaskCollector = new ProxyResolvingTaskCollector();

        /**
         * Trove returns its no-entry value, 0 by default, for an unknown object, which looks the
         * same as the first id; use containsObjectID when absence matters.
         */
        public int getObjectID(final Object object) {
            return objectIds.get(object);
        }

        public boolean containsObjectID(final Object object) {
            return objectIds.contains(object);
        }

        /**
         * Ids stay unique and dense only if each object is registered once: a second put for the
         * same object does not grow the map, so it would get the current size again and share it
         * with the next new object.
         */
        public int registerObjectAndGenerateID(final Object object) {
            // id is always a counter and it starts with zero
            final int id = objectIds.size();
            objectIds.put(object, id);
            return id;
        }

        public void registerArtifactWithID(final int id, final Object object) {
            objectsById.put(id, object);
        }

        public Object getObjectForID(final int id) {
            return objectsById.get(id);
        }

        public int registerContainerAndGetID(final MContainer<?> container) {
            // id is always a counter and it starts with zero
            final int id = containerIds.size();
            containerIds.put(container, id);
            return id;
        }

        public int getContainerID(final MContainer<?> container) {
            return containerIds.get(container);
        }

        public void registerContainerWithID(final int id, final MContainer<?> container) {
            containersById.put(id, container);
        }

        public MContainer<?> getContainerForID(final int id) {
            return containersById.get(id);
        }

        /**
         * Values come in the hash map's iteration order, not sorted by id.
         */
        public Object[] getRegisteredObjects() {
            return objectsById.values();
        }

        /**
         * Writer side of string ids, with a return value that is easy to misread: a string seen
         * for the first time gets the next id but the call returns STRING_NOT_REGISTERED, and only
         * later calls return the real id. For example, "a" first returns -1 and is stored as 0,
         * then "a" again returns 0. A caller can therefore write the full string only on -1 and
         * the id otherwise.
         */
        public int registerStringAndGetID(final String string) {
            // check if the string was stored already
            final int id = stringIds.get(string);
            if (id != STRING_NOT_REGISTERED) {
                return id;
            } else {
                final int newId = stringIds.size();
                stringIds.put(string, newId);
                return STRING_NOT_REGISTERED;
            }
        }

        /**
         * Reader side of string ids: the id is the current count, so strings must be registered in
         * the same order the writer met them for ids to match those from registerStringAndGetID.
         */
        public void registerString(final String string) {
            stringsById.put(stringsById.size(), string);

        }

        public String getStringForID(final int id) {
            return stringsById.get(id);
        }

        Map<MDFClass, Set<MDFObject>> artifactsToSave = new HashMap<>();
        private Map<String, MContainerType<?>> containerTypesToSave = new HashMap<>();
        private Set<MContainerInstance<?>> containerInstancesToSave = new THashSet<MContainerInstance<?>>();
        private Map<String, String> branchUuid2nameToSave = new HashMap<>();
        private List<IReadModelListener> readModelListeners = new ArrayList<>();
        private int objectFlagsToIgnore;
        private ISerializationObjectFlagProvider serializationObjectFlagProvider;
        private ISerializationProxyTypeProvider proxyTypeProvider;
        private boolean restoreLastActiveScopeUUID = false;
        private boolean mergeModel;
        private boolean serializeProxies = true;

        /**
         * Добавляет артифакты для сохранения, в том числе контейнеры
         * и ветки, если они используются этими артифактами
         */
        public void addArtifactsToSave(final Collection<MDFObject> artifacts) {
            for (final MDFObject artifact : artifacts) {
                final MDFClass mdfClass = artifact.mdfGetClass();
                Set<MDFObject> objects = artifactsToSave.get(mdfClass);
                if (objects == null) {
                    objects = new THashSet<MDFObject>();
                    artifactsToSave.put(mdfClass, objects);
                }
                objects.add(artifact);
                //Проверяем использование артифактом мультиконтейнера
                if (artifact.mdfGetOutermostPackage().hasReusableContainerSupport()) {
                    final MContainer<?> container = artifact.mdfGetMDFContainer();
                    final MContainerType<?> containerType = container.mdfGetContainerType();
                    containerTypesToSave.put(containerType.getUUID(), containerType);
                    if (container instanceof MContainerInstance) {
                        containerInstancesToSave.add((MContainerInstance<?>) container);
                    }

                }

                final String branchUUID = artifact.mdfGetBranch();
                if (branchUUID != null) {
                    final String branchName = artifact.mdfGetBranchDisplayName();
                    branchUuid2nameToSave.put(branchUUID, branchName);
                }
            }
        }

        public void addReadModelListener(IReadModelListener readModelListener) {
            readModelListeners.add(readModelListener);
        }

        /**
         * Listeners are called in the order they were added; an exception from one stops the rest.
         */
        protected void fireRelationCreated(final String relationKey, final String sourceUuid,
                                           final String targetUuid, final int index) {
            for (final IReadModelListener l : readModelListeners) {
                l.relationCreated(relationKey, sourceUuid, targetUuid, index);
            }
        }

        public void fireArtifactCreated(MDFObject mdfObject) {
            for (final IReadModelListener l : readModelListeners) {
                l.artifactCreated(mdfObject);
            }
        }

        public Map<MDFClass, Set<MDFObject>> getArtifactsToSave() {
            return artifactsToSave;
        }


        /**
         * Типы контейнеров, использованные артефактами при сохранении
         *
         * @return типы контейнеров по UUID
         */
        public Map<String, MContainerType<?>> getContainerTypesToSave() {
            return containerTypesToSave;
        }

        /**
         * Инстансы мультиконтейнера, использованные артефактами при сохранении.
         */
        public Set<MContainerInstance<?>> getContainerInstancesToSave() {
            return containerInstancesToSave;
        }

        /**
         * Возвращает имена веток по uuid для сохранения.
         *
         * @return пары uuid->name
         */
        public Map<String, String> getBranchUuid2NameToSave() {
            return branchUuid2nameToSave;
        }

        public boolean isGenerateProxiesForMissingArtifacts() {
            return generateProxiesForMissingArtifacts;
        }

        public boolean isMergeModel() {
            return mergeModel;
        }


        /**
         * Битовая маска признаков объектов, которые следует игнорировать.
         */
        public int getObjectFlagsToIgnore() {
            return objectFlagsToIgnore;
        }

        public void setMergeModel(boolean mergeModel) {
            this.mergeModel = mergeModel;
        }

        /**
         * Флаг восстановления UUID последней активной области видимости.
         * По умолчанию <code>false</code>
         */
        public boolean isRestoreLastActiveScopeUUID() {
            return restoreLastActiveScopeUUID;
        }

        /**
         * Сериализовать ли прокси объекты. По умолчанию <code>true</code>
         */
        public boolean isSerializeProxies() {
            return serializeProxies;
        }

        public void setRestoreLastActiveScopeUUID(boolean restoreLastActiveScopeUUID) {
            this.restoreLastActiveScopeUUID = restoreLastActiveScopeUUID;
        }

        public void setSerializeProxies(boolean serializeProxies) {
            this.serializeProxies = serializeProxies;
        }

        public ISerializationObjectFlagProvider getSerializationObjectFlagProvider() {
            return serializationObjectFlagProvider;
        }

        public void setSerializationObjectFlagProvider(ISerializationObjectFlagProvider serializationObjectFlagProvider) {
            this.serializationObjectFlagProvider = serializationObjectFlagProvider;
        }

        /**
         * Created lazily; the default gives every object the same proxy type. Setting null brings
         * the default back on the next call.
         */
        public ISerializationProxyTypeProvider getProxyTypeProvider() {
            if (proxyTypeProvider == null) {
                proxyTypeProvider = new ISerializationProxyTypeProvider() {
                    @Override
                    public short getProxyType(MDFObject object) {
                        return 2;
                    }
                };
            }
            return proxyTypeProvider;
        }

        public void setProxyTypeProvider(ISerializationProxyTypeProvider proxyTypeProvider) {
            this.proxyTypeProvider = proxyTypeProvider;
        }

        public ProxyResolvingTaskCollector getProxyResolvingTaskCollector() {
            return proxyResolvingTaskCollector;
        }

        /**
         * Adds a fixed bit to the ignore mask and keeps any bits already set; calling it again
         * changes nothing.
         */
        public void addObjectFlagsToIgnoreOnRead() {
            objectFlagsToIgnore = FlagOps.addFlag(objectFlagsToIgnore, 33554432);
        }

    }

    public static interface MDFTimeSliceAutoCloseable extends MDFAutoCloseable {
        @Override
        void close();

        void commit() throws MDFCommitTimeSliceException;

        void commit(int timeIntervalInSec) throws MDFCommitTimeSliceException;
    }

    public static interface MDFAutoCloseable extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Отменяемое изменение флага объекта.
     */
    static final class FlagChangeUndoableAction implements MDFUndoableAction {
        private final int flagBit;
        private final MDFObjectStateFlags target;
        private final boolean newFlagValue;
        private final boolean oldFlagValue;
        private boolean checkAccess;
        private boolean _causedByMerging;

        public FlagChangeUndoableAction(final MDFObjectStateFlags target, final int flagBit, final boolean oldFlagValue, final boolean newFlagValue, boolean checkAccess, boolean causedByMerging) {
            this.flagBit = flagBit;
            this.target = target;
            this.oldFlagValue = oldFlagValue;
            this.newFlagValue = newFlagValue;
            this.checkAccess = checkAccess;
            _causedByMerging = causedByMerging;
        }

        @Override
        public void undo() {
            target.setFlag(flagBit, oldFlagValue);
        }

        @Override
        public void redo() {
            // Redo replays the flag change with the check-access and merging state captured when
            // the action was recorded, then puts the package's own check-access value back. Undo
            // sets the old value directly without that setup.
            final MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl) ((MDFObject) target).mdfGetOutermostPackage();
            final boolean oldCheckAccess = pkg.isCheckAccess();

            try(MDFAutoCloseable closeUpd = pkg.execWithIsMerging(_causedByMerging);) {
                pkg.setCheckAccess(checkAccess);
                target.setFlag(flagBit, newFlagValue);
            } finally {
                pkg.setCheckAccess(oldCheckAccess);

            }
        }
    }
    /**
     * Обертка для вызова методов из undo.
     *
     */
    static final class MethodInvocationUndo implements MDFUndoableAction {
        private Object target;
        private Method undoMethod;
        private Object[] undoArgs;
        private Method redoMethod;
        private Object[] redoArgs;

         short flags = 0;

        private final static short FLAG_CHECK_ACCESS = 0b00000001;
        private final static short FLAG_MERGING = 0b00000010;

        /**
         * Если флаг установлен, перед выполнением проверяется, не удален ли объект;
         * для удаленного объекта у аутормост пакета вызывается fireInvalidUndoRedoAction
         */
        private final static short FLAG_UNDO_REMOVED_CHECK = 0b00000100;
        private final static short FLAG_REDO_REMOVED_CHECK = 0b00001000;

        MethodInvocationUndo(Object target, Method undoMethod, Object[] undoArgs, Method redoMethod,
                             Object[] redoArgs, boolean isUndoRemoved,  boolean isRedoRemove, boolean checkAccess, boolean merging) {
            this.target = target;
            this.undoMethod = undoMethod;
            this.undoArgs = undoArgs;
            this.redoMethod = redoMethod;
            this.redoArgs = redoArgs;

            flags = computeFlags(isUndoRemoved, isRedoRemove, checkAccess, merging);

        }

        MethodInvocationUndo(Object target, Method undoMethod, Object[] undoArgs, Method redoMethod,
                             Object[] redoArgs, boolean checkAccess, boolean merging) {
            this(target, undoMethod, undoArgs, redoMethod, redoArgs,false, false, checkAccess, merging);

        }

        /**
         * Packs the four booleans into one short, e.g. checkAccess and merging only give 0b0011 =
         * 3.
         */
        private short computeFlags(boolean isUndoRemoved, boolean isRedoRemove, boolean checkAccess, boolean merging) {
            short localFlags = 0;
            if(isUndoRemoved)
                localFlags = (short) (localFlags | FLAG_UNDO_REMOVED_CHECK);
            if(isRedoRemove)
                localFlags = (short) (localFlags | FLAG_REDO_REMOVED_CHECK);
            if(checkAccess)
                localFlags = (short) (localFlags | FLAG_CHECK_ACCESS);
            if(merging)
                localFlags = (short) (localFlags | FLAG_MERGING);
            return localFlags;
        }

        /**
         * True only when all bits of f are set in flags, so passing a combined mask asks for every
         * one of them.
         */
        public boolean hasFlag(short f) {
            if ((f & flags) == f) return true;
            return false;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder(String.valueOf(System.identityHashCode(target)));
            result.append(" Undo ").append(undoMethod.getName());
            result.append(" <- ");
            if (undoArgs != null) {
                result.append(Arrays.toString(undoArgs));
            } else {
                result.append("no undoArgs");
            }
            result.append(" |-| ");

            result.append("Redo ").append(redoMethod.getName());
            result.append(" -> ");
            if (redoArgs != null) {
                result.append(Arrays.toString(redoArgs));
            } else {
                result.append("no redoArgs");
            }

            return result.toString();
        }

        @Override
        public void undo() {
            // For a removed target the listeners of its package are told through
            // fireInvalidUndoRedoAction and the undo method is not invoked at all.
            if(hasFlag(FLAG_UNDO_REMOVED_CHECK)) {
                InvalidUndoRedoInfo invalidUndoRedoInfo = getInvalidUndoRedoInfo();
                if(invalidUndoRedoInfo.isRemoved() && invalidUndoRedoInfo.getOutermostPackage() != null) {
                    invalidUndoRedoInfo.getOutermostPackage().fireInvalidUndoRedoAction(
                            invalidUndoRedoInfo.getSource(), invalidUndoRedoInfo.getErrorType());
                    return;
                }
            }

            try {
                undoMethod.invoke(target, undoArgs);
            } catch (Exception e) {
                Log.errorMessage("undoMethod = " + undoMethod);
                Log.errorMessage("obj = " + target);
                Log.errorMessage("undoArgs = " + Arrays.toString(undoArgs));
                throw new IllegalStateException("invalid undo object", e);
            }
        }

        @Override
        public void redo() {
            if(hasFlag(FLAG_REDO_REMOVED_CHECK)) {
                InvalidUndoRedoInfo invalidUndoRedoInfo = getInvalidUndoRedoInfo();
                if(invalidUndoRedoInfo.isRemoved() && invalidUndoRedoInfo.getOutermostPackage() != null) {
                    invalidUndoRedoInfo.getOutermostPackage().fireInvalidUndoRedoAction(
                            invalidUndoRedoInfo.getSource(), invalidUndoRedoInfo.getErrorType());
                    return;
                }
            }

            // Redo expects a target that getOutermostPackage2 can resolve (an MDFObject, an
            // MDFListImpl or the package itself); for any other type pkg is null.
            MDFOutermostPackage pkg = getOutermostPackage2(target);
            final boolean oldCheckAccess = pkg.isCheckAccess();

            // The merging scope is opened before check access is switched, and the finally block
            // runs after the scope closes, so the caller's check-access setting is restored even
            // when the redo method throws.
            try (MDFAutoCloseable closeUpd = ((MDFOutermostPackageImpl)pkg).execWithIsMerging(hasFlag(FLAG_MERGING));){
                 pkg.setCheckAccess(hasFlag(FLAG_CHECK_ACCESS));
                 redoMethod.invoke(target, redoArgs);
            } catch ( Exception e) {
                throw new IllegalStateException("invalid undo object", e);
            } finally {
                pkg.setCheckAccess(oldCheckAccess);
            }
        }

        private MDFOutermostPackageImpl getOutermostPackage2(Object target) {

            if (target instanceof MDFObject) {
                return (MDFOutermostPackageImpl) ((MDFObject) target).mdfGetOutermostPackage();

            } else if (target instanceof MDFListImpl) {
                return (MDFOutermostPackageImpl) ((MDFListImpl) target)._owner.mdfGetOutermostPackage();

            } else if (target instanceof MDFOutermostPackageImpl) {
                return (MDFOutermostPackageImpl) target;

            }
            return null;
        }

        /**
         * Only MDFObjectImpl and MDFRestrictedFeatureListWrapper targets are checked for removal;
         * any other target is reported as not removed, so the removed-check flags have no effect
         * for it.
         */
        private InvalidUndoRedoInfo getInvalidUndoRedoInfo() {
            InvalidUndoRedoInfo invalidUndoRedoInfo = new InvalidUndoRedoInfo(false,
                    null, null, null);

            if(target instanceof MDFObjectImpl) {
                MDFObjectImpl obj = (MDFObjectImpl)target;
                if(obj.refIsRemoved()) {
                    MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl)obj.mdfGetOutermostPackage();
                    invalidUndoRedoInfo = new InvalidUndoRedoInfo(true,
                            IMDFInvalidUndoRedoActionListener.ErrorType.SOURCE_OBJECT_REMOVED, pkg, obj);
                }
            } else if (target instanceof MDFRestrictedFeatureListWrapper) {
                MDFRestrictedFeatureListWrapper listWrapper = (MDFRestrictedFeatureListWrapper)target;
                if(listWrapper._owner.refIsRemoved()) {
                    MDFOutermostPackageImpl pkg = (MDFOutermostPackageImpl)listWrapper._owner.mdfGetOutermostPackage();
                    invalidUndoRedoInfo = new InvalidUndoRedoInfo(true,
                            IMDFInvalidUndoRedoActionListener.ErrorType.SOURCE_OBJECT_REMOVED, pkg, listWrapper._owner);
                }
            }
            return invalidUndoRedoInfo;
        }

        static class InvalidUndoRedoInfo {
            private final MDFOutermostPackageImpl _outermostPackage;
            private final IMDFInvalidUndoRedoActionListener.ErrorType errorType;
            private final boolean removed;
            private final MDFObject _source;

            public InvalidUndoRedoInfo(boolean removed, IMDFInvalidUndoRedoActionListener.ErrorType errorType, MDFOutermostPackageImpl outermostPackage, MDFObject source) {
                this.removed = removed;
                this.errorType = errorType;
                _outermostPackage = outermostPackage;
                _source = source;
            }

            public MDFOutermostPackageImpl getOutermostPackage() {
                return _outermostPackage;
            }

            public IMDFInvalidUndoRedoActionListener.ErrorType getErrorType() {
                return errorType;
            }

            public boolean isRemoved() {
                return removed;
            }

            public MDFObject getSource() {
                return _source;
            }
        }
    }

    class IgnoreCheckInStatesAndLocksExecution extends IgnoreCheckInStatesAndLocksResult
            implements IExecutionWithIgnoreCheckInStatesAndLocks {

        /**
         * Opening happens in the constructor and closing in close, so each instance must be closed
         * exactly once, best with try-with-resources, to keep the nesting counter balanced.
         */
        public IgnoreCheckInStatesAndLocksExecution(MDFOutermostPackage mdfOutermostPackage) {
            super(mdfOutermostPackage);
            MDFOutermostPackageImpl.this.openIgnoreCheckInStatesAndLocks();
        }

        @Override
        public void close() {
            MDFOutermostPackageImpl.this.closeIgnoreCheckInStatesAndLocks();
        }

        /**
         * These getters read the package-wide result field rather than state inherited by this
         * instance, so nested executions all see the same result.
         */
        @Override
        public Map<MDFObjectWrapper, List<IAttributeValue>> getChangeAttributes() {
            return _ignoreCheckInStatedAndLocksResult.getChangeAttributes();
        }

        @Override
        public Map<MDFObjectWrapper, Map<String, List<IRelationChange>>> getChangeRelations() {
            return _ignoreCheckInStatedAndLocksResult.getChangeRelations();
        }

        @Override
        public MissingArtifactsStates getMissingArtefactsStates() {
            return _ignoreCheckInStatedAndLocksResult.getMissingArtefactsStates();
        }

        @Override
        public Set<MDFObjectWrapper> getReusedArtefactSet() {
            return _ignoreCheckInStatedAndLocksResult.getReusedArtefactSet();
        }

        @Override
        public Map<String, String> getChangedUUIDMap() {
            return _ignoreCheckInStatedAndLocksResult.getChangedUUIDMap();
        }

        @Override
        public Map<String, String> getChangedXMIIDMap() {
            return _ignoreCheckInStatedAndLocksResult.getChangedXMIIDMap();
        }

        @Override
        public String toString() {
            return _ignoreCheckInStatedAndLocksResult.toString();
        }

        @Override
        public MDFObjectWrapper getMDFObjectWrapper(String uuid) {
            return _ignoreCheckInStatedAndLocksResult.getMDFObjectWrapper(uuid);
        }

        /**
         * The package-wide counter counts open executions, so a value above 1 means this one was
         * opened inside another.
         */
        @Override
        public boolean isNestedExecution() {
            if(_ignoreCheckInStatedAndLocksResultCounter > 1) {
                return true;
            }
            return false;
        }

        @Override
        public void validateMissingStates() {
            _ignoreCheckInStatedAndLocksResult.validateMissingStates();
        }
    }

    public class IgnoreDisabledReuseByBranching implements IExecutionWithIgnoreDisabledReuseByBranching {
        private Collection<MDFObject> artifactsRequiringBranch = new HashSet<MDFObject>();

        /**
         * Clears the package's reference to this execution and drops the collection; after close,
         * get returns null and put throws NullPointerException.
         */
        @Override
        public void close() {
            _ignoreDisabledReuseByBranching = null;
            artifactsRequiringBranch = null;
        }

        @Override
        public Collection<MDFObject> getArtifactsRequiringBranch() {
            return artifactsRequiringBranch;
        }

        @Override
        public void putArtifactRequiringBranch(MDFObject mdfObject) {
            artifactsRequiringBranch.add(mdfObject);
        }
    }

    /**
     * Each thread gets its own access cache, created on that thread's first get.
     */
    final class AccessCacheThreadLocal extends ThreadLocal<IAccessCacheProvider> {

        @Override
        protected IAccessCacheProvider initialValue() {
            return createAccessCache();
        }

        private AccessCacheThreadLocal() {
            super();
        }

        protected IAccessCacheProvider createAccessCache() {
            return createInitialAccessCacheProvider();
        }

    }

}
