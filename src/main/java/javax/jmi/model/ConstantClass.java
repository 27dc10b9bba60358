/*
 * Factory for Constant instances; the full overload takes the value as a string.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for Constant.
 */
public interface ConstantClass extends RefClass
{
    Constant createConstant();

    Constant createConstant(String name, String annotation, String value);
}
