/*
 * Persists an AbstractModelHierarchy as a flat file with one fixed-size parent-id record per
 * xmiId, in the layout HierarchyReader expects. A full write streams records for ids
 * 1..maxArtifactId in order. A delta write re-encodes only the listed artifacts and writes each
 * record at its computed offset, leaving the other records as they are.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import ru.jallezo.mdf.impl.modelcache.FileWriter;
import ru.jallezo.mdf.impl.modelcache.IHierarchyElement;

public class HierarchyWriter
{
  /**
   * Byte size of one record, a single int, which DataOutputStream writes big-endian to match
   * DataInputStream.readInt in the reader.
   */
  protected static final int HIERARCHY_ELEMENT_SIZE = 4;
  private final Path _path;

  public HierarchyWriter(Path path)
  {
    _path = path;
  }

  public void writeFullRegister(AbstractModelHierarchy modelHierarchy, final int maxArtifactId)
      throws IOException
  {
    try(final DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(_path))))
    {
      // Ids start at 1 so that id n lands at offset (n-1)*4; any id without an element still gets
      // a -1 record to keep later offsets aligned.
      for (int i = 1; i <= maxArtifactId; i++)
      {
        IHierarchyElement hierarchyElement = modelHierarchy.getHierarchyElement(i);
        writeHierarchy(output, hierarchyElement);
      }
    }
  }


  public void writeDeltaRegister(AbstractModelHierarchy modelHierarchy, Collection<String> dirtyArtifacts)
  throws IOException
  {
    try (
      final FileWriter writer = FileWriter.writeOnly(_path))
    {
      for (final String xmiId : dirtyArtifacts)
      {
        // Dirty ids must be decimal strings; a non-numeric id makes Integer.parseInt throw
        // NumberFormatException and stops the remaining writes.
        int index = Integer.parseInt(xmiId);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(out))
        {
          IHierarchyElement hierarchyElement = modelHierarchy.getHierarchyElement(index);
          writeHierarchy(output, hierarchyElement);
        }
        // For xmiId "3", the 4-byte record goes to offset (3-1)*4 = 8, the same slot the full
        // register uses for id 3.
        writer.writeToChannel(out.toByteArray(), (index - 1) * HIERARCHY_ELEMENT_SIZE, out.size());
      }
    }
  }

  private void writeHierarchy(final DataOutput output, final IHierarchyElement element) throws IOException
  {
    // A missing element is encoded as -1, which the reader treats as having no parent.
    if (element == null)
    {
      output.writeInt(-1);
    }
    else
    {
      final int parentXmiId = element.getParentXmiId();
      output.writeInt(parentXmiId);
    }
  }
}
