package vi.mdf.nodsl.modeling.internal.modelcache;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * May put itself between a model cache stream and its reader (for example to report progress).
 */
public interface IModelCacheReadStreamHook
{
	/** The hook that reads the stream as it is. */
	IModelCacheReadStreamHook NONE = (transferredArtifacts, stream, monitor) -> stream;

	/** The stream to read instead of stream, which carries transferredArtifacts artifacts. */
	InputStream interceptStream(int transferredArtifacts, InputStream stream, IProgressMonitor monitor) throws IOException;
}
