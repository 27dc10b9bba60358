/*
 * Rebuilds a model object from one cache record laid out as a UTF uuid, an int xmi id, a short MOF
 * type, then attribute and relation data. The byte-array overload wraps a slice and delegates to
 * the DataInput overload. That overload may return an element the package already holds under that
 * xmi id. Otherwise it creates and enlists a new object and fills it through a
 * RandomAccessModelCacheDeserializer whose relation targets are proxies keyed by xmi id.
 */
package ru.jallezo.mdf.impl.modelcache.util;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRamcProxy;
import ru.jallezo.mdf.impl.RandomAccessModelCacheDeserializer;
import ru.jallezo.mdf.impl.modelcache.streamreader.ProxyCreator;

public class ArtifactDeserializer
{
    public static MDFObject deserializeArtifact(final MDFOutermostPackageImpl outermostPackage, final byte[] rawBytes, final int offset, final int length, final boolean searchCachedAttrAndRelations) throws IOException
    {
        // Only the bytes from offset up to offset plus length are read, and the stream is closed
        // once the record is decoded.
        try (final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rawBytes, offset, length)))
        {
            return deserializeArtifact(outermostPackage, dis, searchCachedAttrAndRelations);
        }
    }

    public static MDFObject deserializeArtifact(final MDFOutermostPackageImpl outermostPackage, final DataInput di, final boolean searchCachedAttrAndRelations) throws IOException
    {
        final String uuid = di.readUTF();
        // The id is stored as an int, but lookup and creation use its decimal string, so 42
        // becomes "42".
        final String xmiId = String.valueOf(di.readInt());

        // When a known element is returned, the rest of the record is left unread, so the input
        // stays positioned just after the id.
        if (searchCachedAttrAndRelations)
        {
            final MDFObject mdfObject = outermostPackage.getElementByXmiId(xmiId);
            if (mdfObject != null)
            {
                return mdfObject;
            }
        }
        return deserializeArtifact(outermostPackage, di, uuid, xmiId);
    }

    static MDFObjectImpl deserializeArtifact(final MDFOutermostPackageImpl outermostPackage, final DataInput di, final String uuid, final String xmiId) throws IOException
    {
        final short mofType = di.readShort();
        // The object must exist before the reader runs, because attributes and relations are read
        // into it, in the same order as the record layout.
        final MDFObjectImpl artifact = (MDFObjectImpl) createArtifact(outermostPackage, uuid, xmiId, mofType);

        final RandomAccessModelCacheDeserializer reader = new RandomAccessModelCacheDeserializer(di, new DummyProxyCreator());
        reader.readAttributes(artifact);
        reader.readRelations(artifact);
        return artifact;
    }

    public static MDFObject createArtifact(final MDFOutermostPackageImpl outermostPackage, final String uuid, final String xmiId, final short mofType)
    {
        // Creation and enlistment run with read-only mode lifted for this thread, and the try
        // block ends that scope even if creation throws.
        try (MDFAutoCloseable noReadOnlyModeLocked = outermostPackage.execWithThreadLocalNoReadOnlyMode())
        {
            final MDFObject artifact = outermostPackage.createByClassifier(mofType, uuid, xmiId);
            outermostPackage.enlistArtifact(uuid, xmiId, artifact);
            return artifact;
        }
    }

    /**
     * Turns each referenced xmi id into a to-one relation proxy instead of looking up the target
     * object.
     */
    public static class DummyProxyCreator extends ProxyCreator
    {
        @Override
        public MDFRamcProxy getProxy(final int xmiId)
        {
            return MDFRamcProxy.forToOneRelation(xmiId);
        }
    }
}
