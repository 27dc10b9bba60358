package ru.jallezo.mdf.impl.modelcache.future;

import vellavex.log.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.modelcache.IModelHierarchy;
import ru.jallezo.mdf.impl.modelcache.RamcScopeCollection;
import ru.jallezo.mdf.impl.modelcache.index.IRamcIndex;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.modelcache.ModelChanges;

/**
 * Этот класс объединяет в себе набор индексов/кешей модели.
 */
public class RamcIndex implements IRamcIndex {
    protected IModelHierarchy _modelHierarchy;
    protected AbstractUuidToXmiIdMapping _uuidToXmiIdMapping;
    protected AbstractAllOfTypeCache<?> _allOfTypeCache;
    protected RamcScopeCollection _scopeCollection;

    private IInternalMDFOutermostPackage _outermost;
    private Path _folder;

    public RamcIndex(Path folder, IInternalMDFOutermostPackage outermost, boolean serverMode) {
        this._folder = folder;
        this._outermost = outermost;

        // The creation order matters: each factory reads _outermost and _folder, so both are
        // assigned first. The serverMode flag picks time-slice in-memory variants for every index;
        // otherwise file-backed ones are built.
        _modelHierarchy = createModelHierarchy(serverMode);
        _uuidToXmiIdMapping = createUuidToXmiIdMapping(serverMode);
        _allOfTypeCache = createAllOfTypeCache(serverMode);
        _scopeCollection = createScopeCollection(serverMode);
    }

    /**
     * Получить все артефакты указанных типов.
     * @param typeNames имена типов, которые необходимо искать
     * @return коллекцию идентификаторов (xmiids) найденных артефактов
     */
    @Override
    public Collection<String> getAllOfType(Collection<String> typeNames) {
        return _allOfTypeCache.getAllOfType(typeNames);
    }

    /**
     * Получить всех потомков по XMI ID корневого элемента.
     * @param rootXmiId корневой элемент
     * @param includeRoot включить корень (rootXmiId) в потомки
     * @return Коллекция идентификаторов xmiids всех потомков.
     */
    @Override
    public Collection<String> getAllChildren(String rootXmiId, boolean includeRoot) {
        return _modelHierarchy.getAllChildren(rootXmiId, includeRoot);
    }

    /**
     * Получить список идентификаторов (xmiids) всех прямых детей
     * МДФ объекта (артефакта), представленного идентификатором (XmiID), указанным параметром.
     * @param rootXmiId родитель, детей которого мы ищем.
     * @return коллекцию идентификаторов (xmiids) всех детей.
     */
    @Override
    public Collection<String> getDirectChildren(String rootXmiId) {
        return _modelHierarchy.getDirectChildren(rootXmiId);
    }

    /**
     * Получить родительский идентификатор (xmiId) для артефакта, представленного идентификатором (xmiId), указанным в параметре.
     * @param xmiId идентификатор артефакта, родителя которого ищем.
     * @return идентификатор xmiId родителя для артефакта, идентификатор которого указан в параметре.
     */
    @Override
    public int getParent(int xmiId) {
        return _modelHierarchy.getParent(xmiId);
    }

    @Override
    public short getMetaClassKey(int xmiId) {

        return _allOfTypeCache.getMetaClassKey(xmiId);
    }

    /**
     * Возвращает хэш идентификатора для артефакта, представленного идентификатором xmiId.
     * @param xmiId xmiid артефакта, uuid которого мы заинтересованы.
     * @return значение hash от UUID для артефакта с idxmiid.
     */
    @Override
    public int getUuidHash(int xmiId) {
        // In client mode UuidToXmiIdMapping throws UnsupportedOperationException from
        // getXmiIdToUuidHash, so this method works only in server mode.
        return _uuidToXmiIdMapping.getXmiIdToUuidHash().get(xmiId);
    }

    /**
     * Возвращает хэш идентификатора версии для артефакта, представленного идентификатором xmiId.
     * @param xmiId xmiid артефакта, версия которого нас интересует.
     * @return значение hash для версии  для конкретного артефакта, представленного в xmiId.
     */
    @Override
    public int getVersionIdHash(int xmiId) {
        // Same as getUuidHash: works only with the time-slice mapping; the client-mode mapping
        // throws UnsupportedOperationException.
        return _uuidToXmiIdMapping.getXmiIdToVersionIdHash().get(xmiId);
    }

