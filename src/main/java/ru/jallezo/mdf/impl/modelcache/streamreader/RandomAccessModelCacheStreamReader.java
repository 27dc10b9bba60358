/*
 * Reads a model cache stream in three parts: a header, then length-prefixed bulks of artifact
 * data, then branch-name and context mappings. Each bulk is filled from a pool of ten reusable
 * buffers and passed down a consumer chain. The chain starts with this reader and adds a memory
 * handler and a persistence handler, each submitted to its own pool thread. As a chain member, the
 * reader's offer puts bulks back into the pool, and its isFinished reports whether the bulk
 * section has ended. On a runtime failure, model cache access is disabled, except for a
 * cancellation the caller chose to keep.
 */
package ru.jallezo.mdf.impl.modelcache.streamreader;

import vellavex.log.Log;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.modelcache.MDFArtifactCacheAccess;
import ru.jallezo.mdf.impl.modelcache.RamcStreamHeader;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.modelcache.ConsumerFailedException;
import vi.mdf.nodsl.modeling.internal.modelcache.IBulkConsumer;
import vi.mdf.nodsl.modeling.internal.modelcache.IModelCacheReadStreamHook;
import vi.mdf.nodsl.modeling.internal.modelcache.IReadBulk;
import vi.mdf.nodsl.modeling.internal.modelcache.IStreamReaderPersistenceHandler;
import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;

public class RandomAccessModelCacheStreamReader implements IBulkConsumer
{
	private MDFArtifactCacheAccess _randomAccessModelCache;
	/**
	 * Pool drawn from by getBuffer and refilled through offer. It is a concurrent queue, so those
	 * two sides need no extra locking.
	 */
	private Queue<IReadBulk> _stockQueue = allocateByteBuffers();
	/**
	 * Set only after the terminating count is read, and before waiting on the supplier.
	 */
	private boolean _finishedReading = false;
	private IBulkConsumer _consumer;
	private IBulkConsumer _supplier;
	private final IModelCacheReadStreamHook _streamHook;
	private IReadModelListener _replaceProxyListener;
	private IReadModelListener _streamedArtifactsListener;

	public RandomAccessModelCacheStreamReader(MDFArtifactCacheAccess randomAccessModelCache, IModelCacheReadStreamHook streamHook, IReadModelListener replaceProxyListener, IReadModelListener streamedArtifactsListener)
	{
		_randomAccessModelCache = randomAccessModelCache;
		_streamHook = streamHook;
		_replaceProxyListener = replaceProxyListener;
		_streamedArtifactsListener = streamedArtifactsListener;
	}
	
	/**
	 * A runtime exception disables model cache access on the outermost package and is rethrown.
	 * The exception is an OperationCanceledException while keepRamcWhenCanceled is true, where
	 * access is kept. A checked IOException passes through without disabling access.
	 */
	public void readFromStream(InputStream stream, IProgressMonitor monitor, boolean isForModelInitialize, boolean keepRamcWhenCanceled) throws IOException
	{
		try
		{
			internalReadFromStream(stream, monitor, isForModelInitialize);
		}
		catch(RuntimeException e)
		{
			if (!(e instanceof OperationCanceledException) || !keepRamcWhenCanceled)
			{
				_randomAccessModelCache.getOutermostPackage().disableModelCacheAccess();
			}
			throw e;
		}
	}

	private void internalReadFromStream(InputStream stream, IProgressMonitor monitor, boolean isForModelInitialize) throws IOException
	{
		monitor.subTask(Messages.getString("StreamReaderMemoryHandler.LoadTask"));
		RamcStreamHeader header = RamcStreamHeader.readStreamHeader(stream);
		
		// The header is read from the raw stream before the hook wraps it. The hooked stream is
		// closed by try-with-resources when reading ends or fails.
		try(InputStream hookedStream = _streamHook.interceptStream(header.getTransferredArtifacts(), stream, monitor))
		{
			DataInputStream dis = new DataInputStream(new BufferedInputStream(hookedStream));
			try
			{
				// The chain must exist before the first bulk, because readBulk offers to
				// _consumer.
				createConsumerChain(header, monitor, isForModelInitialize);
		
				// Each int is the artifact count of the next bulk, and a value of 0 or less ends
				// the bulk section. Cancellation is checked once per bulk.
				for(int bulkSize = dis.readInt(); bulkSize > 0; bulkSize = dis.readInt())
				{
					if (monitor.isCanceled())
					{
						throw new OperationCanceledException();
					}
					readBulk(bulkSize, dis, header.getMetaDataHint());
				}
				_finishedReading = true;
				// The supplier must report finished before the consumer is finished. The mappings
				// are read afterwards because they follow the bulks in the stream.
				awaitSupplierFinished();
				_consumer.finish();
				readBranchNames(dis);
				readContextMappings(dis);
			}
			catch(IOException | ConsumerFailedException e1)
			{
				Log.logException("", e1); //$NON-NLS-1$
				if (monitor.isCanceled())
				{
					OperationCanceledException ole = new OperationCanceledException();
					ole.initCause(e1);
					throw ole;
				}
				throw new RuntimeException(e1);
			}
		}
	}


	//IBulkConsumer
	@Override
	public void offer(IReadBulk bulk) throws ConsumerFailedException
	{
		_stockQueue.offer(bulk);
	}
	

	//IBulkConsumer
	@Override
	public void setSupplier(IBulkConsumer supplier)
	{
		_supplier = supplier;
	}
	

	//IBulkConsumer
	@Override
	public void setConsumer(IBulkConsumer consumer)
	{
		_consumer = consumer;
	}
	

