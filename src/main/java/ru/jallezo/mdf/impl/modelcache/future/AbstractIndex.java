/*
 * Base for disk-backed indexes that hands serialization to reader and writer objects the subclass
 * creates. Each write or read call builds a new writer or reader on _folder, so nothing stays open
 * between calls. The reader is closed by try-with-resources once readIndex has filled this index.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

public abstract class AbstractIndex
{
    protected Path _folder;

    public AbstractIndex(Path folder)
    {
        _folder = folder;
    }

    /**
     * Stores a full cache index file.
     *
     * @param maxArtifactId max. XMI id counted from 1.
     * @throws IOException in case of problems when writing to output.
     */
    public void writeIndexFile(int maxArtifactId) throws IOException
    {
        AbstractIndexWriter<? extends AbstractIndex> indexWriter = getWriter(_folder);
        indexWriter.writeIndex(this, maxArtifactId);
    }

    public void writeDeltaIndexFile(Collection<MDFObject> changedArtifacts, Collection<String> deletedArtifacts) throws IOException
    {
        AbstractIndexWriter<? extends AbstractIndex> indexWriter = getWriter(_folder);
        indexWriter.writeDeltaIndex(this, changedArtifacts, deletedArtifacts);
    }

    protected void readIndexFile() throws IOException
    {
        try (AbstractIndexReader<? extends AbstractIndex> indexReader = getReader(_folder))
        {
            indexReader.readIndex(this);
        }
    }

    protected abstract AbstractIndexReader<? extends AbstractIndex> getReader(Path folder) throws IOException;

    protected abstract AbstractIndexWriter<? extends AbstractIndex> getWriter(Path folder) throws IOException;

    /**
     * Checks _folder itself, which for AbstractAllOfTypeCache is the index file rather than a
     * directory.
     */
    protected boolean isIndexFileExisting()
    {
        return _folder.toFile().exists();
    }
}
