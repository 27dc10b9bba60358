package vi.mdf.nodsl.modeling.memory;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The memory high watermark of an outermost package: it refuses to create artifacts when the free
 * memory falls below the watermark.
 */
public interface IMDFMemoryHighWatermark
{
	MDFOutermostPackage getOutermostPackage();

	void setOutermostPackage(MDFOutermostPackage outermostPackage);

	/** True while the watermark belongs to an outermost package. */
	boolean isStillValid();
}
