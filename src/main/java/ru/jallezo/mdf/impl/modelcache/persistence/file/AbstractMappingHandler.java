package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.utilities.Pair;
import vellavex.utilities.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles the storing of all mappings of xmi ids, uuids and context ids. The mappings are divided into a full store and delta stores.
 * <br>
 * <br>
 * The file consists of four byte meta information, a list of UTF Strings as xmiid and the matching UTF strings as uuids or contextids followed by another list of other mappings.
 * <br>
 * <br>
 * The first four byte contain the number of all following mapping stores. If there is just the initial mapping store, the value of this four byte is one.
 * <p/>
 */
@SuppressWarnings("DuplicatedCode")
public abstract class AbstractMappingHandler {
  /** The first four bytes contain an integer, which is the number of the following mapping stores. */
  private static final int HEADER_SIZE = 4;
  /**
   * Once this many delta stores accumulate, writeMappingsIfNecessary rewrites the file as one full
   * store.
   */
  private static final int FULL_MAPPING_THRESHOLD = 500;
  /**
   * Meta information like the number of delta stores and the length of the map data.
   */
  private AtomicReference<MappingInfo> _info = new AtomicReference<>();
  /**
   * The file which where the mapping is read from and written to.
   */
  private Path _file;

  public AbstractMappingHandler(Path file) {
    _file = file;
  }

