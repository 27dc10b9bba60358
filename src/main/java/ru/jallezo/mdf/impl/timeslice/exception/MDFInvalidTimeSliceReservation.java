/*
 * Unchecked exception of the time-slice layer that passes its message straight to the parent and
 * adds no state.
 */
package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

public class MDFInvalidTimeSliceReservation extends MDFRuntimeException {

    private static final long serialVersionUID = -2749828492517509753L;

    public MDFInvalidTimeSliceReservation(String mesage) {
        super(mesage);
    }

}
