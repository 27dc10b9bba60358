/*
 * Defines the exception raised while reading XMI model data. Most constructors pass a message, or
 * a pattern with up to four parameters or an array, plus an optional cause, straight on to
 * GException. One constructor instead builds a single message from a base message and a list of
 * pattern/parameter pairs, and passes that text on.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;
import vellavex.log.exception.GException;
import vellavex.utilities.Pair;

import java.util.List;

/**
 * Exception raised while reading XMI data according to the MOF specification.
 */
public class XmiMofReaderException extends GException {

    /**
     * SUID for serialization
     */
    private static final long serialVersionUID = 8359212516017692884L;

    private List<Pair<String, Object[]>> _errors;

    public XmiMofReaderException() {
        super();
    }

    public XmiMofReaderException(final String s) {
        super(s);
    }

    public XmiMofReaderException(final String thePattern, final Object theParameters[]) {
        super(thePattern, theParameters);
    }

    public XmiMofReaderException(final String s, final Exception theException) {
        super(s, theException);
    }

    /**
     * Constructor with error message and attached list of pointers to supplemental messages.
     *
     * @param message A message constant for this exception type.
     * @param errors  List of pointers to supplemental messages.
     */
    public XmiMofReaderException(String message, List<Pair<String,Object[]>> errors) {
        // formatErrors is static because it runs before the superclass constructor, when no
        // instance state exists yet.
        super(formatErrors(message, errors));
    }

    /**
     * Puts each error on its own line after the message. A pattern with null or empty parameters
     * is appended as it stands, and any other is formatted through Log.formatString. An empty list
     * leaves the message unchanged, and a null list fails in the loop with a NullPointerException.
     */
    private static String formatErrors(String message, List<Pair<String,Object[]>> errors){
        StringBuilder text = new StringBuilder(message);
        for(Pair<String,Object[]> error : errors){
            // Checking for null first keeps the length test from failing on a missing array.
            if(error.getValue2() == null || error.getValue2().length == 0){
                text.append('\n');
                text.append(error.getValue1());
            }
            else {
                text.append('\n');
                text.append(Log.formatString(error.getValue1(), error.getValue2()));
            }
        }
        return text.toString();
    }

    public XmiMofReaderException(String thePattern, Object theParameter1) {
        super(thePattern, theParameter1);
    }

    public XmiMofReaderException(String thePattern, Object theParameter1, Object theParameter2) {
        super(thePattern, theParameter1, theParameter2);
    }

    public XmiMofReaderException(String thePattern, Object theParameter1, Object theParameter2, Object theParamter3) {
        super(thePattern, theParameter1, theParameter2, theParamter3);
    }

    public XmiMofReaderException(String thePattern, Object theParameter1, Object theParameter2, Object theParamter3, Object theParamter4) {
        super(thePattern, theParameter1, theParameter2, theParamter3, theParamter4);
    }

    public XmiMofReaderException(String thePattern, Object theParameters[], Exception theException) {
        super(thePattern, theParameters, theException);
    }

    public XmiMofReaderException(String thePattern, Object theParameter1, Exception theException) {
        super(thePattern, theParameter1, theException);
    }

    public XmiMofReaderException(String thePattern, Object theParameter1, Object theParameter2, Exception theException) {
        super(thePattern, theParameter1, theParameter2, theException);
    }

    public XmiMofReaderException(String thePattern, Object theParameter1, Object theParameter2, Object theParamter3, Exception theException) {
        super(thePattern, theParameter1, theParameter2, theParamter3, theException);
    }

    public XmiMofReaderException(String thePattern, Object theParameter1, Object theParameter2, Object theParamter3, Object theParamter4, Exception theException) {
        super(thePattern, theParameter1, theParameter2, theParamter3, theParamter4, theException);
    }
    
}
