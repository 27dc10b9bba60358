package vi.mdf.nodsl.modeling.internal.modelcache;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The artifact access of the random-access model cache in a folder.
 */
public interface IMDFArtifactCacheAccess extends IArtifactCacheAccess
{
	/** Name of the index file of a model cache. */
	String INDEX_FILE_NAME = "index.ser";

	/** Name of the data file of a model cache. */
	String DATA_FILE_NAME = "ramc.ser";

	/** True if folder holds a model cache (its index and data file). */
	static boolean exists(Path folder)
	{
		// Both names must be regular files. A null folder, a missing file or a directory with one
		// of these names gives false.
		return folder != null && Files.isRegularFile(folder.resolve(INDEX_FILE_NAME)) && Files.isRegularFile(folder.resolve(DATA_FILE_NAME));
	}
}
