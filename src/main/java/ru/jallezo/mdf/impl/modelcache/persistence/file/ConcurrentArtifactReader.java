/*
 * Reads a given list of artifacts from a memory-mapped data file using several threads, then
 * registers each one and attaches it to its container. Worker tasks share one atomic cursor into
 * the id array, and each reads from its own duplicate of the buffer. Workers push deserialized
 * objects onto an enlist queue. A single enlist task registers each object with the outermost
 * package and forwards it to a container queue. A single container task places each object in a
 * container, retrying children whose parent is not there yet. Completion flows forward through the
 * per-worker done flags and then _enlistDone, and read() blocks until every task has returned.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.core.mm.container.MContainerInstance;
import vellavex.log.Log;
import vellavex.utilities.Pair;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.persistence.AbstractArtifactReader;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class ConcurrentArtifactReader
{

    private int                        _threadCount;
    private ExtendedMappedByteBuffer   _buffer;
    private ArtifactReader             _reader;
    /**
     * Shared cursor into the id array; getAndIncrement hands each index to exactly one worker.
     */
    private AtomicInteger              _readIndex = new AtomicInteger(0);
    /**
     * One flag per worker, set when that worker leaves its loop, whether it finished or failed;
     * the enlist task polls these flags.
     */
    private boolean[]                  _deserializeThreadDone = null;
    /**
     * One slot per worker holding the exception that stopped it, checked by
     * isDeserializationComplete.
     */
    private Exception[]                _exceptionDuringRead = null;
    /**
     * Set by the enlist task once no more artifacts can reach the container queue, including after
     * a worker failure; the container task waits for it before its final passes.
     */
    private AtomicBoolean              _enlistDone = new AtomicBoolean();
    private IInternalMDFOutermostPackage _outermost;
    private QueueManager               _queueManager = new QueueManager();

    public ConcurrentArtifactReader(ArtifactReader reader, int threadCount, ExtendedMappedByteBuffer buffer,
        IInternalMDFOutermostPackage outermost)
    {
        _reader = reader;
        _threadCount = threadCount;
        _buffer = buffer;
        _outermost = outermost;
        _deserializeThreadDone = new boolean[threadCount];
        _exceptionDuringRead = new Exception[threadCount];
    }

    public void read(int[] xmiIds)
    {
        // One thread per worker plus one each for the enlist and container tasks, so all of them
        // run at the same time; for example, threadCount 4 gives 6 threads.
        ExecutorService service = Executors.newFixedThreadPool(_threadCount + 2);
        Collection<Future<?>> submits = new ArrayList<>();
        for (int i = 0; i < _threadCount; i++)
        {
            int thread = i;
            // Each worker changes position and limit for every artifact, so it needs its own
            // duplicate to avoid moving another worker's view.
            Future<?> submit = service.submit(() -> internalReadArtifacts(xmiIds, _buffer.duplicate(), thread));
            submits.add(submit);
        }
        
        submits.add(service.submit(this::enlistArtifacts));
        submits.add(service.submit(this::handleContainer));
        
        // No further tasks are accepted, but the already submitted tasks still run to completion.
        service.shutdown();

        try
        {
            for (Future<?> future : submits)
            {
                // Futures are awaited in submission order; the first failing task's cause is
                // rethrown, and later futures are not waited on.
                future.get();
            }
        }
        catch (InterruptedException e)
        {
            Log.logException("", e);

            Thread.currentThread().interrupt();

        }
        catch (ExecutionException e)
        {
            Log.logException("", e);

            throw new RuntimeException(e.getCause());
        }

    }

   private void handleContainer()
    {
        while (true)
        {
            MDFObject artifact = _queueManager._containerQueue.poll();
            if (artifact == null)
            {
                // Waiting child containers are retried until no more of them find their parent; the
                // logged count shows how many child containers were still waiting for their parent.
                if (_enlistDone.get() && _queueManager._containerQueue.isEmpty())
                {
                    int left;
                    // For example, with 5 children waiting, a pass that attaches 2 leaves 3, which
                    // is less than 5, so another pass runs; if that pass attaches none, 3 is not
                    // less than 3 and the loop stops.
                    do
                    {
                        left = _queueManager._childContainerQueue.size();
                        for (int i = 0; i < left; i++)
                        {
                            handleChildContainer();
                        }
                    }
                    while (_queueManager._childContainerQueue.size() < left);
                    Log.printInfoText("Parent Containers Done");
                    Log.printInfoText("Containers Done: containers left {0}", _queueManager._childContainerQueue.size());
                    return;
                }

                // While artifacts may still arrive, an empty container queue is used to retry one
                // waiting child, or to sleep briefly if none is waiting.
                handleChildContainer();
            }
            else
            {
                handleParentContainer(artifact);
            }
        }
    }

    /**
     * A non-root artifact is queued under its context UUID, which is the key used to look up its
     * parent; a root artifact is passed to AbstractArtifactReader.handleContainer.
     */
    private void handleParentContainer(MDFObject artifact)
    {
        ComposedUUID composedUUID = ComposedUUIDParser.parseComposedUUID(artifact.getUUID());
        if (!composedUUID.isRoot())
        {
            _queueManager._childContainerQueue.offer(new Pair<>(composedUUID.getContextUUID(), artifact));
        }
        else
        {
            AbstractArtifactReader.handleContainer(composedUUID, artifact, false);
        }
    }

    /**
     * Takes one waiting child and looks up its parent among the reused containers by context UUID;
     * if no parent is found, the child goes back to the tail of the queue. An empty queue costs a
     * 1 ms sleep instead of a busy spin.
     */
    private void handleChildContainer()
    {
        Pair<String, MDFObject> childContainer = _queueManager._childContainerQueue.poll();
        if (childContainer != null)
        {
            MContainerInstance<?> containerInstance = _outermost
                    .getReusedContainerByUUID(childContainer.getValue1());
            if (containerInstance != null)
            {
                containerInstance.mdfAddContainedElement(childContainer.getValue2());
            }
            else
            {
                // parent container not yet available, retry later
                _queueManager._childContainerQueue.offer(childContainer);
            }
        }
        else
        {
            try
            {
                TimeUnit.MILLISECONDS.sleep(1);
            }
            catch (InterruptedException e)
            {            
                Log.logException("", e);

                Thread.currentThread().interrupt();
            }
        }
    }

    private void internalReadArtifacts(int[] xmiIds, ExtendedMappedByteBuffer byteBuffer, int thread)
    {
        IModelCacheIndex modelCacheIndex = _reader._modelCacheIndex;
        DataInput dis = new ExtendedByteBufferDataInput(byteBuffer);

        int index;
        int totalSize = xmiIds.length;

        // Read access to the index is held for the whole loop and is released by
        // try-with-resources, even when the loop fails.
        try (MDFAutoCloseable ignored = modelCacheIndex.execWithReading())
        {
            // For example, with 3 ids, the claims 0, 1 and 2 are read, and claim 3 ends the loop
            // for whichever worker receives it.
            while ((index = _readIndex.getAndIncrement()) < totalSize)
            {
                StoragePosition artfactInfo = modelCacheIndex.getArtifactIndex(xmiIds[index]);
                // Ids without an index entry are skipped without producing an artifact.
                if(artfactInfo == null) continue;
                long position = artfactInfo._position;
                // The limit is set before the position because a position beyond the old limit
                // would throw; for position 100 and length 40, only bytes 100 to 139 can be read.
                byteBuffer.limit(position + artfactInfo._length);
                byteBuffer.position(position);
                
                MDFObject deserializeArtifact = _reader.deserializeArtifact(dis, false);
                _queueManager._enlistQueue.offer(deserializeArtifact);
            }
        } catch (IOException | RuntimeException e)
        {
            Log.logException("", e);

            _exceptionDuringRead[thread] = e;
        }
        // This runs after the catch, so the flag is set on both success and failure.
        _deserializeThreadDone[thread] = true;
    }

    /**
     * Drains the enlist queue: each artifact is registered under its UUID and XMIID, added to the
     * all-of-type collections, and forwarded to the container queue; an empty queue leads to a 1
     * ms sleep.
     */
    private void enlistArtifacts()
    {
        while (true)
        {
            MDFObject artifact = _queueManager._enlistQueue.poll();

            if (artifact == null)
            {
                // The queue is checked again after the flags because a worker may have offered an
                // artifact between the poll and the flag check.
                if (isDeserializationComplete() && _queueManager._enlistQueue.isEmpty())
                {
                    _enlistDone.set(true);
                    return;
                }

                try
                {
                    TimeUnit.MILLISECONDS.sleep(1);
                }
                catch (InterruptedException e)
                {
                    Log.logException("", e);

                    Thread.currentThread().interrupt();
                }
            }
            else
            {
                ((MDFOutermostPackageImpl)_outermost).enlistArtifact(artifact.getUUID(), artifact.getXMIID(), artifact);
                AbstractArtifactReader.addToAllOfType(artifact);
                _queueManager._containerQueue.offer(artifact);
            }
        }
    }

    /**
     * Returns false at the first worker not yet done; a stored failure is only seen for a worker
     * that is already done, and only once every earlier worker is also done.
     */
    private boolean isDeserializationComplete()
    {
        for (int i = 0; i < _threadCount; i++)
        {
            if (!_deserializeThreadDone[i])
            {
                return false;
            }

            if (_exceptionDuringRead[i] != null)
            {
                // Rethrowing ends the enlist task, and read() then logs and rethrows it through the
                // ExecutionException branch.
                _enlistDone.set(true);
                throw new RuntimeException(_exceptionDuringRead[i]);
            }
        }
        return true;
    }

    /**
     * Holds the unbounded concurrent queues that link the workers, the enlist task and the
     * container task.
     */
    private static class QueueManager 
    {
        private Queue<MDFObject> _enlistQueue = new ConcurrentLinkedQueue<>();
        private Queue<MDFObject>   _containerQueue = new ConcurrentLinkedQueue<>();
        /**
         * Each entry pairs the parent's context UUID with the child artifact waiting to be added.
         */
        private Queue<Pair<String, MDFObject>> _childContainerQueue = new ConcurrentLinkedQueue<>();
    }
}
