/*
 * Reads a stream of bulks into an in-memory model, splitting the work between the calling thread
 * and one BulkHandler worker. The caller reads a leading byte that initializes the meta data
 * reader, then length-prefixed bulks until a length of zero or less; it fills each into a reused
 * Bulk and passes it to the worker through a bounded work queue, and the worker offers handled
 * bulks to a stock queue. After the last bulk the caller sets readFinished, waits for the worker,
 * skips the branch names and resolves containers. The read runs with authority management
 * disabled, and the executor is shut down at the end whatever the outcome.
 */
package ru.jallezo.mdf.impl.modelcache.unused;

import vellavex.log.Log;
import vellavex.utilities.io.ByteBufferInputStream;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.SerializationEnvironment;
import ru.jallezo.mdf.impl.modelcache.MetaDataReader;
import ru.jallezo.mdf.impl.modelcache.persistence.AbstractArtifactReader;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class RandomAccessModelCacheToMemoryStreamReader {

    private MetaDataReader _metaDataReader = new MetaDataReader();
    /**
     * Capacity 10 bounds how many filled bulks can wait, so the reading thread stalls in its timed
     * offer when the worker falls behind.
     */
    private BlockingQueue<Bulk> _workQueue = new LinkedBlockingQueue<>(10);
    private Queue<Bulk> _stockQueue = new ConcurrentLinkedQueue<>();
    private AtomicBoolean _readFinished = new AtomicBoolean();
    private BulkHandler _bulkHandler;
    /**
     * A single thread, so bulks are deserialized in the order they were read.
     */
    private ExecutorService _executor = Executors.newFixedThreadPool(1);
    private SerializationEnvironment _saveEnvironment;

    public RandomAccessModelCacheToMemoryStreamReader(SerializationEnvironment saveEnvironment) {
        _saveEnvironment = saveEnvironment;
    }

    public void readFromStream(MDFOutermostPackageImpl outermost, InputStream in, byte[] modelInfos) {
        _bulkHandler = new BulkHandler(outermost, _saveEnvironment, _metaDataReader,
                _workQueue, _stockQueue, _readFinished);
        // The worker starts before reading begins, so it handles bulks while later ones are still
        // being read.
        final Future<?> future = _executor.submit(_bulkHandler);

        try (MDFAutoCloseable parameter = outermost.execWithAuthorityManagementDisabled()) {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(in));
            // The meta data reader is shared with the worker and must be initialized before any
            // bulk is queued.
            _metaDataReader.initialize(dis.readByte());

            int bulkLength = dis.readInt();
            while (bulkLength > 0) {
                readBulk(bulkLength, dis);
                bulkLength = dis.readInt();
            }

            // Set only after the last bulk is queued, so the worker empties the queue before
            // stopping.
            _readFinished.set(true);

            // Branch names and containers are handled only after the worker finishes, because
            // handleContainers walks the artifacts it created.
            awaitBulkReadFinished(future);

            readBranchNames(dis);

            handleContainers(outermost);
        } catch (Exception e) {
            // Also lets the worker loop end once the queue is empty when reading failed.
            _readFinished.set(true);
            Log.logException("Error during read ramc into memory", e);
            throw new RuntimeException(e);
        } finally {
            _executor.shutdown();
        }
    }

    private void awaitBulkReadFinished(final Future<?> future)
            throws Exception {
        try {
            future.get();
            // future.get returns normally even when handling failed, because BulkHandler catches
            // its exceptions; the stored one is rethrown here.
            if (_bulkHandler.getException() != null) {
                throw _bulkHandler.getException();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    /** Skips the branch name entries, two strings per branch. */
    private static void readBranchNames(DataInputStream dis) throws IOException {
        int branchCount = dis.readInt();
        for (int i = 0; i < branchCount; ++i) {
            dis.readUTF();
            dis.readUTF();
        }
    }

    private void readBulk(int bulkLength, DataInputStream dis) throws Exception {
        Bulk work = getEmptyBulk(bulkLength);

        // The artifact count precedes the bulk bytes and is not counted in bulkLength.
        work.setArtifactSize(dis.readInt());

        // Fills the backing array directly, so the buffer's position stays at 0 after clear and
        // the worker reads from the start.
        dis.readFully(work.getBuffer().array(), 0, bulkLength);

        try {
            // Retries every second while the queue is full and checks for a worker failure each
            // time, so the failure surfaces here instead of the loop waiting on.
            while (!_workQueue.offer(work, 1, TimeUnit.SECONDS)) {
                checkException();
            }
        } catch (InterruptedException e) {
            Log.logException("", e);
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    private void checkException() throws Exception {
        if (_bulkHandler.getException() != null) {
            throw _bulkHandler.getException();
        }
    }

    private Bulk getEmptyBulk(int bulkLength) {
        // Reuses a handled bulk when one is available; otherwise a new one with a 1 MiB buffer is
        // created.
        Bulk out = _stockQueue.poll();
        if (out == null) {
            out = new Bulk();
        }
        // clear replaces the buffer only when bulkLength exceeds its capacity, so a 3 MiB bulk
        // gets a new 3 MiB buffer while smaller bulks keep the existing one.
        out.clear(bulkLength);
        return out;
    }

    /**
     * Two passes: all container roots are handled first, then every other artifact, whose UUID is
     * parsed into a ComposedUUID for handleContainer.
     */
    private static void handleContainers(IInternalMDFOutermostPackage outPkg) {
        Collection<MDFObject> artifacts = outPkg.getXMIID2MDFObject().values();
        artifacts.forEach(artifact -> {
            if (artifact.mdfIsMDFContainerRoot()) {
                AbstractArtifactReader.handleContainer(artifact);
            }
        });
        artifacts.forEach(artifact -> {
            if (!artifact.mdfIsMDFContainerRoot()) {
                ComposedUUID artifactID = ComposedUUIDParser
                        .parseComposedUUID(artifact.getUUID());
                AbstractArtifactReader.handleContainer(
                        artifactID, artifact, false);
            }
        });
    }

    /**
     * Reusable holder for one bulk's raw bytes and artifact count, passed between the reading
     * thread and the worker through the two queues.
     */
    static class Bulk {

        private ByteBuffer _buffer = ByteBuffer.allocate(1024 * 1024);
        int _artifactCount;

        public void clear(int bulkLength) {
            if (_buffer.capacity() < bulkLength) {
                _buffer = ByteBuffer.allocate(bulkLength);
            }
            _artifactCount = 0;
            _buffer.clear();
        }

        public void setArtifactSize(int artifactSize) {
            _artifactCount = artifactSize;
        }

        public ByteBuffer getBuffer() {
            return _buffer;
        }

        public DataInput getDataInput() {
            // Each call wraps the shared buffer in a new stream that starts at the buffer's
            // current position.
            return new DataInputStream(new ByteBufferInputStream(_buffer));
        }

    }
}
