/*
 * Stand-in for the maker's outside library vi.monitoring (performance monitoring); not the original
 * code. Samples are handed to java.util.logging (logger "vi.monitoring", level FINE).
 */
package vi.monitoring.nodsl.base.extradata;

import java.util.OptionalDouble;

import vi.monitoring.nodsl.base.MonitoringSamplingPointAutoClosable;

/**
 * Calculates an extra value of a measurement when the measurement ends.
 */
@FunctionalInterface
public interface IExtraDataCalculator
{
    /**
     * @return the value, or empty if it cannot be calculated from this sample
     */
    OptionalDouble calculate(MonitoringSamplingPointAutoClosable sample);
}
