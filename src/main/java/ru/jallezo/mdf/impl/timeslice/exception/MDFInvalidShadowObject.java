/*
 * Unchecked exception of the time-slice layer holding only a message, with no fields of its own.
 */
package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

public class MDFInvalidShadowObject extends MDFRuntimeException {

    private static final long serialVersionUID = 103687671814370362L;

    public MDFInvalidShadowObject(String mesage) {
        super(mesage);
    }

}
