/*
 * Unchecked exception that carries only a message given by the caller, so methods that throw it
 * need no throws clause.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

public class InvalidAdditionalModelFileException extends RuntimeException
{
   private static final long serialVersionUID = -5531456636800485926L;

   public InvalidAdditionalModelFileException(String message)
   {
      super(message);
   }
}
