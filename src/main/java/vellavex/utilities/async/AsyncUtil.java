package vellavex.utilities.async;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Runs work in the background.
 */
public final class AsyncUtil {

	/** The running work; {@link #awaitFinish()} waits for its end. */
	public static final class FutureWrapper<T> {

		private final CompletableFuture<T> _future;

		FutureWrapper(CompletableFuture<T> future) {
			_future = future;
		}

		/** Waits until the work is done; an exception of the work is thrown unchecked. */
		public T awaitFinish() {
			try {
				return _future.get();
			} catch (InterruptedException e) {
				// Sets the interrupt flag again so that callers further up still see the
				// interruption.
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			} catch (ExecutionException e) {
				// The work's own exception becomes the cause, not the ExecutionException that
				// wraps it.
				throw new IllegalStateException(e.getCause());
			}
		}

		public boolean isDone() {
			return _future.isDone();
		}
	}

	private AsyncUtil() {
	}

	public static FutureWrapper<Void> execAsync(Runnable runnable) {
		// Without an executor the work runs on the default async pool of CompletableFuture,
		// usually the common ForkJoinPool.
		return new FutureWrapper<>(CompletableFuture.runAsync(runnable));
	}
}
