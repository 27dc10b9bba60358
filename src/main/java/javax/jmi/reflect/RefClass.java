/*
 * Declares the class-level reflective operations an implementation must supply: creating
 * instances, structs and enums, and returning collections of objects by type or class.
 */
package javax.jmi.reflect;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract interface RefClass extends IAccessMetaRestricted, RefFeatured
{
    @Deprecated
    public abstract RefObject refCreateInstance(List paramList);

    public abstract Collection<?> refAllOfType();

    public abstract Collection refAllLoadedOfType();

    public abstract Collection refAllOfClass();

    public abstract RefStruct refCreateStruct(RefObject paramRefObject, List paramList);

    public abstract RefStruct refCreateStruct(String paramString, List paramList);

    public abstract RefEnum refCreateEnum(RefObject paramRefObject, String paramString);

    public abstract RefEnum refCreateEnum(String paramString1, String paramString2);

    /**
     * Overload of refAllOfType that takes a progress monitor; unlike the no-argument form, it
     * returns a raw Collection.
     */
    public abstract Collection refAllOfType(IProgressMonitor paramIProgressMonitor);
}
