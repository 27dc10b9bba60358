/*
 * Loads the parent table written by HierarchyWriter back into an AbstractModelHierarchy. The whole
 * file is read into memory as a run of 4-byte parent ids, one per xmiId starting at 1. Every
 * element is created and registered in a first pass, and parent and child links are wired in a
 * second pass. Two passes are needed because an element's parent may have a higher xmiId and would
 * not exist yet during the first pass.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import vellavex.utilities.Pair;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

import ru.jallezo.mdf.impl.modelcache.FileReader;
import ru.jallezo.mdf.impl.modelcache.IHierarchyElement;

public class HierarchyReader extends FileReader implements AutoCloseable
{
  public HierarchyReader(Path path) throws IOException
  {
    super(path);
  }

  public void readHierarchy(AbstractModelHierarchy modelHierarchy) throws IOException
  {
    final long fileSize = getFileSize();
    // Each record is HIERARCHY_ELEMENT_SIZE bytes, so a 400-byte file yields 100 ids (1..100); any
    // trailing partial record is ignored by the integer division.
    final int maxArtifactId = (int)(fileSize / HierarchyWriter.HIERARCHY_ELEMENT_SIZE);
    modelHierarchy.ensureCapacity(maxArtifactId);
    final byte[] bytes = readFromChannel(0, fileSize);
    final Collection<Pair<IHierarchyElement, Integer>> parents = new ArrayList<>();
    try (final DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes)))
    {
      // Record i sits at byte offset (i-1)*4, so reading sequentially from id 1 keeps ids and
      // records aligned.
      for(int xmiId = 1; xmiId <= maxArtifactId; xmiId++)
      {
        final int parentXmiId = input.readInt();
        IHierarchyElement hierarchyElement = modelHierarchy.createHierarchyElement(xmiId, parentXmiId);
        parents.add(new Pair<>(hierarchyElement, parentXmiId));
        modelHierarchy.addHierarchyElement(xmiId, hierarchyElement);
      }
    }

    // Runs only after every element is registered, so getHierarchyElement can find parents
    // regardless of their id order.
    for(Pair<IHierarchyElement, Integer> pair : parents)
    {
      IHierarchyElement element = pair.getValue1();
      Integer parentXmiId = pair.getValue2();
      // Parents of 0 or below, including the -1 the writer stores for absent elements, mean "no
      // parent" and are not linked.
      if (parentXmiId > 0)
      {
        IHierarchyElement parentElement = modelHierarchy.getHierarchyElement(parentXmiId);
        if (parentElement == null)
        {
          continue;
        }
        element.setParentXmiId(parentElement.getXmiId());
        parentElement.addChild(element);
      }
    }
  }
}
