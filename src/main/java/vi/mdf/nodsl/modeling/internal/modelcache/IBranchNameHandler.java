package vi.mdf.nodsl.modeling.internal.modelcache;

import java.io.IOException;
import java.util.Map;

/**
 * Keeps the branch UUID to branch name mappings of a model cache.
 */
public interface IBranchNameHandler
{
	/** Reads the stored mappings into the outermost package. */
	void readBranches();

	/** Adds the changed mappings (branch UUID to name) to the store. */
	void writeDeltaBranchNames(Map<String, String> deltaMap) throws IOException;

	/** Replaces the stored mappings with fullMap. */
	void writeAndReplaceFullData(Map<String, String> fullMap) throws IOException;
}