    /**
     * Возвращает набор идентификаторов всех артефактов, имеющих значение uuid, указанное в параметре.
     * @param uuid значение uuid
     * @return xmiIds, соответствующие uuid. Пустая коллекция, если соответствие не найдено.
     */
    @Override
    public Collection<String> getXmiidsForUuid(String uuid) {
        // The lookup goes by hash in client mode, so the result may hold xmiIds of other artifacts
        // whose uuid has the same hashCode. A missing uuid gives an empty list, never null.
        Map<String, Collection<String>> possibleXmiIds = _uuidToXmiIdMapping.getPossibleXmiIds(Collections.singleton(uuid));
        return possibleXmiIds.getOrDefault(uuid, Collections.emptyList());
    }

    /**
     * Освобождает ресурсы отображения uuid -> xmiId.
     */
    public void dispose() {
        _uuidToXmiIdMapping.dispose();
    }

    private AbstractAllOfTypeCache<?> createAllOfTypeCache(boolean serverMode) {
        if (serverMode) {
            return new AllOfTypeCacheTimeSlice(_outermost, _folder);
        } else {
            return new AllOfTypeCache(_outermost, _folder);
        }
    }

    private IModelHierarchy createModelHierarchy(boolean serverMode) {
        if (serverMode) {
            return new ModelHierarchyTimeSlice(_outermost, _folder);
        } else {
            return new ModelHierarchy(_folder);
        }
    }

    private AbstractUuidToXmiIdMapping createUuidToXmiIdMapping(boolean serverMode) {
        AbstractUuidToXmiIdMapping result = null;
        if (serverMode) {
            result = new UuidToXmiIdMappingTimeSlice(_outermost, _folder);
        } else {
            // Existing mapping files are opened as they are rather than recreated.
            boolean recreate = false;
            result = new UuidToXmiIdMapping(_outermost, _folder, recreate);
        }
        // init is called for both variants; it is a no-op for the disk-backed mapping and fills
        // the time-slice lists from the whole model.
        result.init();
        return result;
    }

    private RamcScopeCollection createScopeCollection(boolean serverMode) {

        // In server mode there is no scope collection, so _scopeCollection stays null; write
        // checks for this.
        if (serverMode) {
            return null;
        }

        final RamcScopeCollection scopeCollection = new RamcScopeCollection();
        {
            try {
                // A failure to read the scope index aborts construction of the whole RamcIndex as
                // an UncheckedIOException.
                scopeCollection.readIndexFile(_folder);
            } catch (final IOException e) {
                Log.logException("", e);
                throw new UncheckedIOException(e);
            }
        }
        return scopeCollection;
    }

    @Override
    public void syncModel() {
        // Walks the full subtree from the root and updates the hierarchy and type caches; the uuid
        // mapping is not touched here.
        this._outermost.getRoot().subtree().forEach(artifact -> {
            this._modelHierarchy.syncArtifact(artifact);
            this._allOfTypeCache.addMofType(artifact);
        });
    }

    /**
     * Записать полный индекс.
     * @param maxArtifactId максимальное значение идентификатора артефакта
     */
    @Override
    public void write(int maxArtifactId) throws IOException {
        // All four indexes are written in turn; an IOException from one stops the later ones,
        // leaving the files mutually out of step.
        _modelHierarchy.writeHierarchy(maxArtifactId);
        _uuidToXmiIdMapping.writeMapping(maxArtifactId);
        _allOfTypeCache.writeIndexFile(maxArtifactId);
        if (_scopeCollection != null) {
            _scopeCollection.writeIndexFile(this._folder);
        }
    }

    /**
     * Записать только дельту иерархии, представленную параметром.
     * @param modelChanges изменённые и удалённые артефакты
     */
    @Override
    public void writeModelChanges(ModelChanges modelChanges) throws IOException {
        Collection<String> changedArtifacts = modelChanges.getChangedArtifacts();
        Collection<String> deletedArtifacts = modelChanges.getDeletedArtifacts();

        // A HashSet merges the two lists, so an artifact both changed and deleted is passed once.
        // Only the hierarchy writes a delta; the other indexes are left as they are. The delta is
        // written from the hierarchy, so the changed artifacts are synced into it (a new one
        // joins its parent) and the deleted ones leave it first.
        for (String xmiId : changedArtifacts) {
            MDFObject artifact = _outermost.getElementByXmiId(xmiId);
            if (artifact != null) {
                _modelHierarchy.syncArtifact(artifact);
            }
        }
        _modelHierarchy.removeElements(new HashSet<>(deletedArtifacts));
        Collection<String> dirtyArtifactIds = new HashSet<>(changedArtifacts);
        dirtyArtifactIds.addAll(deletedArtifacts);

        _modelHierarchy.writeDeltaHierarchy(dirtyArtifactIds);
    }
}
