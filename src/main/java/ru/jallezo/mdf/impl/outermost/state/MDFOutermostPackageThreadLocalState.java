/*
 * Keeps a boolean flag that takes its initial value lazily on first read and can be switched
 * temporarily through exec, whose closeable puts back the value seen before the switch. setValue
 * clears the initialization marker, so a value set before any read wins over the initial value.
 */
package ru.jallezo.mdf.impl.outermost.state;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;

@SuppressWarnings("restriction")
public class MDFOutermostPackageThreadLocalState implements IOutermostPackageState {

    private boolean _initialValue;

    private boolean _currentValue;

    private boolean _requiresInitialization = true;

    public MDFOutermostPackageThreadLocalState(boolean initialValue) {
        _initialValue = initialValue;
    }

    public MDFAutoCloseable exec() {
        // Flips to the opposite of the initial value, e.g. initial false gives true until close.
        return exec(!_initialValue);
    }

    public MDFAutoCloseable exec(boolean newValue) {
        // Reading through getValue forces initialization first, so close restores a real value and
        // not the untouched field default.
        final boolean oldValue = getValue();

        _currentValue = newValue;
        return new MDFAutoCloseable() {
            @Override
            public void close() {
                _currentValue = oldValue;
            }
        };
    }

    @Override
    public boolean getValue() {
        if (_requiresInitialization) {
            setValue(_initialValue);
        }
        return _currentValue;
    }

    @Override
    public void setValue(boolean newValue) {
        _requiresInitialization = false;
        _currentValue = newValue;
    }

}
