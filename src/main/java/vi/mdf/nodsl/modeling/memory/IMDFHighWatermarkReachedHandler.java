package vi.mdf.nodsl.modeling.memory;

/**
 * OSGi-Dienst, der gerufen wird, bevor eine Speichermarke das Anlegen eines Artefakts verweigert.
 */
public interface IMDFHighWatermarkReachedHandler {

	/**
	 * Called with the watermark that is about to refuse creating an artifact.
	 */
	void highWatermarkReached(IMDFMemoryHighWatermark watermark);
}
