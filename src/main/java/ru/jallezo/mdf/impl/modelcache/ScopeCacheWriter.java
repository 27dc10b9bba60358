/*
 * Writes scope flag bytes to a file, either all at once or only at the offsets of changed ids;
 * closing this writer closes the underlying file writer.
 */
package ru.jallezo.mdf.impl.modelcache;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.hash.TIntHashSet;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;

public class ScopeCacheWriter implements Closeable
{
    private final FileWriter _writer;

    public ScopeCacheWriter(Path path) throws IOException
    {
        _writer = FileWriter.writeOnly(path);
    }

    public void writeScopeCache(byte[] scopeFlags) throws IOException
    {
        _writer.writeToChannel(scopeFlags, 0, scopeFlags.length);
        
    }

    public void writeDeltaScopeCache(byte[] scopeFlags, TIntHashSet dirty) throws IOException
    {
        // Above 10000 changed ids, the whole array is written instead of single bytes.
        if(dirty.size() > 10000)
        {
            writeScopeCache(scopeFlags);
            return;
        }
        
        TIntIterator iterator = dirty.iterator();
        while(iterator.hasNext())
        {
            int next = iterator.next();
            // Writes one byte at the offset equal to the id, the same place a full write puts it;
            // multiplying by 1l makes the offset a long.
            _writer.writeToChannel(scopeFlags, next * 1l, 1);
        }
    }

    @Override
    public void close() throws IOException
    {
        _writer.close();
    }

}
