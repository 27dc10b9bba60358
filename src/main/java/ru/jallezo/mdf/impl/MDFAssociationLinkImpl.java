/*
 * Holds the two ends of one association link, and the ends can be rebound through init. Equality
 * compares both ends by identity in order, so a link and its reverse are unequal, while hashCode,
 * being a sum, gives both the same hash.
 */
package ru.jallezo.mdf.impl;

import javax.jmi.reflect.RefAssociationLink;
import javax.jmi.reflect.RefObject;

public class MDFAssociationLinkImpl implements RefAssociationLink
{
  private RefObject firstEnd;
  private RefObject secondEnd;
  
  public MDFAssociationLinkImpl(RefObject firstEnd, RefObject secondEnd)
  {
    init(firstEnd, secondEnd);
  }

  /**
   * Final because the constructor calls it.
   */
  public final void init(RefObject firstEnd, RefObject secondEnd)
  {
    this.firstEnd  = firstEnd;
    this.secondEnd = secondEnd;
  }

  public RefObject refFirstEnd()
  {
    return firstEnd;
  }

  public RefObject refSecondEnd()
  {
    return secondEnd;
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof MDFAssociationLinkImpl)
    {
      MDFAssociationLinkImpl other = (MDFAssociationLinkImpl)obj;
      if ( (firstEnd==other.firstEnd) && (secondEnd==other.secondEnd) )
      {
        return true;
      }
      return false;
    }
    else
    {
      return super.equals(obj);
    }
  }
  
  public int hashCode()
  {
    return firstEnd.hashCode()+secondEnd.hashCode();
  }
}
