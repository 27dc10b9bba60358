/*
 * Common base of repository objects: each holds its outermost package repository and hands access
 * caching, undo recording and flag notification to it. Static helpers compute multiset differences
 * and copies, look up declared methods by reflection, and match an object's qualified name by
 * walking the "container" values from the object outward. NLS names are built from the model
 * element behind this object, either its own or its meta object's, as a dotted key that the
 * outermost package or the meta model resolves.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.GMDObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jmi.model.EnumerationType;
import javax.jmi.model.Import;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.StructuralFeature;
import javax.jmi.reflect.DirectionEnum;
import javax.jmi.reflect.IAccessRestricted;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.mof.StructuralFeatureGetter;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.InternalMDFObject;
import vi.mdf.nodsl.modeling.util.nls.MofNLSUtil;

@Deprecated
@ReferencedByCodeGenerator( since="?")
public abstract class MDFBaseObjectImpl extends GMDObject
                                        implements MDFBaseObject
{

  /**
   * The owning outermost package; for the outermost package itself the no-argument constructor
   * sets it to this object.
   */
  @ReferencedByCodeGenerator( since="?")
	protected final MDFOutermostPackageImpl repository;

	protected MDFBaseObjectImpl(MDFOutermostPackageImpl repository)
	{
		this.repository = repository;
  }

	/**
	 * Only for the outermost package itself: the cast throws ClassCastException if this object is
	 * not an MDFOutermostPackageImpl.
	 */
	protected MDFBaseObjectImpl()
	{
		this.repository = (MDFOutermostPackageImpl)this;
	}

  @ReferencedByCodeGenerator( since="?")
	public final MDFOutermostPackage mdfGetOutermostPackage()
	{
    return repository;
  }



  /**
   * Multiset difference: each element of b removes one matching occurrence, so a=[x,x,y] and b=[x]
   * give [x,y]. Neither argument is changed. When both static types are Set, the overload below is
   * chosen instead.
   */
  protected static Collection bagdiff(Collection a, Collection b)
  {
    final Collection rc = new ArrayList(a);
    final Iterator i = b.iterator();
    while (i.hasNext())
    {
      rc.remove(i.next());
    }
    return rc;
  }

  /**
   * Set difference: removeAll drops every element of b, so {x,y} minus {x} gives {y}.
   */
  protected static Set bagdiff(Set a, Set b)
  {
    final Set rc = new HashSet(a);
    rc.removeAll(b);
    return rc;
  }

  /**
   * Shallow mutable copies; the overload is picked by the argument's static type, so each result
   * type matches it.
   */
  protected static Collection scopy(Collection col)
  {
    return new ArrayList(col);
  }

  protected static List scopy(List col)
  {
    return new ArrayList(col);
  }

  protected static Set scopy(Set col)
  {
    return new HashSet(col);
  }

  /**
   * Unmodifiable views rather than copies: later changes to col show through the result.
   */
  protected static Collection ucopy(Collection col)
  {
    return Collections.unmodifiableCollection(col);
  }

  protected static Set ucopy(Set col)
  {
    return Collections.unmodifiableSet(col);
  }

  protected static List ucopy(List col)
  {
    return Collections.unmodifiableList(col);
  }
  
  protected static Method mdfGetMethod0(Class c, String name)
  {
    return mdfGetMethod(c, name, new Class[]{});
  }

  @ReferencedByCodeGenerator( since="?")
	protected static Method mdfGetMethod1(Class c, String name, Class param)
  {
    return mdfGetMethod(c, name, new Class[]{param});
  }

  protected static Method mdfGetMethod2(Class c, String name, Class param1, Class param2)
  {
    return mdfGetMethod(c, name, new Class[]{param1, param2});
  }

  /**
   * getDeclaredMethod finds only methods declared by c itself, public or not, never inherited
   * ones. On any failure the error is printed and null is returned, so callers get null rather
   * than an exception.
   */
  private static Method mdfGetMethod(Class c, String name, Class[] params)
  {
    try
    {
      return c.getDeclaredMethod(name, params);
    }
    catch (Exception ex)
    {
      System.err.println("initialization of "+c.getName()+" failes ("+name+")");
      ex.printStackTrace();
      return null;
    }
  }

  @ReferencedByCodeGenerator( since="?")
  public static final Namespace getNamespaceParent(Namespace namespace)
  {
    // The container comes first. If there is none, a namespace with exactly one importer takes
    // that import's container, and with zero or several importers the result is null.
    Namespace parent = namespace.getContainer();
    if (parent==null)
    {
      final Collection importer = namespace.getImporter();
      if (importer.size()==1)
      {
        parent = ((Import)importer.iterator().next()).getContainer();
      }
    }
    return parent;
  }

  @ReferencedByCodeGenerator( since="?")
  public static final boolean checkQualifiedName(RefObject ob, String n1)
  {
    // The name is compared with equals on n1, so an object whose name is null gives false.
    return n1.equals(((InternalMDFObject)ob).mdfGetValue("name"));
  }

  @ReferencedByCodeGenerator( since="?")
  public static final boolean checkQualifiedName(RefObject ob, String n1, String n2)
  {
    // Names run outermost first: n2 must be the object's own name and n1 its container's, so
    // ("P","C") matches C inside P. A missing container gives false.
    if (checkQualifiedName(ob, n2))
    {
      RefObject container = (RefObject)((InternalMDFObject)ob).mdfGetValue("container");
      if (container!=null)
      {
        return checkQualifiedName(container, n1);
      }
      else return false;
    }
    else return false;
  }

  @ReferencedByCodeGenerator( since="?")
  public static final boolean checkQualifiedName(Object ob1, String n1, String n2, String n3)
  {
    // Unlike the other overloads, this one takes Object and throws ClassCastException with its own
    // message for anything that is not a RefObject.
    if (ob1 instanceof RefObject)
    {
      RefObject ob = (RefObject)ob1;
      final RefObject container = (RefObject)((MDFObject)ob).mdfGetValue("container");
      if (container!=null)
      {
        // The container must match the first two names before the object's own name is checked
        // against n3. Each longer overload repeats this step, recursing down to the one-name form.
        if (MDFBaseObjectImpl.checkQualifiedName(container, n1, n2))
        {
          return MDFBaseObjectImpl.checkQualifiedName(ob, n3);
        }
        else return false;
      }
      else return false;
    }
    else
    {
      throw new java.lang.ClassCastException("the object is not a RefObject:"+ob1);
    }
  }

  public static final boolean checkQualifiedName(RefObject ob, String n1, String n2, String n3, String n4)
  {
    final RefObject container = (RefObject)((MDFObject)ob).mdfGetValue("container");
    if (container!=null)
    {
      if (MDFBaseObjectImpl.checkQualifiedName(container, n1, n2, n3))
      {
        return MDFBaseObjectImpl.checkQualifiedName(ob, n4);
      }
      else return false;
    }
    else return false;
  }

  public static final boolean checkQualifiedName(RefObject ob, String n1, String n2, String n3, String n4, String n5)
  {
    final RefObject container = (RefObject)((InternalMDFObject)ob).mdfGetValue("container");
    if (container!=null)
    {
      if (MDFBaseObjectImpl.checkQualifiedName(container, n1, n2, n3, n4))
      {
        return MDFBaseObjectImpl.checkQualifiedName(ob, n5);
      }
      else return false;
    }
    else return false;
  }

  public static final boolean checkQualifiedName(RefObject ob, String n1, String n2, String n3, String n4, String n5, String n6)
  {
    final RefObject container = (RefObject)((InternalMDFObject)ob).mdfGetValue("container");
    if (container!=null)
    {
      if (MDFBaseObjectImpl.checkQualifiedName(container, n1, n2, n3, n4, n5))
      {
        return MDFBaseObjectImpl.checkQualifiedName(ob, n6);
      }
      else return false;
    }
    else return false;
  }

  public static final boolean checkQualifiedName(RefObject ob, String n1, String n2, String n3, String n4, String n5, String n6, String n7)
  {
    final RefObject container = (RefObject)((InternalMDFObject)ob).mdfGetValue("container");
    if (container!=null)
    {
      if (MDFBaseObjectImpl.checkQualifiedName(container, n1, n2, n3, n4, n5, n6))
      {
        return MDFBaseObjectImpl.checkQualifiedName(ob, n7);
      }
      else return false;
    }
    else return false;
  }

  /**
   * Array form of the overloads above: the last entry is the object's own name, and earlier
   * entries are checked against successive containers, so {"P","C","f"} needs f in C in P.
   * Containers above the first entry are not checked, so deeper nesting still matches. An empty
   * array throws ArrayIndexOutOfBoundsException.
   */
  public static final boolean checkQualifiedName(RefObject ob, String[] names)
  {
    if (names[names.length-1].equals(((InternalMDFObject)ob).mdfGetValue("name")))
    {
      RefObject container = (RefObject)((InternalMDFObject)ob).mdfGetValue("container");
      for (int i=names.length-2; i>=0; --i)
      {
        if (   container != null
            && names[i].equals(((InternalMDFObject)container).mdfGetValue("name")) )
        {
          container = (RefObject)((InternalMDFObject)container).mdfGetValue("container");
        }
        else return false;
      }
      return true;
    }
    else return false;
  }

  /**
   * Makes col hold the elements of newCol by removing and adding only what differs, leaving shared
   * elements in place: col=[a,b] and newCol=[b,c] remove a and add c.
   */
  @ReferencedByCodeGenerator( since="?")
  public static final void collectionSetting(Collection col, Collection newCol)
  {
    // Both differences are computed on copies before col is touched, so the loops below never read
    // a collection they are changing.
    final Collection removed = bagdiff(col, newCol);
    final Collection added   = bagdiff(newCol, col);
    for (Object element : removed)
    {
      col.remove( element );
    }
    for (Object element : added)
    {
      col.add( element );
    }
  }
  
  @Override
  public String refNLSName()
  {
    ModelElement self;
    // An object that is not itself a ModelElement is named after its meta object, whose outermost
    // package then resolves the key.
    if (this instanceof ModelElement)
    {
      self = (ModelElement)this;
    }
    else
    {
      self = (ModelElement)refMetaObject();
    }
    String name = getFullName(self);
    name = ((MDFObject)self).mdfGetOutermostPackage().refNLSName(name, self.getName());
    return name;
  }
  
  /**
   * Builds a dotted key of at most three parts: x in package P gives "P.x", x in class C inside P
   * gives "P.C.x", and x with no container gives "x".
   */
  private static String getFullName(ModelElement theSelf)
  {
    String name = "";
    if (   !(theSelf.getContainer() instanceof MofPackage)
        && theSelf.getContainer() != null )
    {
      name = theSelf.getContainer().getContainer().getName() + ".";
    }
    String className = "";
    if (theSelf.getContainer() != null)
    {
      className = theSelf.getContainer().getName() + "."; 
    }
    name=name+className+theSelf.getName();
    return name;
  }
  
  public String refNLSName(RefEnum theEnum)
  {
    String name = "";
    // Each type-name segment is followed by a dot, then the literal is added in identifier form,
    // so segments [P,E] give "P.E." plus the converted literal.
    final Collection enumPackages = theEnum.refTypeName();
    for (Object element : enumPackages)
    {
      final String pack = (String)element;
      name = name + pack + ".";
    }
    
    name = name + MofNLSUtil.convertEnumLiteralCharactersToJavaIdentifiers(theEnum.toString());
    name = mdfGetOutermostPackage().getMetaModel().refNLSName(name, theEnum.toString());
    return name;
  }
  
  public String refNLSName(RefEnum refEnum, DirectionEnum direction)
  {
    String nlsName = refNLSName(refEnum);
    return getDirectionBasedNLSName(direction, nlsName);
  }

  private static String getDirectionBasedNLSName(DirectionEnum direction, String nlsName)
  {
    // The name must contain the separator, or IllegalArgumentException is thrown. FORWARD keeps
    // the text before the separator; any other direction keeps the text starting three characters
    // after the separator's start.
    int dollarIndex = nlsName.indexOf(DirectionEnum.DIRECTION_SEPARATOR);
    if (dollarIndex==-1)
    {
      throw new IllegalArgumentException(DirectionEnum.DIRECTION_SEPARATOR.toLowerCase()+" expexcted");
    }
    return direction==DirectionEnum.FORWARD? nlsName.substring(0,dollarIndex)
                                           : nlsName.substring(dollarIndex+3);
  }
  
  public String refNLSName(String refEnumLiteral, DirectionEnum direction)
  {
    String nlsName = refNLSName(refEnumLiteral);
    return getDirectionBasedNLSName(direction, nlsName);
  }


  /**
   * Picks the key by the kind of model element. An enumeration adds the converted literal to its
   * full name, a package asks the meta model with the name as key, and a class returns the
   * matching structural feature's own NLS name. Any other kind, or a class without that feature,
   * gives the name in square brackets, such as "[foo]".
   */
  public String refNLSName(String theFeatureName)
  {
    ModelElement self;
    if (this instanceof ModelElement)
    {
      self = (ModelElement)this;
    }
    else
    {
      self = (ModelElement)refMetaObject();
    }
    if (self instanceof EnumerationType)
    {
      String enumName = getFullName(self)+".";
      enumName = enumName + MofNLSUtil.convertEnumLiteralCharactersToJavaIdentifiers(theFeatureName);
      return mdfGetOutermostPackage().refNLSName(enumName, theFeatureName);
    }
    else if (self instanceof MofPackage)
    {
      return mdfGetOutermostPackage().getMetaModel().refNLSName(theFeatureName, theFeatureName);
    }
    else if (self instanceof MofClass)
    {
      final StructuralFeature structuralFeature = getStructuralFeature(theFeatureName);
      if (structuralFeature!=null)
      {
        return structuralFeature.refNLSName();
      }
    }
    return ("["+theFeatureName+"]");
  }
  
  private StructuralFeature getStructuralFeature(String featureName)
  {
    // A MofClass looks the feature up through StructuralFeatureGetter. Any other object asks the
    // feature info of its MDF class, and gets null if the feature does not exist.
    if (this instanceof MofClass)
    {
      return StructuralFeatureGetter.getStructuralFeatureRecursive((MofClass)this, featureName);
    }
    else
    {
      return getStructuralFeatureFromMDFObjectOrMDFClass(this, featureName);
    }
  }
  
  private static StructuralFeature getStructuralFeatureFromMDFObjectOrMDFClass(
                                                                MDFBaseObject baseObject, 
                                                                String featureName)
  {
    final MDFFeatureInfo featureInfo =
      getMDFClass(baseObject).mdfGetFeatureInfoIfFeatureExists(featureName);
    if (featureInfo!=null)
    {
      return featureInfo.getStructuralFeature(baseObject);
    }
    else return null;
  }

  private static MDFClass<?> getMDFClass(MDFBaseObject baseObject)
  {
    // An MDFClass serves as its own class; other objects use the meta object proxy registered for
    // their interface class.
    if (baseObject instanceof MDFClass<?>)
    {
      return (MDFClass<?>)baseObject;
    }
    else
    {
      return baseObject.mdfGetOutermostPackage().getMetaObjectProxyFromInterface(
                                                   baseObject.mdfGetInterfaceClass());
    }
  }

  public String refMofId()
  {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public Object refInvokeOperation(RefObject requestedOperation, List args)
  {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public Object refInvokeOperation(String requestedOperation, List args)
  {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public Collection refVerify(boolean debugRequest)
  {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  /**
   * These access-cache methods keep no state here: each passes this object, cast to
   * IAccessRestricted, and the attribute if one is given, to the repository. The cast throws for a
   * subclass that does not implement it.
   */
  public boolean hasReadAccessCached()
  {
    return repository.hasReadAccessCached((IAccessRestricted)this);
  }

  protected void setReadAccessCache(boolean hasReadAccess)
  {
    repository.setReadAccessCached((IAccessRestricted)this, hasReadAccess);
  }

  protected boolean hasWriteAccessCached()
  {
    return repository.hasWriteAccessCached((IAccessRestricted)this);
  }

  protected void setWriteAccessCached(boolean writeAccess)
  {
    repository.setWriteAccessCached((IAccessRestricted)this, writeAccess);
  }

  protected void setReadAccessCached(boolean readAccess, String attribute)
  {
    repository.setReadAccessCached((IAccessRestricted)this, readAccess, attribute);
  }

  protected boolean hasReadAccessCached(String attribute)
  {
    return repository.hasReadAccessCached((IAccessRestricted)this, attribute);
  }

  protected void setWriteAccessCached(boolean writeAccess, String attribute)
  {
    repository.setWriteAccessCached((IAccessRestricted)this, writeAccess, attribute);
  }

  protected boolean hasWriteAccessCached(String attribute)
  {
    return repository.hasWriteAccessCached((IAccessRestricted)this, attribute);
  }

  protected void setWriteAccessIfNoLockedCached(boolean writeAccessIfCheckedOut, String attribute)
  {
    repository.setWriteAccessIfNoLockedCached((IAccessRestricted)this, writeAccessIfCheckedOut, attribute);
  }

  protected boolean hasWriteAccessIfNoLockedCached(String attribute)
  {
    return repository.hasWriteAccessIfNoLockedCached((IAccessRestricted)this, attribute);
  }

  protected void setWriteAccessDuringCreationCached(boolean writeAccess, String attribute)
  {
    repository.setWriteAccessDuringCreationCached((IAccessRestricted)this, writeAccess, attribute);
  }

  protected boolean hasWriteAccessDuringCreationCached(String attribute)
  {
    return repository.hasWriteAccessDuringCreationCached((IAccessRestricted)this, attribute);
  }
  
  protected void setExplicitWriteAccessCached(boolean writeAccess, String attribute)
  {
    repository.setExplicitWriteAccessCached((IAccessRestricted)this, writeAccess, attribute);
  }

  protected boolean hasExplicitWriteAccessCached(String attribute)
  {
    return repository.hasExplicitWriteAccessCached((IAccessRestricted)this, attribute);
  }
  
  /**
   * Sets or clears the flag, records the change for undo and tells the flag listeners.
   */
  public void handleFlagSetAndNotifyListener(final int objectStatusFlag, final boolean newStatus)
  {
    // handleFlagSet must run first because its result is passed on as the old status. The undo
    // entry is recorded even when the value did not change.
    final boolean oldStatus = handleFlagSet(objectStatusFlag, newStatus);
    logFlagSet(objectStatusFlag, oldStatus, newStatus);
    notifyFlagSet(objectStatusFlag, oldStatus, newStatus);
  }

  protected void logFlagSet(final int objectStatusFlag, final boolean oldStatus, final boolean newStatus)
  {
    repository.enlistObjectStatusFlagUndo(this, objectStatusFlag, oldStatus, newStatus);
  }
  
  protected void notifyFlagSet(final int objectStatusFlag, final boolean oldStatus, final boolean newStatus)
  {
    // Listeners hear only of real changes: setting a flag to its current value sends nothing.
    if(oldStatus!=newStatus)
    {
      repository.notifyGMDObjectFlagChanged(this, objectStatusFlag, oldStatus, newStatus);
    }
  }

}
