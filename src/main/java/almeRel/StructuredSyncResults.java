package almeRel;

import com.elredor.generalStore.model.MDFStructureInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The results of all structured sync checkers of an outermost package, by the identifier of the
 * structured sync that each checker stands for.
 */
public class StructuredSyncResults
{
	/**
	 * Insertion order is kept. Replacing the result for an identifier keeps its original position.
	 */
	private final Map<String, MDFStructureInfo> _results = new LinkedHashMap<>();

	/**
	 * Keeps the result of one checker; a later result for the same identifier replaces it.
	 */
	public void add(final String structuredSyncIdentifier, final MDFStructureInfo result)
	{
		_results.put(structuredSyncIdentifier, result);
	}

	/**
	 * @return the result of the given structured sync, or <code>null</code>
	 */
	public MDFStructureInfo get(final String structuredSyncIdentifier)
	{
		// Also null when a null result was added for the identifier.
		return _results.get(structuredSyncIdentifier);
	}

	/**
	 * @return all results in the order they were added
	 */
	public Map<String, MDFStructureInfo> getResults()
	{
		// A read-only live view, so later add calls show through it.
		return Collections.unmodifiableMap(_results);
	}
}
