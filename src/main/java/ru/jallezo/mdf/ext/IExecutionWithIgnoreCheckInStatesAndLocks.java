package ru.jallezo.mdf.ext;

import vellavex.mdf.modification.ModifiableState;

import java.util.EnumSet;
import java.util.Map;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

/**
 * An execution in which changes are allowed although check-in states and locks are missing; the
 * missing states are collected and can be asked for. Closing it ends the execution.
 */
public interface IExecutionWithIgnoreCheckInStatesAndLocks extends MDFAutoCloseable
{
	/**
	 * @return the attribute changes made during the execution
	 */
	IChangedAttributes changedAttributes();

	/**
	 * @return the states (lock, check-out, ...) that the changed objects still lack
	 */
	Map<MDFObjectWrapper, EnumSet<ModifiableState>> getMissingArtefactsStates();
}
