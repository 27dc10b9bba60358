/*
 * Takes bulks from a shared work queue on a worker thread, deserializes every artifact in each,
 * and offers the bulk back to a stock queue for reuse. The producing thread sets the shared
 * readFinished flag, and the loop keeps polling until that flag is set and the work queue is
 * empty. For each artifact the meta data is read first, then the artifact body; flags, type
 * registration, scope flags and listener notification follow in that order. Exceptions are logged
 * and stored so the producer can query them through getException.
 */
package ru.jallezo.mdf.impl.modelcache.unused;

import vellavex.log.Log;

import java.io.DataInput;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.SerializationEnvironment;
import ru.jallezo.mdf.impl.modelcache.MetaData;
import ru.jallezo.mdf.impl.modelcache.MetaDataReader;
import ru.jallezo.mdf.impl.modelcache.RamcScopeCollection;
import ru.jallezo.mdf.impl.modelcache.persistence.AbstractArtifactReader;
import ru.jallezo.mdf.impl.modelcache.unused.RandomAccessModelCacheToMemoryStreamReader.Bulk;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactDeserializer;

import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;

/**
 * Is fed with bulks that where read from disk and creates new artifacts for
 * those. Reads all artifacts in a bulk sequentially.
 */
public class BulkHandler implements Runnable {

    private AtomicBoolean _readFinished;
    private BlockingQueue<Bulk> _workQueue;
    private Queue<Bulk> _stockQueue;
    private Exception _exception;
    private MDFOutermostPackageImpl _outermost;
    private MetaDataReader _metaDataReader;
    private List<IReadModelListener> _readModelListeners;

    public BulkHandler(MDFOutermostPackageImpl outermost,
            SerializationEnvironment saveEnvironment,
            MetaDataReader metaDataReader,
            BlockingQueue<Bulk> workQueue,
            Queue<Bulk> stockQueue,
            AtomicBoolean readFinished) {
        _outermost = outermost;
        _metaDataReader = metaDataReader;
        _workQueue = workQueue;
        _stockQueue = stockQueue;
        _readFinished = readFinished;
        _readModelListeners = saveEnvironment.getConfiguration()
                .getReadModelListeners();
    }

    @Override
    public void run() {
        // The queue is checked as well as the flag, so bulks queued just before readFinished was
        // set are still handled; the loop ends only when both conditions hold.
        while (!_readFinished.get() || !_workQueue.isEmpty()) {
            Bulk work;
            try {
                // The short timed poll lets the loop re-check readFinished about every 10 ms
                // instead of blocking on an empty queue.
                work = _workQueue.poll(10, TimeUnit.MILLISECONDS);
                if (work != null) {
                    handleBulk(work);
                    // Offered back only after handleBulk returned normally, so the producer can
                    // reuse its buffer; a bulk whose handling threw is not offered.
                    _stockQueue.offer(work);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status that poll cleared before the exception is
                // recorded.
                Thread.currentThread().interrupt();
                handleException(e);
            } catch (RuntimeException | IOException e) {
                handleException(e);
            }
        }
    }

    private void handleBulk(Bulk work) throws IOException {
        AtomicInteger offset = new AtomicInteger(0);
        MetaData metaData = new MetaData();
        DataInput stream = work.getDataInput();
        // _artifactCount is the count the producer read ahead of the bulk bytes; each iteration
        // consumes one meta data block and one artifact body from the same stream, so the count
        // must match the bulk's contents.
        for (int i = 0; i < work._artifactCount; ++i) {
            readArtifact(_outermost, stream, metaData, offset);
        }
    }

    private void readArtifact(MDFOutermostPackageImpl model, DataInput stream,
            MetaData metaData, AtomicInteger offset) throws IOException {
        // Fills the single MetaData instance reused for the whole bulk; it must be read before
        // deserialization because the meta data directly precedes each artifact body in the
        // stream.
        _metaDataReader.read(stream, metaData);
        // For example, a getLength of 12 and a fixed reader size of 8 advance the offset by 20.
        int metaDataSize = metaData.getLength() +
                _metaDataReader.getMetaDataSize();
        offset.addAndGet(metaDataSize);
        MDFObject artifact = ArtifactDeserializer.deserializeArtifact(
                model, stream, false);
        AbstractArtifactReader.handleFlags(artifact);
        AbstractArtifactReader.addToAllOfType(artifact);
        RamcScopeCollection.setScopeFlags(artifact, metaData.getScopeFlags());
        // Listeners are called on this worker thread, not on the thread that reads the stream.
        fireArtifactCreated(artifact);
    }

    private void fireArtifactCreated(MDFObject artifact) {
        for (IReadModelListener listener : _readModelListeners) {
            listener.artifactCreated(artifact);
        }
    }

    /**
     * @return Get an exception that was thrown while handling bulks.
     */
    public Exception getException() {
        // Null unless handling failed; a later failure overwrites an earlier one, so only the most
        // recent is kept.
        return _exception;
    }

    private void handleException(Exception e) {
        Log.logException("", e);
        _exception = e;

    }
}
