/*
 * Unchecked exception with only the default constructor, so it carries no message and no cause.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

public class MissingModelCacheWriteTransaction extends RuntimeException
{
   private static final long serialVersionUID = 8573684203296252265L;

}
