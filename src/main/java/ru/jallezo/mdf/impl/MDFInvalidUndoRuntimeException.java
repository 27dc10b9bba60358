/*
 * Exception type derived from MDFRuntimeException that carries only a message and adds no fields
 * beyond its serial version id.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

public class MDFInvalidUndoRuntimeException extends MDFRuntimeException {
    private static final long serialVersionUID = 3440905962160850826L;

    public MDFInvalidUndoRuntimeException(String message) {
        super(message);
    }
}
