/*
 * Unchecked exception that can carry the MDFObject returned by getProtectedObject; the constructor
 * taking only that object takes its message from the localized text given by getExceptionMessage.
 */
package vellavex.mdf.exception;

import ru.jallezo.mdf.ext.MDFObject;

public class DeletionPropagationFailedException extends RuntimeException
{

  private static final long serialVersionUID = 174868411979496993L;

  /**
   * Stays null when the exception is built with the no-argument or the (message, cause)
   * constructor.
   */
  private MDFObject _protectedObject;

  public DeletionPropagationFailedException()
  {
  }

  public DeletionPropagationFailedException(MDFObject protectedObject)
  {
    this(getExceptionMessage(), protectedObject);
  }

  public DeletionPropagationFailedException(String message, MDFObject protectedObject)
  {
    super(message);

    _protectedObject = protectedObject;
  }

  public DeletionPropagationFailedException(Throwable cause, MDFObject protectedObject)
  {
    super(cause);

    _protectedObject = protectedObject;
  }

  public DeletionPropagationFailedException(String message, Throwable cause)
  {
    super(message, cause);

  }

  public MDFObject getProtectedObject()
  {
    return _protectedObject;
  }

  /**
   * Public and static, so other code can show the same text without creating the exception.
   */
  public static String getExceptionMessage()
  {
    return Messages.getString("DeletionPropagationFailedException.propagationRejectedMessage"); //$NON-NLS-1$
  }

}
