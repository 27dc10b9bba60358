/*
 * Runs a one-time initialization on a background task and makes later access wait for it. The task
 * holds the write lock of a read/write lock while it runs. Accessors first block until the task
 * has finished, then take a read or write lock. They rethrow any exception raised during init,
 * wrapped in a RuntimeException. The returned handles release the lock when closed, so callers are
 * expected to use them in try-with-resources.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import vellavex.log.Log;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.async.AsyncUtil;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LazyInitializer {

  /**
   * Set by the background task when init fails; once set, every later read or write access throws.
   */
  protected Exception _exceptionDuringInit = null;
  private ReentrantReadWriteLock _initLock = new ReentrantReadWriteLock();
  private AsyncUtil.FutureWrapper<?> _execAsync;

  protected void initLazy(final Runnable runnable)
  {
    // runs the initialization in the background while holding the write lock
    _execAsync = AsyncUtil.execAsync(() -> {
      final ReentrantReadWriteLock.WriteLock writeLock = _initLock.writeLock();
      writeLock.lock();
      try
      {
        runnable.run();
      } catch(Exception e){
          _exceptionDuringInit = e;
          Log.logException("During initialization of {0} an exception occurred!", e, getClass().getSimpleName());
      } finally
      {
        writeLock.unlock();
      }
    });
  }

  private void checkException()
  {
    if (_exceptionDuringInit != null)
      throw new RuntimeException(_exceptionDuringInit);
  }

  protected ISafeAutoCloseable getReadAccess()
  {
    // Waiting for the task first matters because the task may not have taken the write lock yet;
    // locking immediately could let a reader see uninitialized state.
    awaitInit();

    return new ISafeAutoCloseable(){
      {
        ReentrantReadWriteLock.ReadLock readLock = _initLock.readLock();
        readLock.lock();
        try
        {
          // If init failed, the lock just taken is released before rethrowing, so a failed access
          // never leaves the lock held.
          checkException();
        }
        catch (RuntimeException e)
        {
          readLock.unlock();
          throw e;
        }
      }

      @Override
      public void close()
      {
        _initLock.readLock().unlock();
      }};
  }

  protected ISafeAutoCloseable getWriteAccess()
  {
    awaitInit();

    return new ISafeAutoCloseable(){
    {
      ReentrantReadWriteLock.WriteLock writeLock = _initLock.writeLock();
      writeLock.lock();
      try
      {
        checkException();
      }
      catch (RuntimeException e)
      {
        writeLock.unlock();
        throw e;
      }
    };

    @Override
    public void close()
    {
      _initLock.writeLock().unlock();
    }};
  }

  private void awaitInit()
  {
    if(_execAsync != null){

      // Checked twice: only the first waiter blocks on the task and clears the reference, and
      // later callers skip waiting entirely.
      synchronized (_initLock){
       if(_execAsync != null){
         _execAsync.awaitFinish();
         _execAsync = null;
       }
      }
    }
  }
}
