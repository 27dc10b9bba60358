/*
 * Unchecked exception of the time-slice layer carrying just a message, with no further fields or
 * behaviour of its own.
 */
package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

public class MDFTimeSliceUnsupportedOperationException extends MDFRuntimeException {

    private static final long serialVersionUID = 7610138929566335217L;

    public MDFTimeSliceUnsupportedOperationException(String message) {
        super(message);
    }

}
