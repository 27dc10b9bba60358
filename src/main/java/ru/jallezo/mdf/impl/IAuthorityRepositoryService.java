package ru.jallezo.mdf.impl;

import javax.jmi.reflect.IAccessRestricted;

import vellavex.utilities.concurrent.ICallable;

/**
 * Rechteverwaltung eines Outermost-Packages: Aktionen mit voruebergehend eingeschalteter
 * Rechtepruefung ausfuehren und den Rechte-Cache einzelner Artefakte zuruecksetzen.
 */
public interface IAuthorityRepositoryService {

	/** Runs the action with the authority check temporarily enabled and returns its result. */
	<T_Result, T_CallException extends Exception> T_Result runWithTemporaryEnabledAuthority(
			ICallable<T_Result, T_CallException> action) throws T_CallException;

	/** Enables the authority check until the returned handle is closed. */
	MDFOutermostPackageImpl.MDFAutoCloseable execWithTemporaryEnabledAuthority();

	/** Marks the rights of the artifact as (not) calculated; false makes them be calculated again. */
	void setRightsManagementInitialized(IAccessRestricted artifact, boolean initialized);
}