  /**
   * Reads the existing mapping schema from the mapping file. If the file does not exist, nothing is read.
   */
  public void readMapping() {
    final Path path = getFilePath();
    if (!path.toFile().exists()) {
      return;
    }

    // Layout: an int store count, then for each store an int entry count followed by that many UTF
    // pairs. Later stores are read after earlier ones, so handleMapping sees newer values last.
    try (final DataInputStream dis = new DataInputStream(new BufferedInputStream(Files.newInputStream(getFilePath(), StandardOpenOption.READ)))) {
      int deltaCount = dis.readInt();

      for (int i = 0; i < deltaCount; i++) {
        int length = dis.readInt();
        for (int j = 0; j < length; j++) {
          final String xmiId = dis.readUTF();
          final String value = dis.readUTF();
          handleMapping(xmiId, value);
        }
      }

      // Here the data length is the file size minus HEADER_SIZE, as writeHeader stores it.
      _info.set(new MappingInfo(deltaCount, path.toFile().length() - HEADER_SIZE));
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Reads the given mapping into the structures of the persistence layer.
   *
   * @param xmiId the ID as it is used inside MDF.
   * @param value the mapped value of the xmiId used inside of the persistence layer.
   */
  protected abstract void handleMapping(String xmiId, String value);

  /**
   * Writes all mappings to the given stream. The mappings will be written as one archive.
   *
   * @param stream   where the data will be written to
   * @param mappings that should be written to the stream
   */
  public static void streamMappings(OutputStream stream, Collection<Pair<String, String>> mappings) {
    try {
      final DataOutputStream dos = new DataOutputStream(stream);

      //Written number of delta stores to the mappings. After the merge a complete new file
      //will be generated. This only contains one mapping store consisting of all elements.
      dos.writeInt(1);
      // Produces the same layout as a file with exactly one store, for example 1, 3 followed by
      // three UTF pairs.
      dos.writeInt(mappings.size());

      for (Pair<String, String> entry : mappings) {
        dos.writeUTF(entry.getValue1());
        dos.writeUTF(entry.getValue2());
      }
      stream.flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Writes all existing mappings to the given stream: the number of stores followed by the stored data after the header.
   *
   * @param stream to write the data to
   */
  public void streamAllMappings(OutputStream stream) {
    try {
      final Path path = getFilePath();

      if (!path.toFile().exists()) {
        //Mappings are empty, so the number of stores must be zero.
        final DataOutputStream dos = new DataOutputStream(stream);
        // A missing file is streamed as zero stores, which readMapping would parse as empty.
        dos.writeInt(0);
        return;
      }

      final MappingInfo info = _info.get();

      try (final SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
        try (final DataInputStream dis = new DataInputStream(Channels.newInputStream(channel))) {
          // The header is replaced by the in-memory count, so only the store data is copied from
          // the file.
          channel.position(HEADER_SIZE);//skip the header with the number of stores

          final DataOutputStream dos = new DataOutputStream(stream);
          // Needs _info set by readMapping, fillInfo or a write; otherwise this throws
          // NullPointerException.
          dos.writeInt(info._deltaCount);

          // Copies _dataLength bytes, the data that follows the header.
          IOUtils.copy(dis, dos, info._dataLength);
        }
      }
      stream.flush();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Writes all new mappings to the file in the new new delta store.
   *
   * @param mappings that should be stored in the delta store and appended to the file
   */
  public void writeDeltaMappings(Map<String, String> mappings) throws IOException {
    if (mappings.isEmpty()) {
      return;
    }

    // The first write creates the file as a single full store, so a header always exists before
    // any delta is appended.
    if (!fileExisting()) {
      writeAndReplaceFullData(mappings);
      return;
    }
    // The delta is appended before the header count is bumped; if appending fails, the count still
    // matches the stores actually on disk.
    internalWriteMap(mappings, false);

    if (_info.get() == null) {
      fillInfo();
    }

    //increase the number of delta stores in the header
    writeHeader(_info.get()._deltaCount + 1);
  }

  /**
   * Reads the count of all mapping store and the length of the data to read.
   */
  void fillInfo() {
    // A missing file is treated as zero stores of zero length.
    if (!fileExisting()) {
      _info.set(new MappingInfo(0, 0));
      return;
    }

    try (final DataInputStream dis = new DataInputStream(new BufferedInputStream(Files.newInputStream(getFilePath(), StandardOpenOption.READ)))) {
      int deltaCount = dis.readInt();
      _info.set(new MappingInfo(deltaCount, getFilePath().toFile().length() - HEADER_SIZE));
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private boolean fileExisting() {
    return getFilePath().toFile().exists();
  }

  /**
   * Writes the relevant values from the given map as a new full store, replacing all already stored data.
   *
   * @param mappings to be written to the file.
   * @throws IOException in case of io problems
   */
  public void writeAndReplaceFullData(Map<String, String> mappings) throws IOException {
    internalWriteMap(mappings, true);
    writeHeader(1);
  }

  /**
   * This avoids embloating the file. When no header information is known or the number of delta stores reached {@link #FULL_MAPPING_THRESHOLD}, the data will be written as a full store,
   * otherwise nothing is written.
   *
   * @param mappings the mappings of xmi ids to hash codes
   * @throws IOException in case of io problems
   */
  public void writeMappingsIfNecessary(Map<String, String> mappings) throws IOException {
    // With no known info, for example after a fresh start without readMapping, a full rewrite is
    // forced.
    if (_info.get() != null && _info.get()._deltaCount < FULL_MAPPING_THRESHOLD) {
      return;
    }
    writeAndReplaceFullData(mappings);
  }

  private void internalWriteMap(Map<String, String> mappings, boolean writeFullData) throws IOException {
    final Path path = getFilePath();
    // A full write truncates the file and starts just after the header; a delta goes to the end of
    // the file, and never before the 4-byte header.
    final long desiredPosition = writeFullData ? HEADER_SIZE : Math.max(HEADER_SIZE, path.toFile().length());
    final EnumSet<StandardOpenOption> options = EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE, (writeFullData ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND));

    try (final SeekableByteChannel channel = Files.newByteChannel(path, options)) {
      try (final DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(Channels.newOutputStream(channel)))) {
        channel.position(desiredPosition);

        final List<Pair<String, String>> list = getRelevantEntries(mappings);

        // The count reflects the filtered list, so getRelevantEntries decides how many entries
        // this store holds.
        dos.writeInt(list.size());

        writeEntries(dos, list);
      }
    }
  }

  /**
   * Returns all elements, that are not meant to be removed from the file. E.g. previously existing code, which is not part of the model anymore. MetaInformation is always interesting.
   *
   * @param newData to be filtered.
   * @return list of all relevant xmi id to mapped value pairs.
   */
  protected abstract List<Pair<String, String>> getRelevantEntries(Map<String, String> newData);

  /**
   * Writes all elements of the given list to the given output stream.
   *
   * @param dos     in which the xmi id to mapped value pairs will be streamed.
   * @param mapping to be stored.
   */
  private void writeEntries(DataOutputStream dos, List<Pair<String, String>> mapping) {
    for (Pair<String, String> entry : mapping) {
      try {
        dos.writeUTF(entry.getValue1());
        dos.writeUTF(entry.getValue2());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /**
   * Writes the number of currently stored mapping stores to the beginning of the file and updates {@link #_info}
   *
   * @param numberOfDeltaStores the number of mapping stores, which are stored in this file.
   */
  private void writeHeader(int numberOfDeltaStores) {
    final Path path = getFilePath();
    try (final SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.WRITE)) {
      try (final DataOutputStream dos = new DataOutputStream(Channels.newOutputStream(channel))) {
        // Only the first 4 bytes are overwritten, so the store data after the header is left
        // untouched.
        channel.position(0);
        dos.writeInt(numberOfDeltaStores);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // Here _dataLength excludes the header, for example a 104-byte file gives 100.
    _info.set(new MappingInfo(numberOfDeltaStores, path.toFile().length() - HEADER_SIZE));
  }

  private Path getFilePath() {
    return _file;
  }

  /**
   * The header file information.
   */
  private static class MappingInfo {
    private int _deltaCount;
    private long _dataLength;

    /**
     * @param deltaCount number of mapping stores as given within the first integer of the stream.
     * @param length     of the data inside the file.
     */
    public MappingInfo(int deltaCount, long length) {
      _deltaCount = deltaCount;
      _dataLength = length;
    }
  }
}
