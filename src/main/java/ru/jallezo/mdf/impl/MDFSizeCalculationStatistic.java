package ru.jallezo.mdf.impl;

import vellavex.utilities.Pair;

import java.util.HashMap;
import java.util.Map;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;

/**
 * Class is used to colect statistic of attributes passed to the {@link MDFSizeCalculationUtil#calculateSizeOfSubTree(ru.jallezo.mdf.ext.MDFObject, MDFSizeCalculationStatistic)} method. For
 * each kind of {@link CalculatingSizeType a size calculation counter} the average size can be accessed.
 * 
 */
@ReferencedByCodeGenerator(since = "?")
public class MDFSizeCalculationStatistic
{
    /**
     * Information which kind of information will be stored depending on the attribute type. Will be passed to the {@link #addMemorySizeForType(CalculatingSizeType, long)}
     * method and will be kept internal in the implementation of {@link MDFSizeCalculationStatistic}.
     */
    @ReferencedByCodeGenerator(since = "?")
    public enum CalculatingSizeType
    {
        STRING, MDFRICHTEXT, COLLECTION;
    };

    /**
     * Internal map to keep the statistic data.
     */
    private Map<CalculatingSizeType, Pair<Integer, Long>> _attributeType2TotalMemorySize = new HashMap<CalculatingSizeType, Pair<Integer, Long>>();

    /**
     * boolean flag if empty types should be considered or not for average memory usage calculation. When considered, the count of calculating types is increased, however the average memory usage may
     * get lower then.
     */
    private boolean _considerEmptyTypes = false;

    /**
     * Constructor.
     * 
     * @param considerEmptyTypes
     *        Boolean flag to consider or not to consider empty types for the statistic. Please see the {@link #_considerEmptyTypes comments on boolean attribute} for more information.
     */
    public MDFSizeCalculationStatistic(boolean considerEmptyTypes)
    {
        _considerEmptyTypes = considerEmptyTypes;
    }

    /**
     * Adds the given size to the internal memory size for the given type.
     * 
     * @param type
     *        Type which's value will be increased.
     * @param size
     *        Size to add to the already stored size. Must be positive.
     */
    @ReferencedByCodeGenerator(since = "?")
    public void addMemorySizeForType(CalculatingSizeType type, long size)
    {
        // A size of zero is skipped unless empty types are considered, so empty values do not
        // lower the average.
        if ((size == 0) && (_considerEmptyTypes == false))
        {
            return;
        }
        Pair<Integer, Long> count2MemorySize = _attributeType2TotalMemorySize.get(type);
        if (count2MemorySize == null)
        {
            // The pair holds (count, total size), and both start at zero the first time a type is
            // seen.
            count2MemorySize = new Pair<Integer, Long>(0, 0L);
            _attributeType2TotalMemorySize.put(type, count2MemorySize);
        }
        // The count and the total are always raised together, so a stored pair never has a count
        // of zero.
        count2MemorySize.setValue1(count2MemorySize.getValue1() + 1);
        count2MemorySize.setValue2(count2MemorySize.getValue2() + size);
    }

    /**
     * Returns the average memory usage by type, counting by the previous added sizes by
     * {@link #addMemorySizeForType(CalculatingSizeType, long) }.
     * 
     * @param type
     *        Type for which the average size should be returned to be calculated.
     * @return Average memory usage for passed type. Can be zero if there was no size with passed type added. Never {@code null}.
     */
    public long getAverageMemoryUsageByType(CalculatingSizeType type)
    {
        Pair<Integer, Long> count2MemorySize = _attributeType2TotalMemorySize.get(type);
        if (count2MemorySize != null)
        {
            // Integer division truncates: a total of 25 over a count of 2 gives 12. The count is
            // at least 1 here, because pairs are created only in addMemorySizeForType, which
            // increments it.
            return count2MemorySize.getValue2() / (count2MemorySize.getValue1());
        }
        else
        {
            // The type was never recorded, or all its sizes were zero and were skipped.
            return 0;
        }
    }

}
