/*
 * Stand-in for the maker's outside library vi.monitoring (performance monitoring); not the original
 * code. Samples are handed to java.util.logging (logger "vi.monitoring", level FINE).
 */
package vi.monitoring.nodsl.base;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;

import vi.monitoring.nodsl.base.extradata.IExtraDataCalculator;
import vi.monitoring.nodsl.base.facade.Monitoring;
import vi.monitoring.nodsl.base.pmon.PmonConstants;

/**
 * One running measurement, started by {@link Monitoring#measure}. Closing it stops the clock,
 * calculates the extra values that were asked for and hands the data to {@link Monitoring}.
 */
public class MonitoringSamplingPointAutoClosable implements AutoCloseable
{
    private final MonitoringData _data;
    private final List<String> _calculatedNames = new ArrayList<>();
    private final List<String> _calculatedUnits = new ArrayList<>();
    private final List<IExtraDataCalculator> _calculators = new ArrayList<>();
    private boolean _closed = false;

    public MonitoringSamplingPointAutoClosable(PmonConstants.SamplingPoint samplingPoint)
    {
        _data = new MonitoringData(samplingPoint);
    }

    public MonitoringData getData()
    {
        return _data;
    }

    /** Sets the processed size in bytes. */
    public void setSize(long size)
    {
        _data.setSize(size);
    }

    public void setExtraValue(String name, Number value)
    {
        _data.putExtraValue(name, value, null);
    }

    /** The value is calculated when the measurement is closed. */
    public void calculateExtraValue(String name, String unit, IExtraDataCalculator calculator)
    {
        _calculatedNames.add(name);
        _calculatedUnits.add(unit);
        _calculators.add(calculator);
    }

    @Override
    public void close()
    {
        if (_closed)
        {
            return;
        }
        _closed = true;
        _data.stop();
        for (int i = 0; i < _calculators.size(); i++)
        {
            OptionalDouble value = _calculators.get(i).calculate(this);
            if (value.isPresent())
            {
                _data.putExtraValue(_calculatedNames.get(i), value.getAsDouble(), _calculatedUnits.get(i));
            }
        }
        Monitoring.record(_data);
    }
}
