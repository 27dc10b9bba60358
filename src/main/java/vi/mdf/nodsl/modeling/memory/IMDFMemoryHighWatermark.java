package vi.mdf.nodsl.modeling.memory;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Speichermarke einer Operation auf einem Outermost-Package.
 */
public interface IMDFMemoryHighWatermark {

	/**
	 * The outermost package of the guarded operation; isStillValid tells whether one is still set.
	 */
	MDFOutermostPackage getOutermostPackage();

	void setOutermostPackage(MDFOutermostPackage outermostPackage);

	/** Whether the watermark still belongs to an outermost package. */
	boolean isStillValid();
}
