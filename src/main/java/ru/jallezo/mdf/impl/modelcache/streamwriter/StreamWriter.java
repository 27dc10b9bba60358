/*
 * Drains the bulk queue on the caller's thread, writing each bulk to the stream and returning it
 * to its pool, until the END sentinel arrives. An ERROR sentinel writes -1 and stops early; in
 * both cases a trailing 0 int closes the sequence. On an I/O failure or interrupt, the bulk held
 * at that moment is marked as error and returned before the exception is rethrown.
 */
package ru.jallezo.mdf.impl.modelcache.streamwriter;

import vellavex.log.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.LinkedBlockingQueue;

import ru.jallezo.mdf.impl.modelcache.AbstractReadRunnable;

import vi.mdf.nodsl.modeling.internal.modelcache.IRamcStreamBulk;

final class StreamWriter {
	private LinkedBlockingQueue<IRamcStreamBulk> _writeQueue;
	private OutputStream _stream;

	/**
	 * Starts true and is cleared only when the loop completes, so an exception leaves it set and
	 * makes RamcStreamWriter cancel the reader.
	 */
	private boolean _hasError = true;

	StreamWriter(LinkedBlockingQueue<IRamcStreamBulk> writeQueue, OutputStream channel) {
		_writeQueue = writeQueue;
		_stream = channel;
	}

	public void write() {

		IRamcStreamBulk bulk = null;
		try {
			DataOutputStream dos = new DataOutputStream(_stream);
			while ((bulk = _writeQueue.take()) != AbstractReadRunnable.END) {
				if (bulk == AbstractReadRunnable.ERROR) {
					dos.writeInt(-1);
					break;
				}

				bulk.write(dos);

				bulk.returnToPool();
			}
			dos.writeInt(0);
			_hasError = false;
		} catch (IOException e) {
			Log.logException("", e);
			signalPoolError(bulk);
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Log.logException("", e);
			signalPoolError(bulk);
			// Restore the interrupted status
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}

	private static void signalPoolError(IRamcStreamBulk bulk) {
		if (bulk == null) {
			return;
		}
		bulk.markAsError();
		bulk.returnToPool();
	}

	public boolean hasError() {
		return _hasError;
	}

}
