package ru.jallezo.mdf.impl.outermost.state;

/**
 * Ein boolescher Zustand des Outermost-Packages.
 */
public interface IOutermostPackageState {

	boolean getValue();

	/**
	 * Sets the flag without restoring it later. Scoped changes go through a closable handle
	 * instead.
	 */
	void setValue(boolean value);
}
