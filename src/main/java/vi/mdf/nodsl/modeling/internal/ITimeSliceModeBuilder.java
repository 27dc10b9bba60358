package vi.mdf.nodsl.modeling.internal;

import ru.jallezo.mdf.ext.TimeSliceMode;

/**
 * Sets up the time slice mode of an outermost package; {@link #enable()} switches it on.
 */
public interface ITimeSliceModeBuilder
{
	/** Switches the time slice mode on with the settings made. */
	void enable();

	/**
	 * Chooses the time slice mode that enable() switches on.
	 */
	ITimeSliceModeBuilder setMode(TimeSliceMode mode);

	/** Cleans up outdated time slice values synchronously instead of in the background. */
	ITimeSliceModeBuilder synchronousGarbageCollection();
}
