package vellavex.mdf.exception;

import vellavex.mdf.filesupport.validator.FileActionValidationResult;

/**
 * Thrown when an attached file cannot be renamed; carries the validation result that refused the
 * rename.
 */
public class RenamingException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized copy has a null validation result.
	 */
	private final transient FileActionValidationResult _validationResult;

	public RenamingException(final FileActionValidationResult validationResult)
	{
		// Leaves the message null; the reason is found only in the validation result.
		this(null, validationResult);
	}

	public RenamingException(final String message, final FileActionValidationResult validationResult)
	{
		super(message);
		_validationResult = validationResult;
	}

	public FileActionValidationResult getValidationResult()
	{
		return _validationResult;
	}
}
