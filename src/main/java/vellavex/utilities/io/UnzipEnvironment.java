package vellavex.utilities.io;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What is unzipped: the archive entries with the folders they are written into. An entry that is
 * not registered itself goes where a registered entry of the same folder and the same base name
 * (the name without extension) goes, so files related to a registered one come along.
 */
public class UnzipEnvironment
{
	private final Map<String, Set<String>> _zipEntries = new LinkedHashMap<>();

	private UnzipEnvironment()
	{
	}

	public static UnzipEnvironment create()
	{
		return new UnzipEnvironment();
	}

	/**
	 * @param zipEntries the destination folders by entry name
	 */
	public UnzipEnvironment addZipEntries(final Map<String, Set<String>> zipEntries)
	{
		for (Map.Entry<String, Set<String>> entry : zipEntries.entrySet())
		{
			// Destinations for an entry already present are merged, not replaced. The linked set
			// keeps insertion order and drops duplicates.
			_zipEntries.computeIfAbsent(entry.getKey(), key -> new LinkedHashSet<>()).addAll(entry.getValue());
		}
		return this;
	}

	public Map<String, Set<String>> getZipEntries()
	{
		// This is the live map, not a copy, so changes to it affect getDestinations.
		return _zipEntries;
	}

	/**
	 * @return the folders the entry is written into; empty if it is not to be unzipped
	 */
	public Set<String> getDestinations(final String entryName)
	{
		final Set<String> destinations = _zipEntries.get(entryName);
		if (destinations != null)
		{
			return destinations;
		}
		final String folder = folderOf(entryName);
		final String baseName = baseNameOf(entryName);
		// The first registered entry in insertion order wins. Example: with "a/model.xmi"
		// registered, "a/model.cache" goes to the same folders.
		for (Map.Entry<String, Set<String>> registered : _zipEntries.entrySet())
		{
			if (folder.equals(folderOf(registered.getKey())) && baseName.equals(baseNameOf(registered.getKey())))
			{
				return registered.getValue();
			}
		}
		return Collections.emptySet();
	}

	static String folderOf(final String entryName)
	{
		final int slash = entryName.lastIndexOf('/');
		// A top-level entry has the folder "".
		return slash < 0 ? "" : entryName.substring(0, slash);
	}

	static String baseNameOf(final String entryName)
	{
		final String name = entryName.substring(entryName.lastIndexOf('/') + 1);
		// The name is cut at the first dot, so "x.tar.gz" has the base name "x" and ".hidden" has
		// the empty base name.
		final int dot = name.indexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	static String fileNameOf(final String entryName)
	{
		return entryName.substring(entryName.lastIndexOf('/') + 1);
	}
}
