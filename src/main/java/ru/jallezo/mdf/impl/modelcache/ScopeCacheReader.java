/*
 * Reads a scope cache file completely, from offset 0 to its size, into a byte array holding one
 * flag byte per XMI id.
 */
package ru.jallezo.mdf.impl.modelcache;

import java.io.IOException;
import java.nio.file.Path;

public class ScopeCacheReader extends FileReader
{

    public ScopeCacheReader(Path path) throws IOException
    {
        super(path);
    }
    
    public byte[] readScopeCache() throws IOException
    {
        final long fileSize = getFileSize();
        return readFromChannel(0, fileSize);
    }

}
