package vellavex.mdf.util;

import vellavex.log.Log;

/**
 * Helpers for the header of XMI model files.
 */
public final class HeaderUtilities
{
	private HeaderUtilities()
	{
		// static helpers only
	}

	/**
	 * Reports the notice (XMI.notice) of a model file header. The notice is information for the
	 * reader; it does not stop the reading.
	 */
	public static void checkNotice(final String notice)
	{
		// A null, empty or blank notice is not logged, and the logged text is trimmed.
		if (notice != null && !notice.trim().isEmpty())
		{
			Log.trace("XMI notice: {0}", new Object[] { notice.trim() });
		}
	}
}
