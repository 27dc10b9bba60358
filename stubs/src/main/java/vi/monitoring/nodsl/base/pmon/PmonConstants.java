/*
 * Stand-in for the maker's outside library vi.monitoring (performance monitoring); not the original
 * code. Samples are handed to java.util.logging (logger "vi.monitoring", level FINE).
 */
package vi.monitoring.nodsl.base.pmon;

/**
 * Names of the sampling points and units of the performance monitoring.
 */
public final class PmonConstants
{
    private PmonConstants()
    {
    }

    /** Points in the code whose duration is measured. */
    public enum SamplingPoint
    {
        /** Loading the random-access model cache on a server (time-slice index). */
        LOAD_RAMC_SERVER,
        /** Loading the random-access model cache on a client. */
        LOAD_RAMC_CLIENT
    }

    /** Units of calculated extra values; toString gives the unit text. */
    public enum Unit
    {
        /** Bytes per second. */
        BANDWIDTH("B/s"),
        /** Artifacts per second. */
        ARTIFACT_THROUGHPUT("artifacts/s");

        private final String _text;

        Unit(String text)
        {
            _text = text;
        }

        @Override
        public String toString()
        {
            return _text;
        }
    }
}
