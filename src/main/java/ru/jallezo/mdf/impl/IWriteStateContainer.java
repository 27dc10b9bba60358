package ru.jallezo.mdf.impl;

/**
 * Holds the write state of a write mediator and can be reset or detached.
 */
public interface IWriteStateContainer
{
  // === Properties ======================================================================

  public abstract WriteState getState();

  // === Operations ======================================================================

	public void closeAndReinitialize();

	/**
	 * Replaces any references to an element in this write mediator that must not be
	 * referenced by the destination write mediator after this instance is "detached"
	 * @return the IWriteStateContainer to be used by the destination write mediator
	 */
	public IWriteStateContainer replaceForDetachModelReferences();
  
}
