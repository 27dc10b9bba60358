/*
 * Stand-in for the maker's outside library vi.monitoring (performance monitoring); not the original
 * code. Samples are handed to java.util.logging (logger "vi.monitoring", level FINE).
 */
package vi.monitoring.nodsl.base.facade;

import java.util.logging.Level;
import java.util.logging.Logger;

import vi.monitoring.nodsl.base.MonitoringData;
import vi.monitoring.nodsl.base.MonitoringSamplingPointAutoClosable;
import vi.monitoring.nodsl.base.pmon.PmonConstants;

/**
 * Entry point of the performance monitoring.
 */
public final class Monitoring
{
    private static final Logger LOGGER = Logger.getLogger("vi.monitoring");

    private Monitoring()
    {
    }

    /**
     * Starts measuring; the measurement ends when the returned object is closed.
     */
    public static MonitoringSamplingPointAutoClosable measure(PmonConstants.SamplingPoint samplingPoint)
    {
        return new MonitoringSamplingPointAutoClosable(samplingPoint);
    }

    /**
     * Records the data of a finished measurement.
     */
    public static void record(MonitoringData data)
    {
        if (LOGGER.isLoggable(Level.FINE))
        {
            LOGGER.fine(data.toString());
        }
    }
}
