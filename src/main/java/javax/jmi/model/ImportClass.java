/*
 * Factory for Import instances; the full overload sets visibility and whether the import is
 * clustered.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for Import.
 */
public interface ImportClass extends RefClass
{
    Import createImport();

    Import createImport(String name, String annotation, VisibilityKind visibility, boolean isClustered);
}
