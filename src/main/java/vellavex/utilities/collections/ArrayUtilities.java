/*
 * Scans an int array front to back, returning true at the first equal element and false when there
 * is none or the array is empty.
 */
package vellavex.utilities.collections;

/**
 * Helpers for arrays.
 */
public final class ArrayUtilities {

	private ArrayUtilities() {
	}

	public static boolean contains(int[] array, int value) {
		for (int element : array) {
			if (element == value) {
				return true;
			}
		}
		return false;
	}
}
