package vellavex.utilities.io;

import vellavex.mdf.filesupport.importexport.ZipEntryWrapper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What is zipped: the entries (by entry name) and the file extensions that are left out.
 */
public class ZipEnvirnoment
{
	private final Map<String, ZipEntryWrapper> _zipEntries = new LinkedHashMap<>();

	private final Set<String> _entriesToIgnore = new LinkedHashSet<>();

	private ZipEnvirnoment()
	{
	}

	public static ZipEnvirnoment create()
	{
		return new ZipEnvirnoment();
	}

	/**
	 * @param extensions file extensions (without dot) of files that are not zipped
	 */
	public ZipEnvirnoment addEntriesToIgnore(final Collection<String> extensions)
	{
		if (extensions != null)
		{
			_entriesToIgnore.addAll(extensions);
		}
		return this;
	}

	public ZipEnvirnoment addZipEntries(final Map<String, ZipEntryWrapper> zipEntries)
	{
		// An entry name added again replaces the earlier wrapper but keeps the position where it
		// was first inserted.
		_zipEntries.putAll(zipEntries);
		return this;
	}

	public Map<String, ZipEntryWrapper> getZipEntries()
	{
		// Returns the live map; zipEntries iterates it in this order.
		return _zipEntries;
	}

	public Set<String> getEntriesToIgnore()
	{
		return _entriesToIgnore;
	}
}
