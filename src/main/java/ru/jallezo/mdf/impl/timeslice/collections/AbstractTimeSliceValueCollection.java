package ru.jallezo.mdf.impl.timeslice.collections;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public abstract class AbstractTimeSliceValueCollection
  implements ITimeSliceValueCollection
{
  /**
   * Set once on first registration so the collection is handed to the sequence provider only once,
   * however many writes follow.
   */
  private boolean _registeredForCleanup = false;
  /**
   * This flags says for sure that cleanup is needed because there is something to be either stripped 
   * of time slice or removed or time sliced but nobody has read it since then.
   */
  private boolean _potentialCleanupNeeded = false;
  
  protected IModelSequenceProvider _modelSequenceProvider;

  public AbstractTimeSliceValueCollection(IModelSequenceProvider modelSequenceProvider)
  {
    _modelSequenceProvider = modelSequenceProvider;
  }
  
  /**
   * Called before every time-sliced write; cleanup then runs only if something was written since
   * the last cleanup.
   */
  protected void markForCleanup() {
    if (!_registeredForCleanup) {
      _modelSequenceProvider.registerTimeSliceValueCollection(this);
      _registeredForCleanup = true;
    }
    _potentialCleanupNeeded = true;
  }

  /**
   * Clears the flag only after internalCleanup returns, so a failing cleanup stays pending for the
   * next call.
   */
  public final void cleanup() {
    if(_potentialCleanupNeeded ) {
      internalCleanup();
      _potentialCleanupNeeded = false;
    }
  }
  
  protected abstract void internalCleanup();

}
