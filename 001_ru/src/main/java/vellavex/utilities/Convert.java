package vellavex.utilities;

/**
 * Converts primitive values to their text form, as the XMI writers put them into attributes and
 * elements.
 */
public class Convert {

	public static String toString(boolean value) {
		return String.valueOf(value);
	}

	public static String toString(int value) {
		return String.valueOf(value);
	}

	public static String toString(long value) {
		return String.valueOf(value);
	}

	public static String toString(float value) {
		return String.valueOf(value);
	}

	public static String toString(double value) {
		return String.valueOf(value);
	}
}
