/*
 * Watermark variant whose isBlockingResettingFreeMemoryFromSystem always answers true.
 */
package ru.jallezo.mdf.impl.memory;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * MemoryHighWatermark which blocks resetting the free memory from the system.
 */
public class MergingMDFMemoryHighWatermark extends MDFMemoryHighWatermark {

	protected MergingMDFMemoryHighWatermark(MDFOutermostPackage outermostPackage) {
		super(outermostPackage);
	}

	@Override
	public boolean isBlockingResettingFreeMemoryFromSystem() {
		return true;
	}

	/**
	 * Always creates a new instance, even when getInstance would return null because the watermark
	 * is disabled.
	 */
	public static MergingMDFMemoryHighWatermark getAutoClosable(MDFOutermostPackage outermostPackage) {
		return new MergingMDFMemoryHighWatermark(outermostPackage);
	}
}
