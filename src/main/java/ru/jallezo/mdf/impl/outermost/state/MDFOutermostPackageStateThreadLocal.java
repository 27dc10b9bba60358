/*
 * Keeps a Boolean flag that callers switch for a scope and restore on close(), so nested scopes
 * each put back what they found.
 */
package ru.jallezo.mdf.impl.outermost.state;

import vellavex.utilities.concurrent.BooleanThreadLocal;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

public class MDFOutermostPackageStateThreadLocal extends BooleanThreadLocal {

	public MDFOutermostPackageStateThreadLocal(Boolean initialValue) {
		super(initialValue);
	}

	public MDFAutoCloseable exec() {
		// Switches to the opposite of the initial value, not of the current one.
		return exec(!initialValue());
	}

	public MDFAutoCloseable exec(final Boolean newValue) {

		return new MDFAutoCloseable() {

			boolean _oldValue;
			{
				// The value is read before set() so that close() can restore it.
				_oldValue = MDFOutermostPackageStateThreadLocal.this.get();
				MDFOutermostPackageStateThreadLocal.this.set(newValue);
			}

			@Override
			public void close() {
				MDFOutermostPackageStateThreadLocal.this.set(_oldValue);
			}
		};
	}

	public void setInitialValueOnOutermostPackageInitialization(Boolean initialValue) {
		super.setInitialValue(initialValue);
	}


}
