package vi.mdf.nodsl.modeling.memory;

/**
 * Service that is told when a memory high watermark is reached (before the artifact creation is
 * refused), for example to unload parts of the model.
 */
public interface IMDFHighWatermarkReachedHandler
{
	void highWatermarkReached(IMDFMemoryHighWatermark memoryHighWatermark);
}
