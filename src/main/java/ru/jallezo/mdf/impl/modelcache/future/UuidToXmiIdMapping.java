/*
 * Keeps two disk-backed multimaps from the hash of a UUID or of a version id to every xmiId seen
 * with that hash, and answers lookups by UUID string through them. Both maps are opened in the
 * constructor. Entries arrive through addUuidMapping and addVersionIdMapping, directly or from
 * readMapping, which replays a mapping.ser file. writeMapping and writeDeltaMapping both just
 * commit the two maps. Per-xmiId hash lists are not kept here, so those getters throw.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import vellavex.log.Log;
import vellavex.utilities.collections.ArrayUtilities;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.modelcache.FileReader;
import ru.jallezo.mdf.impl.modelcache.future.diskmap.DiskMap;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Хранит индекс UUID Hash XMIID.
 */
public class UuidToXmiIdMapping extends AbstractUuidToXmiIdMapping {
    /**
     * Keys are String.hashCode values, so different UUIDs with equal hashes share one array of
     * xmiIds.
     */
    private DiskMap<Integer, int[]> _uuidHashToXmiId = null;
    private DiskMap<Integer, int[]> _versionIdHashToXmiId = null;

    /**
     * @param outermost модель внешнего уровня
     * @param folder папка с файлами отображений
     * @param recreate пересоздать файлы отображений
     */
    public UuidToXmiIdMapping(final IInternalMDFOutermostPackage outermost, Path folder, boolean recreate) {
        super(outermost, folder);

        // Both map files live in the given folder; recreate is handed to each DiskMap unchanged.
        final Path versionIdPath = Paths.get(folder.toString(), "versionIdMapping.ser");
        final Path uuidPath = Paths.get(folder.toString(), "uuidMapping.ser");
        this._versionIdHashToXmiId = new DiskMap<>(versionIdPath, createSerializers(), recreate);
        this._uuidHashToXmiId = new DiskMap<>(uuidPath, createSerializers(), recreate);
    }

    /**
     * Nothing to build here: the data comes from the disk maps opened in the constructor or from
     * readMapping.
     */
    @Override
    public void init() {
    }

    @Override
    protected void addUuidMapping(Integer xmiId, int uuidHash) {
        addToMappingInternal(xmiId, uuidHash, this._uuidHashToXmiId);
    }

    @Override
    protected void addVersionIdMapping(Integer xmiId, int versionIdHash) {
        addToMappingInternal(xmiId, versionIdHash, this._versionIdHashToXmiId);
    }

    /**
     * Находит возможные xmiIds для коллекции UUID, переданной в параметре.
     *
     * @param uuids uuids to be searched for
     */
    @Override
    public Map<String, Collection<String>> getPossibleXmiIds(final Collection<String> uuids) {
        final Map<String, Collection<String>> uuidToPossibleXmiIds = new HashMap<>();

        for (final String uuid : uuids) {
            // The same uuid hash is looked up in both maps and hits go into one set, so an xmiId
            // found twice appears once; a uuid with no hit gets no key at all, hence RamcIndex's
            // getOrDefault.
            fillResult(uuidToPossibleXmiIds, uuid, this._versionIdHashToXmiId);
            fillResult(uuidToPossibleXmiIds, uuid, this._uuidHashToXmiId);
        }

        return uuidToPossibleXmiIds;
    }

    private static void fillResult(final Map<String, Collection<String>> uuidToPossibleXmiIds, final String uuid, final Map<Integer, int[]> map) {
        // For example, uuid "abc" is looked up under "abc".hashCode() = 96354, and every stored
        // xmiId becomes a string in the result.
        final int[] collection = map.get(uuid.hashCode());

        if (collection != null) {
            // The set is created only on a hit, so misses leave no empty entries behind.
            final Collection<String> xmiIds = uuidToPossibleXmiIds.computeIfAbsent(uuid, k -> new HashSet<>());
            for (final int xmiId : collection) {
                xmiIds.add(String.valueOf(xmiId));
            }
        }
    }

    /**
     * Сохраняет отображения на диск.
     */
    @Override
    public void writeMapping(final int maxArtifactId) throws IOException {
        // Only commit is needed because every add already went into the DiskMaps; maxArtifactId is
        // not used.
        this._versionIdHashToXmiId.commit();
        this._uuidHashToXmiId.commit();
    }

