package almeRel;

/**
 * Operations on bit sets of object status flags.
 */
public final class FlagOps
{
	/**
	 * Private constructor, so the class is never instantiated.
	 */
	private FlagOps()
	{
		// static helpers only
	}

	/**
	 * @return true if all bits of flag are set in flags
	 */
	public static boolean isFlagSet(final int flags, final int flag)
	{
		// If flag has several bits, all of them must be set. A zero flag always yields true.
		return (flags & flag) == flag;
	}

	/**
	 * @return flags with the bits of flag set
	 */
	public static int addFlag(final int flags, final int flag)
	{
		return flags | flag;
	}

	/**
	 * @return the union of both flag sets
	 */
	public static int combineFlags(final int flags, final int otherFlags)
	{
		return flags | otherFlags;
	}
}