	//IBulkConsumer
	@Override
	public void finish()
	{
		//Do nothing
	}
	
	
	//IBulkConsumer
	@Override
	public boolean isFinished()
	{
		return _finishedReading;
	}
	

	/**
	 * Polls every millisecond with no timeout. An interrupt ends the wait with an
	 * MDFRuntimeException thrown from sleep.
	 */
	private void awaitSupplierFinished()
	{
		while(!_supplier.isFinished())
		{
			sleep();
		}
	}
	

	
	/**
	 * The reader is the chain head, and the memory handler and then the persistence handler are
	 * added in that order. shutdown refuses new tasks but lets both running tasks continue, and
	 * nothing here waits for them.
	 */
	private void createConsumerChain(RamcStreamHeader header, IProgressMonitor monitor, boolean isForModelInitialize)
	{
		BulkConsumerChain chain = new BulkConsumerChain(this);

		StreamReaderMemoryHandler memoryHandler = new StreamReaderMemoryHandler((MDFOutermostPackageImpl)_randomAccessModelCache.getOutermostPackage(), header, monitor, isForModelInitialize, _randomAccessModelCache.getXMIIDsOfAllContainedArtifacts(), _replaceProxyListener, _streamedArtifactsListener);
		chain.addConsumer(memoryHandler);

		IStreamReaderPersistenceHandler persistenceHandler = _randomAccessModelCache.getCachePersistence().createStreamReaderPersistenceHandler(header);
		chain.addConsumer(persistenceHandler);
		
		ExecutorService executor = Executors.newFixedThreadPool(2);
		executor.submit(persistenceHandler);
		executor.submit(memoryHandler);
		executor.shutdown();
	}
	

	private void readBranchNames(DataInputStream dis) throws IOException
	{
		Map<String, String> newBranches = readMappingsFromStream(dis);
		addBranchesToOutermost(newBranches);
		_randomAccessModelCache.getCachePersistence().getBranchNameHandler().writeDeltaBranchNames(newBranches);
	}
	

	private void readContextMappings(DataInputStream dis) throws IOException
	{
		Map<String, String> mappings = readMappingsFromStream(dis);
		addContextMappingsToOutermost(mappings);
		_randomAccessModelCache.getCachePersistence().getContextMappingHandler().writeDeltaContextMappings(mappings);
	}
	

	/**
	 * Layout: an int group count, then per group an int entry count followed by that many UTF key
	 * and value pairs. All groups merge into one map, and a later duplicate key overwrites an
	 * earlier one. Example: 1, 2 and then four strings yield two entries. Negative counts throw
	 * IOException.
	 */
	private Map<String, String> readMappingsFromStream(DataInputStream dis) throws IOException
	{
		int count = dis.readInt();
		if (count < 0)
			throw new IOException("Invalid mapping count: " + count); //$NON-NLS-1$
		Map<String, String> mappings = new HashMap<>();
		for(int i=0; i<count; i++)
		{
			int entries = dis.readInt();
			if (entries < 0)
				throw new IOException("Invalid mapping entry count: " + entries); //$NON-NLS-1$
			for(int j=0; j<entries; j++)
			{
				String key = dis.readUTF();
				String value = dis.readUTF();
				mappings.put(key, value);
			}
		}
		return mappings;
	}
	

	private void addBranchesToOutermost(Map<String, String> newBranches)
	{
		IInternalMDFOutermostPackage outermostPackage = _randomAccessModelCache.getOutermostPackage();
		for (Map.Entry<String, String> uuidToBranchName : newBranches.entrySet())
			outermostPackage.addBranchUuid2Name(uuidToBranchName.getKey(), uuidToBranchName.getValue());
	}
	

	private void addContextMappingsToOutermost(Map<String, String> mappings)
	{
		IInternalMDFOutermostPackage outermostPackage = _randomAccessModelCache.getOutermostPackage();
		for (Map.Entry<String,String> mapping : mappings.entrySet())
			outermostPackage.addContextUUIDReplacementFor(mapping.getValue(), mapping.getKey());
	}
	

	/**
	 * May wait for a free buffer before filling it and handing it to the first consumer.
	 */
	private void readBulk(int artifactCount, DataInputStream dis, byte metaDataHint) throws IOException, ConsumerFailedException
	{
		IReadBulk bulk = getBuffer(_stockQueue);
		bulk.fill(dis, artifactCount, metaDataHint);
		_consumer.offer(bulk);
	}
	

	private static Queue<IReadBulk> allocateByteBuffers()
	{
		Queue<IReadBulk> queue = new ConcurrentLinkedQueue<>();
		for (int i = 0; i < 10; i++)
			queue.offer(new ReadBulk());
		return queue;
	}

	/**
	 * Sleeps 1 ms between polls while the pool is empty. Once the supplier reports finished it
	 * stops sleeping but keeps polling, so it still returns only when a bulk comes back.
	 */
	private IReadBulk getBuffer(Queue<IReadBulk> byteBuffers)
	{
		IReadBulk bulk;
		do
		{
			bulk = byteBuffers.poll();
			if (bulk == null && !_supplier.isFinished())
				sleep();
		}
		while (bulk == null);
		return bulk;
	}
	

	/**
	 * Restores the interrupt flag before converting the interruption into MDFRuntimeException.
	 */
	static void sleep()
	{
		try
		{
			TimeUnit.MILLISECONDS.sleep(1);
		}
		catch (InterruptedException e)
		{
			Log.logException("", e); //$NON-NLS-1$
			Thread.currentThread().interrupt();
			throw new MDFRuntimeException(e);
		}
	}
}
