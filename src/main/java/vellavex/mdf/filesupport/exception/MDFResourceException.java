package vellavex.mdf.filesupport.exception;

/**
 * <p>
 * Exceptions of this type are produced when there is a problem
 * with an .mdfm file that is visible at the level of instantiating a resource
 * and checking its content.
 * </p>
 */
public class MDFResourceException extends Exception
{
    /**
     * Fixed serial version, so serialized instances stay readable while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = -719085905832512838L;

    public MDFResourceException()
    {
        super();
    }

    public MDFResourceException(final String message)
    {
        super(message);
    }

    public MDFResourceException(final Throwable cause)
    {
        super(cause);
    }

    public MDFResourceException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    /**
     * The suppression and writable stack trace flags are passed straight to Exception, so a caller
     * can create a cheap instance without a stack trace.
     */
    public MDFResourceException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace)
    {
        super(message, cause, enableSuppression, writableStackTrace);
    }
// END OF CLASS MDFResourceException
}
