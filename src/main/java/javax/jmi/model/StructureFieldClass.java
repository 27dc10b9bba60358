/*
 * Proxy for obtaining StructureField objects, either bare or with only a name and annotation set.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for StructureField.
 */
public interface StructureFieldClass extends RefClass
{
    StructureField createStructureField();

    StructureField createStructureField(String name, String annotation);
}
