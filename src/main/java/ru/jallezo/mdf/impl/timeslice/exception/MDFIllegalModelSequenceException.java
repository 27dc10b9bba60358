/*
 * Unchecked exception of the time-slice layer that carries only a message and adds nothing to its
 * parent.
 */
package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

public class MDFIllegalModelSequenceException extends MDFRuntimeException {

    private static final long serialVersionUID = -1849939531593140831L;

    public MDFIllegalModelSequenceException(String message) {
        super(message);
    }

}
