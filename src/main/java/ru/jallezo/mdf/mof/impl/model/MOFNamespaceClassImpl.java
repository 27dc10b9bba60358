/*
 * Acts as the class proxy for MOF Namespace in the repository. It gives name-based reflective
 * access through its mdf* methods, which hand off to MDFClassImpl. refAllOfType gathers the
 * meta-objects of fifteen metaclasses, including NamespaceClass itself, into one collection that
 * is built once and then reused. The two package lookups also run once each on ModelPackage.class
 * and keep their results in fields. Struct and enum creation accept no input: a null argument
 * gives NullPointerException and anything else gives TypeMismatchException.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jmi.model.AliasTypeClass;
import javax.jmi.model.AssociationClass;
import javax.jmi.model.BehavioralFeatureClass;
import javax.jmi.model.ClassifierClass;
import javax.jmi.model.CollectionTypeClass;
import javax.jmi.model.DataTypeClass;
import javax.jmi.model.EnumerationTypeClass;
import javax.jmi.model.GeneralizableElementClass;
import javax.jmi.model.ModelPackage;
import javax.jmi.model.MofClassClass;
import javax.jmi.model.MofExceptionClass;
import javax.jmi.model.MofPackageClass;
import javax.jmi.model.Namespace;
import javax.jmi.model.NamespaceClass;
import javax.jmi.model.OperationClass;
import javax.jmi.model.PrimitiveTypeClass;
import javax.jmi.model.StructureTypeClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MOFNamespaceClassImpl extends MDFClassImpl
  implements NamespaceClass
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
  public MOFNamespaceClassImpl(MDFOutermostPackageImpl pkg)
  {
    super(pkg);
  }

  public Object refGetValue(RefObject attr)
  {
    return super.refGetValue(attr);
  }

  /**
   * Name-based reads go through mdfGetValue, so any override of the mdf accessor also applies
   * here.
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
   * Name-based writes go through mdfSetValue for the same reason.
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
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public RefStruct refCreateStruct(java.lang.String structType, java.util.List fieldValues)
  {
    // No struct types are defined here, so any non-null type name ends in TypeMismatchException.
    if(structType == null)
      throw new NullPointerException();
    throw new TypeMismatchException(null,null,null);
  }

  public RefStruct refCreateStruct(RefObject table,List args)
  {
    // The RefObject form follows the same rule, checking table for null first.
    if(table == null)
      throw new NullPointerException();
    throw new TypeMismatchException(null,null,null);
  }

  public RefEnum refCreateEnum(java.lang.String enumTypeName, java.lang.String literal)
  {
    // No enum types either, so a non-null name always gives TypeMismatchException.
    if(enumTypeName == null)
      throw new NullPointerException();
    throw new TypeMismatchException(null ,null ,null);
  }

  public RefEnum refCreateEnum(RefObject enumClass,String literal)
  {
    // The RefObject form checks enumClass for null and otherwise also gives TypeMismatchException.
    if(enumClass == null)
      throw new NullPointerException();
    throw new TypeMismatchException(null ,null ,null);
  }

  private javax.jmi.model.ModelPackage outermostPackageCache = null;
  public javax.jmi.reflect.RefPackage refOutermostPackage()
  {
    // Uses ModelPackage.class as the lookup key. If the result is null, the field stays null and
    // the lookup runs again on the next call.
    if(outermostPackageCache == null)
      outermostPackageCache = (ModelPackage)repository.getMetaObject(ModelPackage.class);

    return outermostPackageCache;
  }

  private javax.jmi.model.ModelPackage immediatePackageCache = null;
  public javax.jmi.reflect.RefPackage refImmediatePackage()
  {
    // Kept apart from the outermost cache but filled by the same ModelPackage lookup.
    if(immediatePackageCache == null)
      immediatePackageCache = (ModelPackage)repository.getMetaObject(ModelPackage.class);

    return immediatePackageCache;
  }

  public String mdfGetMofName()
  {
    // The MOF name used to identify this metaclass is "Namespace".
    return "Namespace";
  }

  public String refMofId()
  {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public Class mdfGetInstanceInterfaceClass()
  {
    // Objects counted under this class are reported as Namespace instances.
    return Namespace.class;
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
    // Gives the interface of this class proxy, not of its instances.
    return NamespaceClass.class;
  }

  private Collection allOfTypeCache = null;
  public Collection refAllOfType()
  {
    if(allOfTypeCache == null)
    {
      // The list holds fifteen meta-objects, from CollectionTypeClass through MofPackageClass, and
      // is passed to MDFAllTypeCollection once. A null from getMetaObject is added to the
      // ArrayList as is.
      List nsList = new ArrayList();
      nsList.add(repository.getMetaObject(CollectionTypeClass.class));
      nsList.add(repository.getMetaObject(OperationClass.class));
      nsList.add(repository.getMetaObject(PrimitiveTypeClass.class));
      nsList.add(repository.getMetaObject(AliasTypeClass.class));
      nsList.add(repository.getMetaObject(EnumerationTypeClass.class));
      nsList.add(repository.getMetaObject(MofExceptionClass.class));
      nsList.add(repository.getMetaObject(BehavioralFeatureClass.class));
      nsList.add(repository.getMetaObject(AssociationClass.class));
      nsList.add(repository.getMetaObject(NamespaceClass.class));
      nsList.add(repository.getMetaObject(MofClassClass.class));
      nsList.add(repository.getMetaObject(DataTypeClass.class));
      nsList.add(repository.getMetaObject(ClassifierClass.class));
      nsList.add(repository.getMetaObject(GeneralizableElementClass.class));
      nsList.add(repository.getMetaObject(StructureTypeClass.class));
      nsList.add(repository.getMetaObject(MofPackageClass.class));

      // Later calls return this same collection object without looking anything up again.
      allOfTypeCache = new MDFAllTypeCollection(nsList);
    }
    return allOfTypeCache;
  }

}
