package vellavex.utilities;

/**
 * Numbers in base 62 (digits 0-9, then a-z, then A-Z).
 */
public final class Base62Utilities {

	/**
	 * A character's index is its digit value: '0' is 0, 'a' is 10, 'A' is 36. Reordering this
	 * string changes every encoded text.
	 */
	private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private Base62Utilities() {
	}

	/** The base 62 text of a number that is not negative. */
	public static String toBase62(long value) {
		if (value == 0) {
			return "0";
		}
		StringBuilder text = new StringBuilder();
		long rest = value;
		while (rest > 0) {
			// Digits come out least significant first, so the text is reversed at the end. For
			// example, 62 gives '0' and then '1', so "01" reversed is "10".
			text.append(DIGITS.charAt((int) (rest % 62)));
			rest /= 62;
		}
		return text.reverse().toString();
	}

	/** The value of a base 62 digit, -1 if the character is none. */
	public static int getBase62Digit(char digit) {
		return DIGITS.indexOf(digit);
	}

	/** Parses base 62 text; throws NumberFormatException for empty text or an invalid digit. */
	public static long parseBase62(String text) {
		if (text == null || text.isEmpty()) {
			throw new NumberFormatException("empty base 62 number");
		}
		long value = 0;
		for (int i = 0; i < text.length(); i++) {
			int digit = getBase62Digit(text.charAt(i));
			if (digit < 0) {
				throw new NumberFormatException("invalid base 62 digit in " + text);
			}
			// For example, "10" gives 1 * 62 + 0 = 62.
			value = value * 62 + digit;
		}
		return value;
	}
}
