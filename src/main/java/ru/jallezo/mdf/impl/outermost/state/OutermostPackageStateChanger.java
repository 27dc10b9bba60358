/*
 * Switches an IOutermostPackageState to a fixed target value for the lifetime of an
 * MDFAutoCloseable and puts the old value back on close, while recording which thread made the
 * switch. Every read and write of the state and of the recorded thread happens while synchronized
 * on the changer, so creating and closing a closeable are each atomic. A different thread that
 * tries to switch while a switch is open gets an InvalidOutermostPackageSetStateException, unless
 * it belongs to the package's transaction thread or no valid undo manager is available.
 */
package ru.jallezo.mdf.impl.outermost.state;

import vellavex.log.Log;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

@SuppressWarnings("restriction")
public class OutermostPackageStateChanger {

    private final boolean _targetValue;

    /**
     * Thread that changed the state away from its prior value; null when no switch is open.
     */
    private Thread _oldThread = null;

    private final IOutermostPackageState _state;

    private OutermostPackageStateChanger(IOutermostPackageState changer, boolean targetValue) {
        _state = changer;
        _targetValue = targetValue;
    }

    public MDFAutoCloseable buildAutoClosable(final IInternalMDFOutermostPackage outermostPackage) {
        return new MDFAutoCloseable() {
            boolean _oldValue;
            {
                // Runs when the closeable is constructed, so the switch happens inside
                // buildAutoClosable and not at first use.
                synchronized (OutermostPackageStateChanger.this) {
                    _oldValue = _state.getValue();

                    if (_oldThread != null && Thread.currentThread() != _oldThread && !outermostPackage.currentThreadBelongsToTransactionThread()
                            && outermostPackage.isValidUndoManagerAvailable()) {
                        Log.errorMessageWithStacktrace(true, "Threads {0} and {1} tried to concurrently change the mode. This is not valid!", new Object[] {
                            _oldThread, Thread.currentThread()
                        });
                        Log.dumpThreads();
                        throw new InvalidOutermostPackageSetStateException();
                    }

                    // Only a real change records the owner thread; a nested call that finds the
                    // target value already set leaves the owner alone, and its close changes
                    // nothing.
                    if (_oldValue != _targetValue) {
                        _oldThread = Thread.currentThread();
                        _state.setValue(_targetValue);
                    }
                }
            }

            @Override
            public void close() {
                synchronized (OutermostPackageStateChanger.this) {
                    // Restores only if the state still differs from the value seen at creation,
                    // and clears the owner so another thread may switch afterwards.
                    if (_oldValue != _state.getValue()) {
                        _oldThread = null;
                        _state.setValue(_oldValue);
                    }
                }
            }
        };
    }

    public static OutermostPackageStateChanger build(IOutermostPackageState changer, boolean targetValue) {
        return new OutermostPackageStateChanger(changer, targetValue);
    }

    public IOutermostPackageState getState() {
        return _state;
    }

}
