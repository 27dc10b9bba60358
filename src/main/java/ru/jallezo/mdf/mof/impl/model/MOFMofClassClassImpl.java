/*
 * Class proxy for MOF class elements: it creates MOFMofClassImpl objects, either empty or filled
 * from the seven MofClass attributes, and answers the reflective class-level questions.
 * createMofClass asks the repository for a new MofClass and, in the full form, sets each attribute
 * on it. refCreateInstance unpacks a positional argument list into one of those two calls. Package
 * lookups and the all-of-type collection are fetched from the repository once and then kept in
 * fields. Feature access by name or by feature object is passed on to the superclass or to the mdf
 * accessors.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jmi.model.MofClass;
import javax.jmi.model.MofClassClass;
import javax.jmi.model.MofFileClass;
import javax.jmi.model.VisibilityKind;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;
import javax.jmi.reflect.TypeMismatchException;
import javax.jmi.reflect.WrongSizeException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MofModelPackage;
import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MOFMofClassClassImpl extends MDFClassImpl implements MofClassClass {
  public void mdfSetValue(String name, Object value) {
    super.mdfSetValue(name, value);
  }

  public void mdfSetValueByID(int relId, Object collection) {
    switch (relId) {
      default:
        break;
    }
  }

  public Class mdfGetFeatureElementType(String featureName) {
    return super.mdfGetFeatureElementType(featureName);
  }

  public Class mdfGetFeatureType(String featureName) {
    return super.mdfGetFeatureType(featureName);
  }

  public Object mdfGetValue(String name) {
    return super.mdfGetValue(name);
  }

  public void mdfGetReferences(Map theElements) {
    super.mdfGetReferences(theElements);
  }

  public void mdfRemoveValue(String name, Object value) {
    super.mdfRemoveValue(name, value);
  }

  public MOFMofClassClassImpl(MDFOutermostPackageImpl repository) {
    super(repository);
  }

  /**
   * Builds an instance that carries a given UUID and XMI id, through the protected constructor of
   * MOFMofClassImpl.
   */
  @Override
  public ru.jallezo.mdf.impl.MDFObjectImpl newInstance(String uuid, String xmiid) {
      return new MOFMofClassImpl(repository, uuid, xmiid);
  }

  /**
   * Default instance: the repository creates it and no attribute is set here.
   */
  public final MofClass createMofClass() {
    return (MofClass) repository.create(MofClass.class);
  }

  /**
   * The cast below needs the repository to return a MOFMofClassImpl for MofClass. The attributes
   * are then set one by one, in parameter order, on the new object before the same proxy is
   * returned.
   */
  public final MofClass createMofClass(String name, java.lang.String annotation,
      boolean isRoot, boolean isLeaf, boolean isAbstract,
      VisibilityKind visibility,
      boolean isSingleton) {
    MofClass proxy = (MofClass) repository.create(MofClass.class);

    MOFMofClassImpl obj = (MOFMofClassImpl) proxy;
    obj.setName(name);
    obj.setAnnotation(annotation);
    obj.setRoot(isRoot);
    obj.setLeaf(isLeaf);
    obj.setAbstract(isAbstract);
    obj.setVisibility(visibility);
    obj.setSingleton(isSingleton);

    return proxy;
  }

  public Object refGetValue(RefObject feature) {
    return super.refGetValue(feature);
  }

  public Object refGetValue(final String name) {
    return mdfGetValue(name);
  }

  public void refSetValue(RefObject feature, Object newValue) {
    super.refSetValue(feature, newValue);
  }

  public void refSetValue(final String name, Object newValue) {
    mdfSetValue(name, newValue);
  }

  public Object refInvokeOperation(RefObject requestedOperation, List arguments) {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public Object refInvokeOperation(final String requestedOperation, List arguments) {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  /**
   * A null list throws NullPointerException, and an empty list gives the default instance. Any
   * size other than 0 or 7 throws WrongSizeException. The order is name, annotation, isRoot,
   * isLeaf, isAbstract, visibility, isSingleton, and the four flags must be non-null Booleans or
   * unboxing fails. Example: ["A", "doc", FALSE, TRUE, FALSE, v, FALSE] becomes
   * createMofClass("A", "doc", false, true, false, v, false).
   */
  public RefObject refCreateInstance(List args) {
    if (args == null)
      throw new NullPointerException();

    if (args.size() == 0)
      return createMofClass();
    if (args.size() != 7)
      throw new WrongSizeException(null);

    String name = (String) args.get(0);
    java.lang.String annotation = (java.lang.String) args.get(1);
    boolean isRoot = ((Boolean) args.get(2)).booleanValue();
    boolean isLeaf = ((Boolean) args.get(3)).booleanValue();
    boolean isAbstract = ((Boolean) args.get(4)).booleanValue();
    VisibilityKind visibility = (VisibilityKind) args.get(5);
    boolean isSingleton = ((Boolean) args.get(6)).booleanValue();

    return createMofClass(name, annotation, isRoot, isLeaf, isAbstract, visibility,
        isSingleton);
  }

  /**
   * A null name is rejected first, and any other name ends in TypeMismatchException. The three
   * struct and enum factories below follow the same pattern.
   */
  public RefStruct refCreateStruct(final String structName, List args) {
    if (structName == null)
      throw new NullPointerException();

    throw new TypeMismatchException(null, null, null);
  }

  public RefStruct refCreateStruct(RefObject dataType, List args) {
    if (dataType == null)
      throw new NullPointerException();

    throw new TypeMismatchException(null, null, null);
  }

  public RefEnum refCreateEnum(final String enumName, final String literalName) {
    if (enumName == null)
      throw new NullPointerException();

    throw new TypeMismatchException(null, null, null);
  }

  public RefEnum refCreateEnum(RefObject metaEnum, final String literalName) {
    if (metaEnum == null)
      throw new NullPointerException();

    throw new TypeMismatchException(null, null, null);
  }

  /**
   * Both package getters look up the same MofModelPackage meta-object, each caching it in its own
   * field on its first call.
   */
  private MofModelPackage mdfOutermostPackage = null;

  public RefPackage refOutermostPackage() {
    if (mdfOutermostPackage == null) {
      mdfOutermostPackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);

    }
    return mdfOutermostPackage;
  }

  private MofModelPackage mdfImmediatePackage = null;

  public RefPackage refImmediatePackage() {
    if (mdfImmediatePackage == null) {
      mdfImmediatePackage = (MofModelPackage) repository.getMetaObject(MofModelPackage.class);

    }
    return mdfImmediatePackage;
  }

  /**
   * Fixed MOF name reported for this proxy.
   */
  public String mdfGetMofName() {
    return "Class";
  }

  public String refMofId() {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  /**
   * Interface of the instances this proxy makes, whereas mdfGetInterfaceClass returns the proxy's
   * own interface.
   */
  public Class mdfGetInstanceInterfaceClass() {
    return MofClass.class;
  }

  public void mdfAddValueBefore(String relationName, Object relatedElement, Object element) {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public void mdfModifyValue(String relationName, Object relatedElement, Object element) {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public Object mdfInvokeOperation(String operation, List arguments) {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public Class mdfGetInterfaceClass() {
    return MofClassClass.class;
  }

  private Collection allOfType__ = null;

  /**
   * Built on the first call from the class proxies of MofClassClass and MofFileClass, then cached.
   * Later calls return the same collection object.
   */
  @SuppressWarnings({"unchecked", "unused"})
  public Collection refAllOfType() {
    if (allOfType__ == null) {
      List proxies = new ArrayList();


      {
        proxies.add(repository.getMetaObject(MofClassClass.class));}
      {
        proxies.add(repository.getMetaObject(MofFileClass.class));}


      allOfType__ = new MDFAllTypeCollection(proxies);
    }
    return allOfType__;
  }

  /**
   * Instance without a preset UUID or XMI id, made through the public constructor.
   */
  public MDFObject newInstance() {
    return new MOFMofClassImpl(repository);
  }
}
