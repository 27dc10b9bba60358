/*
 * Unchecked exception with a fixed message, thrown by OutermostPackageStateChanger when a second
 * thread tries to switch the outermost package state while another thread's switch is still open.
 */
package ru.jallezo.mdf.impl.outermost.state;

import com.elredor.generalStore.model.MDFRuntimeException;

public class InvalidOutermostPackageSetStateException extends MDFRuntimeException {
    private static final long serialVersionUID = -9039947129775705874L;

    public InvalidOutermostPackageSetStateException() {
        super("It is not allowed that two threads are disabling the flag in parallel; except one thread is a inner thread.");
    }

}
