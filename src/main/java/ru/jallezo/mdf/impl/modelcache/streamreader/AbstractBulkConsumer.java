/*
 * Runs one stage of a pipeline of bulk consumers on its own thread. Callers hand bulks in through
 * offer into a bounded queue, and run drains it, processes each bulk with handleBulk and passes it
 * to the next consumer. The loop ends once the supplier reports finished and the queue is empty.
 * Any failure sets a shared flag that makes later offer calls throw ConsumerFailedException and
 * isFinished throw a RuntimeException.
 */
package ru.jallezo.mdf.impl.modelcache.streamreader;

import vellavex.log.Log;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import vi.mdf.nodsl.modeling.internal.modelcache.ConsumerFailedException;
import vi.mdf.nodsl.modeling.internal.modelcache.IBulkConsumer;
import vi.mdf.nodsl.modeling.internal.modelcache.IReadBulk;

public abstract class AbstractBulkConsumer implements IBulkConsumer, Runnable
{
	/**
	 * A capacity of 10 makes producers wait when this stage falls behind.
	 */
	private BlockingQueue<IReadBulk> _workQueue = new LinkedBlockingQueue<>(10);
	private IBulkConsumer _consumer;
	private IBulkConsumer _supplier;
	private AtomicBoolean _consumerFailed = new AtomicBoolean(false);
	private AtomicReference<Throwable> _lastConsumerException = new AtomicReference<>();
	private AtomicBoolean _finished = new AtomicBoolean(false);

	public void setSupplier(IBulkConsumer supplier)
	{
		_supplier = supplier;
	}

	public void setConsumer(IBulkConsumer consumer)
	{
		_consumer = consumer;
	}

	public boolean isFinished()
	{
		if (_consumerFailed.get())
		{
			throw new RuntimeException("Consumer Failed!", _lastConsumerException.get());
		}
		// True only after the supplier is finished and this stage's run loop has exited.
		if (_supplier.isFinished() && _finished.get())
		{
			return true;
		}
		return false;
	}

	public void offer(IReadBulk bulk) throws ConsumerFailedException
	{
		checkConsumerFailed();
		try
		{
			// Waits in one-second slices and re-checks the failure flag between them, so a
			// producer never blocks forever on a stage that has died.
			while (!_workQueue.offer(bulk, 1, TimeUnit.SECONDS))
			{
				checkConsumerFailed();
			}
		}
		catch (InterruptedException e)
		{
			Log.logException("", e);
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}

	private void checkConsumerFailed() throws ConsumerFailedException
	{
		if (_consumerFailed.get())
		{
			throw new ConsumerFailedException(_lastConsumerException.get());
		}
	}

	public void run()
	{
		Thread.currentThread().setName("[RAMC] " + getClass().getSimpleName());
		try
		{
			// Keeps draining after the supplier finishes until the queue is empty, so no queued
			// bulk is lost.
			while ((_supplier.isFinished() == false) || (_workQueue.isEmpty() == false))
			{
				try
				{
					// The short timeout lets the loop re-check the supplier state instead of
					// blocking on an empty queue.
					IReadBulk bulk = _workQueue.poll(10, TimeUnit.MILLISECONDS);
					if (bulk != null)
					{
						handleBulk(bulk);
						_consumer.offer(bulk);
					}
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					handleException(e);
					throw new RuntimeException(e);
				}
				catch (RuntimeException e)
				{
					handleException(e);
					throw e;
				}
				catch (ConsumerFailedException | IOException e)
				{
					handleException(e);
					throw new RuntimeException(e);
				}
			}
		}
		finally
		{
			// Set even when the loop exits by an exception.
			_finished.set(true);
		}
	}

	protected abstract void handleBulk(IReadBulk bulk) throws IOException;

	/**
	 * Finishes this stage first, then passes finish on to the next consumer.
	 */
	public void finish()
	{
		internalFinish();
		_consumer.finish();
	}

	protected abstract void internalFinish();

	/**
	 * Records the failure so that offer and isFinished rethrow it to other threads.
	 */
	private void handleException(Exception e)
	{
		_consumerFailed.set(true);
		_lastConsumerException.set(e);
		Log.logException("Consumer {0} failed", e, this.getClass());
	}
}
