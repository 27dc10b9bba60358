/*
 * Stand-in for the maker's outside library vi.monitoring (performance monitoring); not the original
 * code. Samples are handed to java.util.logging (logger "vi.monitoring", level FINE).
 */
package vi.monitoring.nodsl.base.extradata;

import java.util.OptionalDouble;

import vi.monitoring.nodsl.base.MonitoringData;
import vi.monitoring.nodsl.base.MonitoringSamplingPointAutoClosable;

/**
 * Transfer rate of a measurement in bytes per second: its size divided by its duration.
 */
public class TransferRate implements IExtraDataCalculator
{
    @Override
    public OptionalDouble calculate(MonitoringSamplingPointAutoClosable sample)
    {
        MonitoringData data = sample.getData();
        double duration = data.getCalculatedDuration();
        if (data.getSize() < 0 || duration <= 0)
        {
            return OptionalDouble.empty();
        }
        return OptionalDouble.of(data.getSize() / duration);
    }
}
