package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for Classifier (abstract: no instances of its own).
 */
public interface ClassifierClass extends RefClass
{
}
