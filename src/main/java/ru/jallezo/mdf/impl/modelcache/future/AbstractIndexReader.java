/*
 * Base for readers that open an index file through FileReader on construction and load its
 * contents into a given AbstractIndex through readIndex.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import java.io.IOException;
import java.nio.file.Path;

import ru.jallezo.mdf.impl.modelcache.FileReader;

public abstract class AbstractIndexReader<T extends AbstractIndex> extends FileReader
{
    public AbstractIndexReader(Path path) throws IOException
    {
        super(path);
    }

    public abstract void readIndex(AbstractIndex index) throws IOException;
}
