/*
 * Holds a single MOF Package in the repository and builds on the generalizable-element behaviour
 * of its superclass. Most methods pass straight up to that superclass. This class adds four
 * things: it removes null from the element contents, it reports no references once the object has
 * been removed, it caches the MofPackageClass meta-object it uses as its class, and it keeps a
 * namespace URI in a plain field.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.MofPackage;
import javax.jmi.model.MofPackageClass;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class MOFMofPackageImpl extends MOFGeneralizableElementImpl implements MofPackage
{

  public MOFMofPackageImpl(MDFOutermostPackageImpl pkg)
  {
    super(pkg);
  }

  protected void mdfReplaceData(MDFObject old_object, Class remove_type)
  {
    super.mdfReplaceData(old_object ,remove_type);

    if(old_object instanceof MofPackage)
    {
      if(MofPackage.class.isAssignableFrom(remove_type))
      {
        MOFMofPackageImpl old_class = (MOFMofPackageImpl)old_object;
      }
    }
  }


  public java.util.Set mdfGetElementContents()
  {
    // Removes null from the set returned by the superclass, changing that set in place, and
    // returns the same set, so callers never see a null member.
    Set elements = super.mdfGetElementContents();
    elements.remove(null);
    return elements;
  }


  public Class mdfGetInterfaceClass()
  {
    return MofPackage.class;
  }

  protected void cleanup()
  {
    super.cleanup();
  }

  public void canBeElementAdded(MDFListImpl list_feature_impl, int element_id, Object new_element)
  {
    super.canBeElementAdded(list_feature_impl ,element_id ,new_element);
  }

  public void elementAdded(MDFListImpl list_feature_impl, int current_element_id, int new_element_id, Object new_element)
  {
    super.elementAdded(list_feature_impl ,current_element_id ,new_element_id ,new_element);
  }

  public void elementRemoved(MDFListImpl list_feature_impl, int current_element_id, int old_element_id, Object old_element)
  {
    super.elementRemoved(list_feature_impl ,current_element_id ,old_element_id ,old_element);
  }

  public void mdfSetValue(String attribute_name, Object attribute_value)
  {
    super.mdfSetValue(attribute_name, attribute_value);
  }

  public void mdfSetValueByID(int feature_id, Object attribute_value)
  {
    super.mdfSetValueByID(feature_id ,attribute_value);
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
    // Once the object is removed it adds nothing to outRefMap and returns before the superclass
    // step.
    if(mdfIsRemoved())
      return;
    super.mdfGetReferences(outRefMap);
  }

  public void mdfRemoveValue(String attribute_name, Object attribute_value)
  {
    super.mdfRemoveValue(attribute_name ,attribute_value);
  }

  public Object refGetValue(RefObject attr)
  {
    return super.refGetValue(attr);
  }

  public Object refGetValue(String name)
  {
    return mdfGetValue(name);
  }

  public void refSetValue(RefObject attr, Object val)
  {
    super.refSetValue(attr ,val);
  }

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

  public String refMofId()
  {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  private MDFClass metaClass = null;
  /**
   * Looked up on first call and cached. The cast requires the MofPackageClass meta-object to
   * implement MDFClass, and a null result is looked up again next time.
   */
  public javax.jmi.reflect.RefClass refGetClass()
  {
    if(metaClass == null)
      metaClass = (MDFClass)repository.getMetaObject(MofPackageClass.class);

    return metaClass;
  }

  public java.util.Collection refVerify(boolean arg1)
  {
    throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
  }

  public List internalGetOppositeCollection(int featureID, Object element)
  {
    return super.internalGetOppositeCollection(featureID, element);
  }


  /**
   * Reads the plain field, which stays null until setNsURI is called.
   */
  public String getNsURI()
  {
    return _nsURI;
  }

  public void setNsURI(String nsURI)
  {
    _nsURI = nsURI;
  }
  /**
   * Stored only in this object and set through setNsURI.
   */
  private String _nsURI;
}
