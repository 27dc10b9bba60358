/*
 * Runs each cleanup task at once on the calling thread, which waits until it finishes.
 */
package ru.jallezo.mdf.impl.timeslice;

public final class SyncMDFTimesliceCleanupHandler implements MDFTimesliceCleanupHandler {
    @Override
    public void execute(final Runnable cleanupRunnable) {
        cleanupRunnable.run();
    }
}
