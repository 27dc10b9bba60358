/*
 * Base for association objects held in an outermost package repository. The association's meta
 * object is found lazily: the immediate package's meta object supplies its "contents", and the MOF
 * name from the subclass picks the entry. Links are exposed through a live collection that callers
 * cannot modify, and each link pairs two ends in an MDFAssociationLinkImpl.
 */
package ru.jallezo.mdf.impl;

import java.util.Collection;

import javax.jmi.reflect.RefAssociationLink;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFAssociation;
import ru.jallezo.mdf.ext.MDFObject;

public abstract class MDFAssociationImpl extends MDFBaseObjectImpl
                                         implements MDFAssociation
{
  /**
   * Stays null while the lookup fails, so each call to refMetaObject retries the lookup until a
   * meta object is found.
   */
  private RefObject metaobject;

  protected MDFAssociationImpl(MDFOutermostPackageImpl repository)
  {
    super(repository);
  }

	public RefObject refMetaObject()
	{
    if (metaobject==null)
    {
      final RefObject mop = refImmediatePackage().refMetaObject();
      if (mop!=null)
      {
        final Collection contents = (Collection)((MDFObject)mop).mdfGetValue("contents");
        metaobject = MDFOutermostPackageImpl.lookup(contents, mdfGetMofName());
      }
    }
    return metaobject;
  }


  protected abstract String mdfGetMofName();

  private Collection _links = new MDFUnmodifiableLiveCol();
  
  public final Collection refAllLinks()
  {
    return _links;
  }
  
  private final RefAssociationLink createLink(RefObject o1, RefObject o2)
  {
    return new MDFAssociationLinkImpl(o1, o2);
  }
  
  public void internalAddLink(RefObject o1, RefObject o2)
  {
  }
  
  public void internalRemoveLink(RefObject o1, RefObject o2)
  {
  }
  
  private MDFAssociationLinkImpl _tempLink;
  
  /**
   * Hands out one shared link rebound to the given ends, so a link returned earlier changes on the
   * next call.
   */
  private MDFAssociationLinkImpl getTempLink(RefObject o1, RefObject o2)
  {
    if (_tempLink==null)
    {
      _tempLink = new MDFAssociationLinkImpl(o1, o2);
    }
    else
    {
      _tempLink.init(o1, o2);
    }
    return _tempLink;
  }

  public Collection refVerify(boolean debugRequest)
  {
    throw new RuntimeException();
  }
  
}
