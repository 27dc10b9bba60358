/*
 * Holds one plain boolean flag behind the IOutermostPackageState get and set contract, with no
 * per-thread separation. clone makes a shallow copy whose flag can then change independently of
 * the source.
 */
package ru.jallezo.mdf.impl.outermost.state;

import com.elredor.generalStore.model.MDFRuntimeException;

@SuppressWarnings("restriction")
public class MDFOutermostPackageState implements IOutermostPackageState, Cloneable {
    private boolean _value;

    public MDFOutermostPackageState(boolean value) {
        _value = value;
    }

    @Override
    public MDFOutermostPackageState clone() {
        try {
            return (MDFOutermostPackageState) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone does not throw here; the checked
            // exception is only wrapped in an unchecked one to satisfy the compiler.
            throw new MDFRuntimeException("Could not clone outermost package state", e);
        }
    }

    @Override
    public boolean getValue() {
        return _value;
    }

    @Override
    public void setValue(boolean value) {
        _value = value;
    }
}
