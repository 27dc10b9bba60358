package vellavex.mdf.exception;

/**
 * Thrown when a file transfer is cancelled.
 */
public class FileTransferCancelException extends Exception
{

  /**
   * Carries no extra state.
   */
  private static final long serialVersionUID = 4805460147802494559L;

}
