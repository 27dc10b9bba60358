package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

/**
 * This is unchecked, like MDFRuntimeException, so callers need not declare it.
 */
public class ReadOnlyModifiableStatesMDFRuntimeException extends MDFRuntimeException {

    private static final long serialVersionUID = 50353432801677112L;

    /**
     * Creates a new instance of ReadOnlyModifiableStatesMDFRuntimeException
     * 
     * @param message
     *            Exception message
     */
    public ReadOnlyModifiableStatesMDFRuntimeException(String message) {
        super(message);
    }

}
