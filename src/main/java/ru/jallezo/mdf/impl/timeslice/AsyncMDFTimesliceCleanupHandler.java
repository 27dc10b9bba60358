/*
 * Runs each cleanup task on a shared cached thread pool, so execute returns at once without
 * waiting for the task.
 */
package ru.jallezo.mdf.impl.timeslice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsyncMDFTimesliceCleanupHandler implements MDFTimesliceCleanupHandler {
    /**
     * Threads are created on demand, named "TimeSlice Garbage Collector" and given minimum
     * priority.
     */
    private static final ExecutorService EXECUTOR=Executors.newCachedThreadPool(r -> {
        Thread result=new Thread(r, "TimeSlice Garbage Collector");
        result.setPriority(Thread.MIN_PRIORITY);
        return result;
    });
    
    @Override
    public void execute(final Runnable cleanupRunnable) {
        EXECUTOR.execute(cleanupRunnable);
    }
}
