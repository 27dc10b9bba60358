/*
 * Drains a queue of in-memory artifacts and serializes each one into MemoryBulk buffers, recording
 * its XMI id and serialized length in the bulk's metadata buffer. Bulks come from getNextWriteBulk
 * and are handed on with offerBulk from the superclass. A new bulk is started whenever the current
 * one cannot take the next artifact. When a time slice is active, reading runs inside a time-slice
 * read at the sequence number captured at construction.
 */
package ru.jallezo.mdf.impl.modelcache;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFTimeSliceAutoCloseable;
import ru.jallezo.mdf.impl.modelcache.persistence.AbstractArtifactWriter;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.modelcache.IRamcStreamBulk;

public class ReadArtifactsFromMemoryRunnable extends AbstractReadRunnable<MemoryBulk>
{
    private Queue<MDFObject> _artifacts;
    private long _sequenceNumber;
    private IInternalMDFOutermostPackage _outermost;
    private final MetaDataCreator _metaDataCreator;

    public ReadArtifactsFromMemoryRunnable(Queue<MDFObject> artifacts, LinkedBlockingQueue<IRamcStreamBulk> writeQueue, IInternalMDFOutermostPackage outermost,
            byte metaDataHint)
    {
        super(writeQueue);
        _artifacts = artifacts;
        _outermost = outermost;
        // Captured here so the read runs at the sequence number that was current when the runnable
        // was built; it is -1 when no time slice is active and is then unused.
        _sequenceNumber = outermost.isTimeSliceActive() ? outermost.getReadModelSequenceNumber() : -1;
        _metaDataCreator = new MetaDataCreator(metaDataHint, null);
    }

    @Override
    protected void read() throws Exception
    {
        // A null resource is allowed and is simply not closed. That is the case when no time slice
        // is active or when a time-slice read is already open.
        try(MDFTimeSliceAutoCloseable timeSlice = getTimesliceRead())
        {
            MemoryBulk currentBulk = getNextWriteBulk();
            DataOutputStream dos = currentBulk.getOutputStream();
            ByteBuffer metaBuffer = currentBulk.getMetaOutputStream();
            while(true)
            {
                MDFObject artifact = _artifacts.poll();

                // Stops at the first empty poll; artifacts added to the queue after that are not
                // read by this run.
                if(artifact == null)
                    break;
                
                // Checked before writing, so each artifact's bytes go entirely into one bulk.
                if(!currentBulk.canAdd(artifact))
                {
                    finishBulk(currentBulk);
                    currentBulk = getNextWriteBulk();
                    dos = currentBulk.getOutputStream();
                    metaBuffer = currentBulk.getMetaOutputStream();
                }

                // The serialized length is the growth of the bulk size, e.g. 120 before and 185
                // after gives 65.
                final int oldSize = currentBulk.size();
                
                fillData(dos, artifact);
                fillMetaData(metaBuffer, Integer.parseInt(artifact.getXMIID()), currentBulk.size() - oldSize);
                
                currentBulk.add(artifact);
            }
            
            // The last bulk is offered even when no artifact was added to it.
            finishBulk(currentBulk);
        }

    }

    private MDFTimeSliceAutoCloseable getTimesliceRead()
    {
        // When a time-slice read is already open, the work runs inside it and nothing new is
        // opened.
        if(_outermost.isTimeSliceActive() && !_outermost.hasOpenTimeSliceReadTransaction())
        {
            return _outermost.execWithTimeSliceRead(_sequenceNumber);
        }
        else
            return null;
    }

    private static void fillData(DataOutputStream dos, MDFObject artifact) throws IOException
    {
        AbstractArtifactWriter.serializeArtifact(artifact, dos);
    }

    private void fillMetaData(ByteBuffer metaBuffer, int xmiId, int length)
    {
        _metaDataCreator.putMetaData(metaBuffer, xmiId, length);
    }

    private void finishBulk(MemoryBulk currentBulk) throws InterruptedException
    {
        offerBulk(currentBulk);
    }

    @Override
    protected MemoryBulk createBulk(BlockingQueue<MemoryBulk> pool)
    {
        // Each bulk keeps a reference to the pool it was created for.
        return new MemoryBulk(pool);
    }

}
