package ru.jallezo.mdf.impl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the given field as a lazy feature to be initialized when needed.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LazyFeature
{
  /**
   * Values for multiplicity: TO_ONE for a single reference, MULTIPLE for a collection.
   */
  public final static int TO_ONE = 1;
  public final static int MULTIPLE = -1;
  
  /**
   * The type of the related object
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public Class<?>[] featureType() default LazyFeature.class;
  
  /**
   * The multiplicity of this relation, defaults to Integer.MIN_VALUE
   */
  public int multiplicity() default Integer.MIN_VALUE;
}