    /**
     * Сохраняет отображения на диск.
     */
    @Override
    public void writeDeltaMapping(final Collection<MDFObject> changedArtifacts, final Collection<String> deletedArtifactIds) throws IOException {
        // The arguments are ignored: whatever was added so far is committed, exactly as in
        // writeMapping.
        this._versionIdHashToXmiId.commit();
        this._uuidHashToXmiId.commit();
    }

    /**
     * Освободить ресурсы, относящиеся к этому классу.
     */
    @Override
    public void dispose() {
        _versionIdHashToXmiId.dispose();
        _uuidHashToXmiId.dispose();
    }

    /**
     * A missing mapping.ser is not an error and leaves the maps as they are; a read failure is
     * logged and rethrown as UncheckedIOException.
     */
    public final void readMapping() {
        try {
            if (this.getMappingFile().toFile().exists()) {
                try (MappingReader reader = new MappingReader(this.getMappingFile())) {
                    reader.readFullMapping(this);
                }
            }
        } catch (final IOException e) {
            Log.logException("", e);
            throw new UncheckedIOException(e);
        }
    }

    private Path getMappingFile() {
        return this._folder.resolve("mapping.ser");
    }

    /**
     * The array is replaced, never grown in place, and put back under the hash. Example: hash 7
     * holding [3], adding 5 stores [3, 5]; adding 3 again returns without a put.
     */
    private static void addToMappingInternal(int xmiId, int uuidHash, final Map<Integer, int[]> uuidHashToXmiId) {
        int[] xmiIds = uuidHashToXmiId.get(uuidHash);
        if (xmiIds == null) {
            xmiIds = new int[1];
            xmiIds[0] = xmiId;
        }
        else {
            if (ArrayUtilities.contains(xmiIds, xmiId)) {
                // Ничего не делать в этом случае
                return;
            }

            final int[] newArray = new int[xmiIds.length + 1];
            System.arraycopy(xmiIds, 0, newArray, 0, xmiIds.length);
            newArray[xmiIds.length] = xmiId;
            xmiIds = newArray;
        }

        uuidHashToXmiId.put(uuidHash, xmiIds);
    }

    private static class MappingReader extends FileReader {
        public MappingReader(final Path path) throws IOException {
            super(path);
        }

        public void readFullMapping(final UuidToXmiIdMapping mapping) throws IOException {
            try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(this.readFromChannel(0L, this.getFileSize())))) {
                // Records are positional: the first is xmiId 1 and each record, present or not,
                // advances the id. A true flag is followed by uuid hash then version hash; a false
                // flag has no ints. So true,h1,v1,false,true,h3,v3 maps xmiIds 1 and 3 and skips
                // 2.
                int xmiId = 1;
                while (dis.available() > 0) {
                    if (dis.readBoolean()) {
                        final int uuidHash = dis.readInt();
                        final int versionIdHash = dis.readInt();

                        mapping.addUuidMapping(xmiId, uuidHash);
                        mapping.addVersionIdMapping(xmiId, versionIdHash);
                    }

                    xmiId++;
                }
            }
        }
    }

    private static DiskMap.DiskMapSerializers<Integer, int[]> createSerializers() {
        // A key is written as one int; the lambdas wrap IOException because the serializer
        // interfaces take no checked exceptions.
        final DiskMap.ISerializer<Integer> keySerializer = (dos, key) -> {
            try {
                dos.writeInt(key);
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        };

        // A value is its length followed by that many ints, the same layout the deserializer below
        // reads back.
        final DiskMap.ISerializer<int[]> valueSerializer = (dos, values) -> {
            try {
                dos.writeInt(values.length);
                for (final Integer value : values) {
                    dos.writeInt(value);
                }
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        };

        final DiskMap.IDeserializer<Integer> keyDeserializer = (dis) -> {
            try {
                return dis.readInt();
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        };

        final DiskMap.IDeserializer<int[]> valueDeserializer = (dis) -> {
            try {
                final int size = dis.readInt();

                final int[] result = new int[size];
                for (int i = 0; i < size; i++) {
                    result[i] = dis.readInt();
                }

                return result;
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        };

        return new DiskMap.DiskMapSerializers<>(keySerializer, valueSerializer, keyDeserializer, valueDeserializer);
    }

    /**
     * Per-xmiId lookups exist only in the time-slice variant, so RamcIndex.getUuidHash fails with
     * this class.
     */
    @Override
    public List<Integer> getXmiIdToUuidHash() {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Integer> getXmiIdToVersionIdHash() {
        throw new UnsupportedOperationException();
    }
}
