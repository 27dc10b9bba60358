/*
 * Checked exception whose message is fixed at construction, either as given or by filling a
 * MessageFormat pattern. The one- to four-parameter constructors pack their arguments into an
 * array and delegate to the array constructors. Those run the private format helper before calling
 * the superclass.
 */
package vellavex.log.exception;

import java.text.MessageFormat;

/**
 * Checked exception whose message is a {@link MessageFormat} pattern filled with parameters.
 */
public class GException extends Exception {

	private static final long serialVersionUID = 1L;

	public GException() {
		super();
	}

	public GException(String message) {
		super(message);
	}

	public GException(String message, Exception exception) {
		super(message, exception);
	}

	public GException(String pattern, Object[] parameters) {
		super(format(pattern, parameters));
	}

	/**
	 * A call whose second argument is statically an Exception selects the (String, Exception)
	 * constructor instead, because that one is more specific; the exception then becomes the
	 * cause, not a parameter.
	 */
	public GException(String pattern, Object parameter1) {
		this(pattern, new Object[] { parameter1 });
	}

	public GException(String pattern, Object parameter1, Object parameter2) {
		this(pattern, new Object[] { parameter1, parameter2 });
	}

	public GException(String pattern, Object parameter1, Object parameter2, Object parameter3) {
		this(pattern, new Object[] { parameter1, parameter2, parameter3 });
	}

	public GException(String pattern, Object parameter1, Object parameter2, Object parameter3, Object parameter4) {
		this(pattern, new Object[] { parameter1, parameter2, parameter3, parameter4 });
	}

	public GException(String pattern, Object[] parameters, Exception exception) {
		super(format(pattern, parameters), exception);
	}

	public GException(String pattern, Object parameter1, Exception exception) {
		this(pattern, new Object[] { parameter1 }, exception);
	}

	public GException(String pattern, Object parameter1, Object parameter2, Exception exception) {
		this(pattern, new Object[] { parameter1, parameter2 }, exception);
	}

	public GException(String pattern, Object parameter1, Object parameter2, Object parameter3, Exception exception) {
		this(pattern, new Object[] { parameter1, parameter2, parameter3 }, exception);
	}

	public GException(String pattern, Object parameter1, Object parameter2, Object parameter3, Object parameter4,
			Exception exception) {
		this(pattern, new Object[] { parameter1, parameter2, parameter3, parameter4 }, exception);
	}

	/**
	 * A null or empty array returns the pattern untouched, so braces and quotes in a plain message
	 * stay as written. Otherwise MessageFormat fills it, e.g. "Missing {0}" with ["x"] gives
	 * "Missing x". Unlike Log.formatString, a malformed pattern throws IllegalArgumentException
	 * here.
	 */
	private static String format(String pattern, Object[] parameters) {
		if (parameters == null || parameters.length == 0) {
			return pattern;
		}
		return MessageFormat.format(pattern, parameters);
	}
}
