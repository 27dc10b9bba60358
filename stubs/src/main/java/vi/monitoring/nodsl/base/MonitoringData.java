/*
 * Stand-in for the maker's outside library vi.monitoring (performance monitoring); not the original
 * code. Samples are handed to java.util.logging (logger "vi.monitoring", level FINE).
 */
package vi.monitoring.nodsl.base;

import java.util.LinkedHashMap;
import java.util.Map;

import vi.monitoring.nodsl.base.pmon.PmonConstants;

/**
 * Data of one measurement: sampling point, duration, processed size and named extra values.
 */
public class MonitoringData
{
    private final PmonConstants.SamplingPoint _samplingPoint;
    private final long _startNanos;
    private long _endNanos = -1;
    private long _size = -1;
    private final Map<String, Number> _extraValues = new LinkedHashMap<>();
    private final Map<String, String> _extraUnits = new LinkedHashMap<>();

    MonitoringData(PmonConstants.SamplingPoint samplingPoint)
    {
        _samplingPoint = samplingPoint;
        _startNanos = System.nanoTime();
    }

    void stop()
    {
        _endNanos = System.nanoTime();
    }

    public PmonConstants.SamplingPoint getSamplingPoint()
    {
        return _samplingPoint;
    }

    /**
     * @return the measured duration in seconds; up to now while the measurement still runs
     */
    public double getCalculatedDuration()
    {
        long end = _endNanos < 0 ? System.nanoTime() : _endNanos;
        return (end - _startNanos) / 1_000_000_000d;
    }

    /**
     * @return the processed size in bytes, or -1 if none was set
     */
    public long getSize()
    {
        return _size;
    }

    void setSize(long size)
    {
        _size = size;
    }

    void putExtraValue(String name, Number value, String unit)
    {
        _extraValues.put(name, value);
        if (unit != null)
        {
            _extraUnits.put(name, unit);
        }
    }

    public Map<String, Number> getExtraValues()
    {
        return _extraValues;
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        text.append(_samplingPoint).append(": ").append(getCalculatedDuration()).append(" s");
        if (_size >= 0)
        {
            text.append(", size ").append(_size).append(" B");
        }
        for (Map.Entry<String, Number> entry : _extraValues.entrySet())
        {
            text.append(", ").append(entry.getKey()).append(' ').append(entry.getValue());
            String unit = _extraUnits.get(entry.getKey());
            if (unit != null)
            {
                text.append(' ').append(unit);
            }
        }
        return text.toString();
    }
}
