/*
 * Keeps, for each xmiId, the hash of its UUID and of its version id in two lists indexed by xmiId,
 * built in memory from the live model rather than read from disk. init walks every object the
 * model maps by xmiId and fills both lists. getPossibleXmiIds does not use the lists; it asks the
 * model for the element by UUID. Nothing is ever written, so both write methods are empty.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceArrayList;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveList;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Хранит индекс UUID Hash XMIID.
 */
public class UuidToXmiIdMappingTimeSlice extends AbstractUuidToXmiIdMapping {

    /**
     * The list position is the xmiId and the element is the hash, as read by
     * RamcIndex.getUuidHash.
     */
    private TimeSliceSensitiveList<Integer> _xmiIdToUuidHash = null;
    private TimeSliceSensitiveList<Integer> _xmiIdToVersionidHash = null;

    public UuidToXmiIdMappingTimeSlice(final IInternalMDFOutermostPackage outermost, Path folder) {
        super(outermost, folder);

        this._xmiIdToUuidHash = new TimeSliceSensitiveList<>(outermost, new TimeSliceArrayList<>(outermost, Integer.class));
        this._xmiIdToVersionidHash = new TimeSliceSensitiveList<>(outermost, new TimeSliceArrayList<>(outermost, Integer.class));
    }

    /**
     * Заполняет отображения по всем объектам модели.
     */
    @Override
    public void init() {
        // The guard is closed by try-with-resources even if a parse below throws.
        try (MDFAutoCloseable authorityGuard = _outermost.execWithAuthorityManagementDisabled()) {
            final Collection<MDFObject> artifacts = this._outermost.getXMIID2MDFObject().values();
            for (final MDFObject mdfObject : artifacts) {
                // xmiIds must be numeric strings here; any other form fails with
                // NumberFormatException.
                final int xmiid = Integer.parseInt(mdfObject.getXMIID());
                addUuidMapping(xmiid, mdfObject.getUUID().hashCode());
                addVersionIdMapping(xmiid, mdfObject.mdfGetVersionID().hashCode());
            }
        }
    }

    /**
     * Находит xmiIds для коллекции UUID, переданной в параметре.
     *
     * @param uuids uuids to be searched for
     */
    @Override
    public Map<String, Collection<String>> getPossibleXmiIds(final Collection<String> uuids) {
        final Map<String, Collection<String>> result = new HashMap<>();
        try (MDFAutoCloseable dynamicLoadGuard = this._outermost.execWithDynamicLoadDisabled()) {
            for (final String uuid : uuids) {
                final MDFObject elementByUUID = this._outermost.getElementByUUID(uuid);
                // Unknown uuids get no key, and each found uuid yields exactly one xmiId, unlike
                // the hash-based variant.
                if (elementByUUID != null) {
                    result.put(uuid, Collections.singletonList(elementByUUID.getXMIID()));
                }
            }
        }

        return result;
    }

    @Override
    public void writeMapping(final int maxArtifactId) throws IOException {
        // В этой реализации отображение на диск не сохраняется
    }

    @Override
    public void writeDeltaMapping(final Collection<MDFObject> changedArtifacts, final Collection<String> deletedArtifactIds) throws IOException {
        // В этой реализации отображение на диск не сохраняется
    }

    @Override
    protected void addUuidMapping(Integer xmiId, int uuidHash) {
        // The hash goes at index xmiId, so the list is sized by the largest xmiId, not by the
        // number of objects.
        this._xmiIdToUuidHash.set(xmiId, uuidHash);
    }

    @Override
    protected void addVersionIdMapping(Integer xmiId, int versionIdHash) {
        this._xmiIdToVersionidHash.set(xmiId, versionIdHash);
    }

    @Override
    public List<Integer> getXmiIdToUuidHash() {
        // Callers receive a read-only view rather than the list itself.
        return this._xmiIdToUuidHash.createReadOnlyList();
    }

    @Override
    public List<Integer> getXmiIdToVersionIdHash() {
        return this._xmiIdToVersionidHash.createReadOnlyList();
    }
}
