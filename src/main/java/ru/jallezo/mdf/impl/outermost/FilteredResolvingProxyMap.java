/*
 * Presents a ResolvingProxyMap of string keys to MDFObject values through FilteredMap with the
 * given filter. The estimated size and the detaching of model references are delegated to the
 * unfiltered inner map, so the estimate also counts entries the filter hides.
 */
package ru.jallezo.mdf.impl.outermost;

import vellavex.utilities.collections.IEstimatedSize;

import com.elredor.generalStore.utilities.FilteredMap;
import com.elredor.generalStore.utilities.ICollectionFilter;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.ResolvingProxyMap;

public class FilteredResolvingProxyMap extends FilteredMap<String, MDFObject> implements IEstimatedSize
{
    private ResolvingProxyMap _innerMap;

    public FilteredResolvingProxyMap(final ICollectionFilter filter, final ResolvingProxyMap innerMap)
    {
        super(String.class, MDFObject.class, filter, innerMap);
        _innerMap = innerMap;
    }

    @Override
    public int getEstimatedSize()
    {
        return _innerMap.getEstimatedSize();
    }

    public void detachModelReferences()
    {
        _innerMap.detachModelReferences();
    }
}
