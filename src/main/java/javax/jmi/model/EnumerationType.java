package javax.jmi.model;

import java.util.List;

/**
 * A data type whose values are the labels listed.
 */
public interface EnumerationType extends DataType
{
    /**
     * Raw List, so callers cast each label themselves.
     */
    List getLabels();
}
