/*
 * Decides how a cleanup task is run; the sync and async implementations run it in place or on a
 * pool.
 */
package ru.jallezo.mdf.impl.timeslice;

public interface MDFTimesliceCleanupHandler {
    void execute(final Runnable cleanupRunnable);
}
