/*
 * Acts as the class proxy for MOF Package objects in the repository and creates instances through
 * repository.create(MofPackage.class). It can make a bare instance or fill six attributes, and
 * refCreateInstance picks between these by the length of its argument list. Name-based reflective
 * reads and writes go through the mdf* methods, which hand off to MDFClassImpl. The package
 * lookups and the all-of-type collection are resolved from repository meta-objects on first call
 * and kept in fields. Struct and enum creation accept no input: a null argument gives
 * NullPointerException and anything else gives TypeMismatchException.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofPackage;
import javax.jmi.model.MofPackageClass;
import javax.jmi.model.VisibilityKind;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;
import javax.jmi.reflect.WrongSizeException;

import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MOFMofPackageClassImpl extends MDFClassImpl implements MofPackageClass
{

  public void mdfSetValue(String attribute_name, Object attribute_value)
  {
    super.mdfSetValue(attribute_name, attribute_value);
  }

  public void mdfSetValueByID(int feature_id, Object attribute_value)
  {
  }

  public Class mdfGetFeatureElementType(String feature_name)
  {
    return super.mdfGetFeatureElementType(feature_name);
  }

  public Class mdfGetFeatureType(String feature_name)
  {
    return super.mdfGetFeatureType(feature_name);
  }

  public Object mdfGetValue(String feature_name)
  {
    return super.mdfGetValue(feature_name);
  }


  public void mdfGetReferences(Map outRefMap)
  {
    super.mdfGetReferences(outRefMap);
  }


  public void mdfRemoveValue(String attribute_name, Object attribute_value)
  {
    super.mdfRemoveValue(attribute_name ,attribute_value);
  }


  /**
   * Passes the outermost package straight to MDFClassImpl with no further setup.
   */
  public MOFMofPackageClassImpl(MDFOutermostPackageImpl pkg)
  {
    super(pkg);
  }

  public final MofPackage createMofPackage()
  {
    // The cast assumes the repository returns an object implementing MofPackage for this interface
    // key.
    return (MofPackage)repository.create(MofPackage.class);
  }

  public final MofPackage createMofPackage(
    java.lang.String name,
    java.lang.String annotation,
    boolean isRoot,
    boolean isLeaf,
    boolean isAbstract,
    javax.jmi.model.VisibilityKind visibility
  )
  {
    // This casts to the concrete MOFMofPackageImpl so the attribute setters can be called, so the
    // repository must build that class for MofPackage.class or a ClassCastException follows.
    MOFMofPackageImpl result = (MOFMofPackageImpl)repository.create(MofPackage.class);

    // Values go to the setters as given, with no checks, so a null name or annotation is stored
    // unchanged.
    result.setName(name);
    result.setAnnotation(annotation);
    result.setRoot(isRoot);
    result.setLeaf(isLeaf);
    result.setAbstract(isAbstract);
    result.setVisibility(visibility);
    return result;
  }


  public Object refGetValue(RefObject attr)
  {
    return super.refGetValue(attr);
  }

  /**
   * Name-based JMI access goes through mdfGetValue, so any override of the mdf accessor also
   * applies here.
   */
  public Object refGetValue(String name)
  {
    return mdfGetValue(name);
  }

  public void refSetValue(RefObject attr, Object val)
  {
    super.refSetValue(attr ,val);
  }

  /**
   * Routes through mdfSetValue for the same reason as the name-based getter.
   */
  public void refSetValue(String name, Object val)
  {
    mdfSetValue(name ,val);
  }

  public java.lang.Object refInvokeOperation(RefObject operation, List arguments)
  {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public Object refInvokeOperation(String name, List arguments)
  {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public RefObject refCreateInstance(java.util.List args)
 {
    // A null list is rejected before size() is read.
    if (args == null) {
      throw new NullPointerException();
    }
    // Only sizes 0 and 6 are accepted. For example, ["P", "doc", TRUE, FALSE, FALSE, kind] maps in
    // order to name, annotation, isRoot, isLeaf, isAbstract and visibility, while a list of 3
    // gives WrongSizeException. A wrongly typed element causes a ClassCastException, and a null
    // Boolean causes a NullPointerException on booleanValue().
    if (args.size() == 0) {
      return createMofPackage();
    } else if (args.size() == 6) {
      return createMofPackage(
        (String)args.get(0),
        (String)args.get(1),
        ((Boolean)args.get(2)).booleanValue(),
        ((Boolean)args.get(3)).booleanValue(),
        ((Boolean)args.get(4)).booleanValue(),
        (VisibilityKind)args.get(5));
    } else {
      throw new WrongSizeException(null);
    }
  }

  public RefStruct refCreateStruct(java.lang.String structType, java.util.List fieldValues)
  {
    // This class defines no struct types, so every non-null name ends in TypeMismatchException.
    if(structType == null)
      throw new NullPointerException();
    throw new TypeMismatchException(null,null,null);
  }

  public RefStruct refCreateStruct(RefObject table, List args)
  {
    if(table == null)
      throw new NullPointerException();
    throw new TypeMismatchException(null,null,null);
  }

  /**
   * There are no enum types either, so the same rule holds: null gives NullPointerException and
   * anything else gives TypeMismatchException.
   */
  public RefEnum refCreateEnum(java.lang.String enumTypeName, java.lang.String literal)
  {
    if(enumTypeName == null)
      throw new NullPointerException();
    throw new TypeMismatchException(null ,null ,null);
  }

  public RefEnum refCreateEnum(RefObject enumClass,String literal)
  {
    if(enumClass == null)
      throw new NullPointerException();
    throw new TypeMismatchException(null ,null ,null);
  }

  private javax.jmi.model.ModelPackage outermostPackageCache = null;
  /**
   * Looked up once and then cached. The outermost and immediate package both resolve to the
   * MofModelPackage meta-object (this package itself).
   */
  public javax.jmi.reflect.RefPackage refOutermostPackage()
  {
    // If getMetaObject returns null, the cache stays null and the lookup runs again on every call.
    if(outermostPackageCache == null)
      outermostPackageCache = (ModelPackage)repository.getMetaObject(ru.jallezo.mdf.ext.MofModelPackage.class);

    return outermostPackageCache;
  }

  /**
   * Kept apart from the outermost cache but filled by the same MofModelPackage lookup.
   */
  private javax.jmi.model.ModelPackage immediatePackageCache = null;
  public javax.jmi.reflect.RefPackage refImmediatePackage()
  {
    if(immediatePackageCache == null)
      immediatePackageCache = (ModelPackage)repository.getMetaObject(ru.jallezo.mdf.ext.MofModelPackage.class);

    return immediatePackageCache;
  }

  public String mdfGetMofName()
  {
    // The MOF name is "Package", not the Java interface name MofPackage.
    return "Package";
  }

  public String refMofId()
  {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  /**
   * Gives the interface of the objects this class creates, whereas mdfGetInterfaceClass gives the
   * interface of this class proxy itself.
   */
  public Class mdfGetInstanceInterfaceClass()
  {
    return MofPackage.class;
  }

  public void mdfAddValueBefore(
    String feature_name,
    Object element_before,
    Object element)
  {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public void mdfModifyValue(
    String feature_name,
    Object old_value,
    Object new_value)
  {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public Object mdfInvokeOperation(String operation_name, List arguments)
  {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public Class mdfGetInterfaceClass()
  {
    return MofPackageClass.class;
  }

  private Collection allOfTypeCache = null;
  public Collection refAllOfType()
  {
    // Built once over a list holding just the MofPackageClass meta-object, and later calls return
    // the same collection object.
    if(allOfTypeCache == null)
    {
      List nsList = new ArrayList();
      nsList.add(repository.getMetaObject(MofPackageClass.class));

      allOfTypeCache = new MDFAllTypeCollection(nsList);
    }
    return allOfTypeCache;
  }

  /**
   * Returns a bare instance with default attribute values.
   */
  public ru.jallezo.mdf.ext.MDFObject newInstance()
  {
    // Constructs MOFMofPackageImpl directly rather than through repository.create, so none of the
    // attributes set by createMofPackage are filled.
    return new MOFMofPackageImpl(repository);
  }

}
