/*
 * Holds two boolean values, false and true by default, that MDFOutermostPackageThreadLocalStates
 * reads when it first builds its two lazy states. Every getter and setter is synchronized on the
 * instance, so a value set by one thread is visible to any thread that reads it afterwards.
 */
package ru.jallezo.mdf.impl;

public class MDFOutermostPackageThreadGlobalStateInitValueOverrides
{
	private boolean _disabledVolatileRelationHandlingInitValue = false;
	private boolean _isReloadingOfRichTextsEnabledInitValue = true;

	public synchronized boolean getDisabledVolatileRelationHandlingInitValue()
	{
		return _disabledVolatileRelationHandlingInitValue;
	}

	public synchronized void setDisabledVolatileRelationHandlingInitValue(boolean disabledVolatileRelationHandlingInitValue)
	{
		_disabledVolatileRelationHandlingInitValue = disabledVolatileRelationHandlingInitValue;
	}

	public synchronized boolean getReloadingOfRichTextsEnabledInitValue()
	{
		return _isReloadingOfRichTextsEnabledInitValue;
	}

	public synchronized void setReloadingOfRichTextsEnabledInitValue(boolean isReloadingOfRichTextsEnabledInitValue)
	{
		_isReloadingOfRichTextsEnabledInitValue = isReloadingOfRichTextsEnabledInitValue;
	}
}
