package com.elredor.generalStore.model;

/**
 * Bit operations on the object status flags of model objects.
 */
public final class ObjectStatusFlagsUtil {

	private ObjectStatusFlagsUtil() {
	}

	/** Whether all bits of {@code flagsToTest} are set in {@code flags}. */
	public static boolean containsFlags(int flags, int flagsToTest) {
		// Example: flags 5 contain 4 and 5, but not 3, because bit 2 is missing. Testing 0 is
		// always true.
		return (flags & flagsToTest) == flagsToTest;
	}

	public static int setFlags(int flags, int flagsToSet) {
		return flags | flagsToSet;
	}

	public static int clearFlags(int flags, int flagsToClear) {
		return flags & ~flagsToClear;
	}

	/**
	 * Same as clearFlags; a combined value clears all of its bits.
	 */
	public static int clearFlag(int flags, int flag) {
		return clearFlags(flags, flag);
	}

	/** Sets or clears the flag. */
	public static int setFlag(int flags, int flag, boolean value) {
		return value ? setFlags(flags, flag) : clearFlags(flags, flag);
	}
}
