package ru.jallezo.mdf.impl.modelcache;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class TempRandomAccessModelCache  extends MDFArtifactCacheAccess
{
    
    /**
     * This constructor populates this (because this class is a subtype) MDFArtifactCacheAccess with some values
     * from the given MDFArtifactCacheAccess original. The model artifact cache of the original is cloned for the
     * temporary outermost, the load artifact filter and the index are shared with the original.
     * 
     * @param tempOutermost The temporary outermost the cloned model artifact cache is bound to.
     * @param original The cache access to take the values from.
     */
    protected TempRandomAccessModelCache(MDFOutermostPackageImpl tempOutermost, MDFArtifactCacheAccess original)
    {
        super();
        this._outermost = tempOutermost;
        this._loadArtifactFilter = original._loadArtifactFilter;
        // Only the model artifact cache is cloned. The filter and index are the original's own
        // objects, so changes through either instance are shared.
        this._modelArtifactCache = original._modelArtifactCache.cloneForTemporaryOutermost(tempOutermost);
        this._index = original._index;
        this._config = new RamcConfig(original.getCachePersistence().getPath(), false, false);
    }


    @Override
    public void close()
    {
        // Closes only the cloned cache. The shared index and filter stay open for the original.
        this._modelArtifactCache.close();
    }

}
