/*
 * Emits the reflective accessors of a generated implementation class for one MOF class:
 * refGetValue, refSetValue, the methods from refFeaturedMethods, an empty extension point and
 * refGetClass. generate chooses between a root branch and a subclass branch, but the subclass
 * branch only calls rootAbstractMethods, so both branches emit the same code. Each emitted
 * accessor compares the feature's qualified name against every attribute and reference in the
 * class's contents, and falls back to the superclass method when none matches. Output goes through
 * the inherited line/sblock/sif helpers, so call order is text order.
 */
package ru.jallezo.mdf.generator.impl.object;

import javax.jmi.model.Attribute;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Reference;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

public class GenMMImplObjectRefAPI extends GenMMImplObject
{
  public GenMMImplObjectRefAPI( CommonState cs, MofClass cls )
  {
    super( cs, cls );
  }

  public void generate()
  {
    // A class with no supertypes takes the root branch; both branches end in rootAbstractMethods.
    if( superTypes(thisCls).size()==0 )
      rootAbstractMethods();
    else
      generateSubclassMethods();
  }

  private void rootAbstractMethods()
  {
    // The order of these calls fixes the order of the methods in the generated source.
    generateRefGetValue();
    generateRefSetValue();
    refFeaturedMethods(thisCls);
    generateExtensionPoint();
    generateRefGetClass();
  }

  private void generateExtensionPoint()
  {
    generateExtensionPointBody();
  }

  /**
   * Emits nothing, so the extension point adds no code to the output.
   */
  private void generateExtensionPointBody()
  {
    // nothing is generated here
  }

  private void generateRefGetClass()
  {
    line( "public "+REF_CLASS+" refGetClass()" );
    sblock();
      // The generated method looks up the metaclass once and caches it in _metaClass. The lookup
      // key is the class literal formed from the interface package plus the interface name plus
      // "Class".
      sif("_metaClass == null");
        line( "_metaClass = ("+MDF_CLASS+")repository.getMetaObject( "
           + _jmi.javaInterfacePackage( thisCls.getContainer() )+"."
           + _jmi.nameOfInterface( thisCls ) + "Class.class );" );
      eif();
      line( "return _metaClass;" );
    eblock();
  }

  private void generateReferenceSetCase( Reference reference )
  {
    pelseIf(MDF_BASE_OBJECT_IMPL+".checkQualifiedName( feature, "+ JMIUtil.getQualifiedNameAsParamList( reference ) + " )" );
    if( JMIUtil.isMultiple( reference ) )
    {
      // A multivalued end is filled through collectionSetting on the collection its getter
      // returns, not through a setter.
      line( "collectionSetting("+JMIUtil.getter(_jmi.genName(reference.getReferencedEnd()))+", (java.util.Collection)value);" );
    }
    else
    {
      line( JMIUtil.setter( _jmi.genName(reference.getReferencedEnd()), "("+_jmi.type( reference.getType() ) +") value" )+";");
    }
    eif();
    // A dangling "else " chains this case to the next one. After the last case, it attaches to the
    // block that delegates to super.
    sline("else ");
  }

  private void generateAttributeSetCase( Attribute attribute )
  {
    pelseIf(MDF_BASE_OBJECT_IMPL+".checkQualifiedName( feature, "+ JMIUtil.getQualifiedNameAsParamList( attribute ) + " )" );
    if( JMIUtil.isMultiple( attribute ) )
    {
      line( "collectionSetting("+JMIUtil.getter(_jmi.genName(attribute))+", (java.util.Collection)value);" );
    }
    else
    {
      line( JMIUtil.mutator( attribute, "("+_jmi.type( attribute ) +") value" )+";" );
    }
    eif();
    sline("else ");
  }

  private void generateRefSetValue()
  {
    line( "public void refSetValue("+REF_OBJECT+" feature, Object value)" );
    sblock();
      sline();
      for( Object mel : thisCls.getContents() )
      {

        // Attributes tagged INTERNAL get no case, so setting them falls through to
        // super.refSetValue. References are included without that check.
        if( isInstanceLevelAttribute(mel) && !_generator.hasTag((ModelElement)mel, MDFTag.INTERNAL ) )
        {
          generateAttributeSetCase( (Attribute) mel );
        }
        else if( mel instanceof Reference )
        {
          generateReferenceSetCase( (Reference )mel );
        }

      }

      println();
      sblock();
        line("super.refSetValue( feature, value  );");
      eblock();

    eblock();
  }

  private void generateRefGetValue()
  {
    line( "public Object refGetValue("+REF_OBJECT+" feature)" );
    sblock();

    for( Object mel : thisCls.getContents() )
    {
      if( isInstanceLevelAttribute(mel) )
      {
        Attribute attribute = (Attribute)mel;

        if( !_generator.hasTag( attribute, MDFTag.INTERNAL) )
        {
          // Each case is an independent if that returns, so no else chaining is needed. The super
          // call at the end runs only when nothing matched.
          sif(MDF_BASE_OBJECT_IMPL+".checkQualifiedName( feature, "+ JMIUtil.getQualifiedNameAsParamList( attribute ) + ")" );

          // Dual-typed attributes are returned as they are, whether or not they are collections.
          // Other types go through convertExpressionToAutoBoxedObject.
          if( JMIUtil.isDualType( attribute.getType() ) && !JMIUtil.isCollection( attribute ) )
          {
            line( "return " + JMIUtil.accessor( attribute )+";" );
          }
          else if( JMIUtil.isDualType( attribute.getType() ) && JMIUtil.isCollection( attribute ) )
          {
            line( "return " + JMIUtil.accessor( attribute )+";" );
          }
          else
          {
            line( "return " + convertExpressionToAutoBoxedObject( attribute.getType(), JMIUtil.accessor( attribute ) )+";" );
          }

          eif();

        }

      }
      if( mel instanceof Reference )
      {
        Reference reference = (Reference)mel;

        sif( MDF_BASE_OBJECT_IMPL+".checkQualifiedName( feature, "+ JMIUtil.getQualifiedNameAsParamList( reference ) + ")" );

        line( "return " + JMIUtil.accessor( reference ) +";");

        eif();

      } // end of attribute/reference case


    } // end of foreach

    line("return super.refGetValue(feature);");
    eblock();
  }


  private void generateSubclassMethods()
  {
    rootAbstractMethods();
  }
}
