/*
 * Persists extra per-model data to one file per AdditionalModelInformationType under a base
 * directory, and reads it back. Each file starts with a header made of a flag byte and, when
 * present, the model UUID in modified UTF-8. The payload always begins at byte 40. The public
 * methods pair a type with an IDataWriter or IDataReader, while writeInformation and
 * readInformation handle opening the file, the header and positioning. A payload is either an XMI
 * id collection or a scope record, and ids are stored as ints.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import ru.jallezo.mdf.impl.modelcache.FileReader;

import vi.mdf.nodsl.modeling.internal.modelcache.AdditionalModelInformation.ScopeInformation;

public class AdditionalModelInformationHandler {
    /**
     * Byte offset where both writing and reading place the payload, whatever the actual header
     * length.
     */
    private static final int ADDITIONAL_INFORMATION_HEADER_LEANGTH = 40;
    /**
     * Directory against which each type's file name is resolved.
     */
    private final Path _path;

    public AdditionalModelInformationHandler(final Path path) {
        _path = path;
    }

    public void writeModelInformation(final AdditionalModelInformationType modelInformation, final Collection<String> xmiIds, final String modelUuid) throws IOException {
        // Ids are stored as ints, and any id that does not parse as a positive integer is dropped
        // (see toIntArray).
        this.writeInformation(modelInformation, xmiIds, modelUuid, AdditionalModelInformationHandler::writeXmiIdCollection);
    }

    public void writeScopeInformation(final ScopeInformation scopeInformation, final String modelUuid) throws IOException {
        this.writeInformation(AdditionalModelInformationType.SCOPE_INFORMATION, scopeInformation, modelUuid, AdditionalModelInformationHandler::writeScopeInformation);
    }

    private <T> void writeInformation(final AdditionalModelInformationType type, final T data, final String modelUuid, final IDataWriter<T> writer) throws IOException {
        final Path path = this._path.resolve(type.getFileName());
        // With null data only the header is rewritten, and because the file is then not truncated,
        // any payload already past byte 40 stays.
        final Set<StandardOpenOption> openOptions = this.getOpenOptions(data);
        try (final FileChannel fileChannel = FileChannel.open(path, openOptions)) {
            try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(Channels.newOutputStream(fileChannel)))) {
                if (modelUuid != null) {
                    // The flag byte tells readInformation whether a UUID string follows;
                    // writeByte(1) and write(0) each emit exactly one byte.
                    os.writeByte(1);
                    os.writeUTF(modelUuid);
                }
                else {
                    os.write(0);
                }
                if (data != null) {
                    // Flush the buffered header first so it lands at the start of the file; moving
                    // the position with bytes still buffered would write them at offset 40.
                    os.flush();
                    // payload starts after the fixed-size header holding the model UUID
                    fileChannel.position(ADDITIONAL_INFORMATION_HEADER_LEANGTH);
                    writer.write(os, data);
                }
            }
        }
    }

    private static void writeScopeInformation(final DataOutputStream os, final ScopeInformation scopeInformation) throws IOException {
        // Field order must match readScopeInformation: UUID flag and UUID, then the predefined
        // flag, then the active, additional and temporary root collections.
        if (scopeInformation.getUuid() != null) {
            os.writeBoolean(true);
            os.writeUTF(scopeInformation.getUuid());
        }
        else {
            os.writeBoolean(false);
        }
        os.writeBoolean(scopeInformation.isPredefined());
        writeXmiIdCollection(os, scopeInformation.getActiveScopeRoots());
        writeXmiIdCollection(os, scopeInformation.getAdditionalScopeRoots());
        writeXmiIdCollection(os, scopeInformation.getTemporaryScopeRoots());
    }

    private Set<StandardOpenOption> getOpenOptions(final Object data) {
        final Set<StandardOpenOption> openOptions = new HashSet<StandardOpenOption>();
        openOptions.add(StandardOpenOption.CREATE);
        openOptions.add(StandardOpenOption.WRITE);
        if (data != null) {
            // Truncate only when a payload follows, so an older, longer payload leaves no trailing
            // bytes.
            openOptions.add(StandardOpenOption.TRUNCATE_EXISTING);
        }
        return openOptions;
    }

    public Collection<String> readModelInformation(final AdditionalModelInformationType modelInformation, final String expectedModelUuid) throws InvalidAdditionalModelFileException {
        return this.readInformation(modelInformation, expectedModelUuid, AdditionalModelInformationHandler::readXmiIdCollection);
    }

    public ScopeInformation readScopeInformation(final String expectedModelUuid) throws InvalidAdditionalModelFileException {
        return this.readInformation(AdditionalModelInformationType.SCOPE_INFORMATION, expectedModelUuid, AdditionalModelInformationHandler::readScopeInformation);
    }

    private <T> T readInformation(final AdditionalModelInformationType modelInformation, final String expectedModelUuid, final IDataReader<T> dataReader) throws InvalidAdditionalModelFileException {
        final Path path = this._path.resolve(modelInformation.getFileName());
        try (final FileReader reader = new FileReader(path)) {
            final FileChannel channel = reader.getFileChannel();
            try (InputStream inputStream = Channels.newInputStream(channel)) {
                final DataInputStream dis = new DataInputStream(inputStream);
                // The header is read through an unbuffered stream, and a flag byte of 0 means no
                // UUID was stored.
                final String modelUuid = (dis.readByte() != 0) ? dis.readUTF() : null;
                // A null expected UUID skips the check; otherwise a stored null or a different
                // UUID fails.
                if (expectedModelUuid != null && !Objects.equals(modelUuid, expectedModelUuid)) {
                    throw new InvalidAdditionalModelFileException("Model UUID: expected " + expectedModelUuid + " but was " + modelUuid);
                }
                // The stream reads from the channel's current position, so the buffered payload
                // reader starts exactly at byte 40.
                channel.position(ADDITIONAL_INFORMATION_HEADER_LEANGTH);
                return dataReader.read(new DataInputStream(new BufferedInputStream(inputStream)));
            }
        }
        catch (IOException e) {
            // I/O failures, including an EOFException from a short file, are rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    private static ScopeInformation readScopeInformation(final DataInputStream dis) throws IOException {
        final String uuid = dis.readBoolean() ? dis.readUTF() : null;
        final boolean isPredefined = dis.readBoolean();
        final Collection<String> activeScopeRoots = readXmiIdCollection(dis);
        final Collection<String> additionalScopeRoots = readXmiIdCollection(dis);
        final Collection<String> temporaryScopeRoots = readXmiIdCollection(dis);
        return new ScopeInformation(uuid, activeScopeRoots, additionalScopeRoots, temporaryScopeRoots, isPredefined);
    }

    private static Collection<String> readXmiIdCollection(final DataInputStream dis) throws IOException {
        final Collection<String> result = new HashSet<String>();
        // Reads a count and then that many ints, each turned back into its decimal string: a
        // written "007" returns as "7", and the HashSet merges duplicates.
        for (int size = dis.readInt(), i = 0; i < size; ++i) {
            final String xmiId = String.valueOf(dis.readInt());
            result.add(xmiId);
        }
        return result;
    }

    private static void writeXmiIdCollection(final DataOutputStream dos, final Collection<String> activeScopeRoots) throws IOException {
        final int[] scopeRootsArray = toIntArray(activeScopeRoots);
        dos.writeInt(scopeRootsArray.length);
        for (int xmiId : scopeRootsArray) {
            dos.writeInt(xmiId);
        }
    }

    private static int[] toIntArray(final Collection<String> activeScopeRoots) {
        // Non-numeric ids map to 0, and the filter then drops zero and negative values, so ["12",
        // "abc", "-3"] becomes [12].
        return activeScopeRoots.stream().mapToInt(a -> {
            try {
                return Integer.parseInt(a);
            }
            catch (NumberFormatException e) {
                return 0;
            }
        }).filter(a -> a > 0).toArray();
    }

    /**
     * Reads one payload from a stream already positioned at byte 40.
     */
    private interface IDataReader<T> {
        T read(DataInputStream dis) throws IOException;
    }

    private interface IDataWriter<T> {
        void write(DataOutputStream os, T data) throws IOException;
    }
}
