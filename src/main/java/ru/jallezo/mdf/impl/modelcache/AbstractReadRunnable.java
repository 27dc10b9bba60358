package ru.jallezo.mdf.impl.modelcache;

import vellavex.log.Log;

import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import vi.mdf.nodsl.modeling.internal.modelcache.IRamcStreamBulk;

/**
 * Abstract base class for RAMC reads
 *
 */
public abstract class AbstractReadRunnable<T extends IRamcStreamBulk> implements Callable<Void> {

    /**
     * internal END
     */
    public static final IRamcStreamBulk END = new DummyRamcStreamBulk();
    /**
     * internal ERROR
     */
    public static final IRamcStreamBulk ERROR = new DummyRamcStreamBulk();

    /**
     * Caps the bulks alive at once between reader and writer, which bounds buffer memory.
     */
    private static final int MAX_BULKS = 10;

    // places the entries to write which are consumed by the write thread
    protected BlockingQueue<IRamcStreamBulk> _writeQueue;
    // back pool for returned bulk objects from write thread
    private final BlockingQueue<T> _bulkPool = new ArrayBlockingQueue<>(MAX_BULKS);

    // number of parallel used bulks for dealing with read and write process
    private int _createdBulks = 0;

    public AbstractReadRunnable(BlockingQueue<IRamcStreamBulk> writeQueue) {
        _writeQueue = writeQueue;
    }

    /**
     * The basic methods. Inheritance classes should only override internal read
     */
    @Override
    public Void call() throws Exception {
        // Only runtime exceptions are turned into ERROR; checked exceptions and interruptions
        // propagate after END is still queued.
        try {
            read();
        } catch (RuntimeException e) {
            Log.logException("Error during ramc read", e);
            offerBulk(ERROR);
        } finally {
            // END is always queued last, even after ERROR, so the consumer can stop waiting.
            offerBulk(END);
        }
        return null;
    }

    /**
     * Method with overridable internal read functionality
     *
     * @throws Exception
     */
    protected abstract void read() throws Exception;

    /**
     * The first MAX_BULKS calls create new bulks; after that each call blocks until the writer
     * returns one to the pool.
     */
    protected T getNextWriteBulk() throws InterruptedException {
        // restrict maximum write bulks (and buffers)
        if (_createdBulks < MAX_BULKS) {
            _createdBulks++;
            return createBulk(_bulkPool);
        }
        // TODO: check if too slow and wait only until timeout -> otherwise it will block the system, maybe
        //  because the write thread crashed
        final T bulk = _bulkPool.take();
        // A bulk the writer marked as failed stops the reader instead of being reused.
        if (bulk.isError()) {
            throw new RuntimeException("Error during write detected. Reader thread will be stopped.");
        }
        bulk.clear();
        return bulk;
    }

    protected void offerBulk(IRamcStreamBulk bulk) throws InterruptedException {
        // Blocks while the write queue is full.
        _writeQueue.put(bulk);
    }

    protected abstract T createBulk(BlockingQueue<T> bulkPool);

    /**
     * Marker objects only; consumers must compare by identity and never write or pool them.
     */
    private static class DummyRamcStreamBulk implements IRamcStreamBulk {

        @Override
        public void write(DataOutput output) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void returnToPool() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isError() {
            return false;
        }

        @Override
        public void markAsError() {
            throw new UnsupportedOperationException();
        }
    }
}
