/*
 * Turns primitive values into text through the standard wrapper toString methods, one overload per
 * type.
 */
package vellavex.utilities;

/**
 * Text form of primitive values as written into model files.
 */
public final class Convert {

	private Convert() {
	}

	public static String toString(boolean value) {
		return Boolean.toString(value);
	}

	public static String toString(int value) {
		return Integer.toString(value);
	}

	public static String toString(long value) {
		return Long.toString(value);
	}

	public static String toString(float value) {
		return Float.toString(value);
	}

	/**
	 * Whole doubles keep a decimal point: 1 is written "1.0".
	 */
	public static String toString(double value) {
		return Double.toString(value);
	}
}
