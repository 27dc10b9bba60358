/*
 * Emits Java source for the implementation side of an association whose opposite end holds many
 * elements, which the generated code treats as a list or set. Each generator method takes a pair
 * of ends: `ae`, the end belonging to this class, and `ret`, the opposite end whose elements the
 * generated collection holds. Generated switch cases are keyed by `_jmi.genCollectionId(ret)`, so
 * the added, removed and can-be-added cases must use the same id as
 * `internalGetOppositeCollection`. Each `sif` is closed by an `eif` and each `sblock` by an
 * `eblock`, so the emitted braces nest correctly.
 */
package ru.jallezo.mdf.generator.impl.object;

import vellavex.utilities.Pair;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.TypedElement;
import javax.jmi.reflect.TypeMismatchException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.jmi.Constants;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFListImpl;

/**
 * Can generate one end of the association (the one which is List or Set).
 */
public class GenImplListSetAssociation extends GenImplAsc
{

  /**
   * `state` and `mc` go to the superclass; the reuse end list is only stored here.
   */
  public GenImplListSetAssociation( CommonState state, MofClass mc, List<AssociationEnd> reuseAssociationEnds ) throws IOException
  {
    super( state, mc );
    _thisReuseAsssociationEnds = reuseAssociationEnds;
  }

  /**
   * Emits one `case` that validates `newElement` before it joins the `ret`-side collection. The
   * checks run in this order: upper bound, incoming object, outermost package, duplicates, then
   * type. When an element fails, the exception thrown is the one from the first check that fails.
   */
  public void canBeElementAddedCase( AssociationEnd ae, AssociationEnd ret )
  {
    final String elType = _jmi.implType( ret.getType() );
    final String elTypeOther = _jmi.genName( ret );
    line( "case " + _jmi.genCollectionId( ret ) + ":" );

    // The bound check is written against the generated local `list`, and the candidate is passed
    // cast to `MDFObject`.
    upperBoundsControl( ret, "list", "(" + MDFObject.class.getCanonicalName() + ") newElement" );
    mdfInstance( "newElement", "" );
    checkIncomingObjectList( ae, ret, true );

    line( "outermostPackageFromNewElement = ((" + MDFBaseObjectImpl.class.getCanonicalName() + ")newElement).mdfGetOutermostPackage();" );
    line( "outermostPackageEquals(outermostPackageFromNewElement, newElement);" );

    // A unique end rejects an element already in `list`. An ordered, non-unique end instead looks
    // from the other side: it rejects the element when that element's own collection for `ae`
    // already contains this object. An end that is neither unique nor ordered gets no duplicate
    // check.
    if( isUnique( ret ))
    {
      sif( "list.contains( newElement )" );
      {
        line( "throw new javax.jmi.reflect.DuplicateException( newElement, " + genGetReferenceObjectForTimeSlice("this") + ");" );
      }
      eif();
    }
    else if( _jmi.isOrdered( ret ))
    {
      final String newElementType = _jmi.implType( ret.getType() );
      final String ref = JMIUtil.getter( _jmi.genName( ae ));
      sif( "((" + newElementType + ")newElement)." + ref + ".contains( " + genGetReferenceObjectForTimeSlice("this") + " )" );
      {
        line( "throw new javax.jmi.reflect.DuplicateException( newElement," + genGetReferenceObjectForTimeSlice("this") + ");" );
      }
      eif();
    }
    // Non-matching elements raise `TypeMismatchException`, carrying the element, the expected
    // interface class and this object.
    sif( " ! (newElement instanceof " + _jmi.type( ret.getType() ) + ") " );
    {
      line( "throw new " +
            TypeMismatchException.class.getCanonicalName() + "(newElement, " +
            _jmi.type( ret.getType() ) + ".class, " + genGetReferenceObjectForTimeSlice("this") + ");"
      );

    }
    eif();

    line( "break;" );
  }


  /**
   * Emits `internalGetOppositeCollection`, which maps a collection id to the collection on object
   * `o` that points back at this object. It does this by casting `o` to the implementation type of
   * `ret` and calling the getter for `ae`.
   */
  public void generateInternalGetOppositeCollection()
  {
    line( "public java.util.List internalGetOppositeCollection( int collectionId, Object o )" );
    sblock();
    {
      line( "switch( collectionId )" );
      sblock();
      {
        // The double cast through raw `Collection` only retypes the result; entries that are not
        // association ends are filtered out below.
        final Collection<TypedElement> assEnds = (Collection<TypedElement>) (Collection) JMIUtil.elementsByType( thisCls );
        for( TypedElement assEndUnknown : assEnds )
        {
          if( assEndUnknown instanceof AssociationEnd )
          {
            final AssociationEnd ae = (AssociationEnd)assEndUnknown;
            final AssociationEnd ret = JMIUtil.oppositeEnd(ae);
            // Only ends whose own side `ae` is ordered get a case; every other id falls through to
            // the superclass call emitted after the switch.
            if ( JMIUtil.isOrdered(ae) )
            {
              final String colId = _jmi.genName( ret );
              sline( "case " + _jmi.genCollectionId( ret ) + " : " );
              print( "return (("+_jmi.implType( ret.getType() )+")o)." );
              println( JMIUtil.getter( _jmi.genName( ae ) ) + ";" );
            }
          }
        }
      }
      eblock();
      line( "return super.internalGetOppositeCollection( collectionId, o );" );
    }
    eblock();
  }

  /**
   * Emits the `case` run after `removedObject` has left the `ret`-side collection, opening a block
   * that the `eblock` near the end closes.
   */
  public void elementRemovedCase( AssociationEnd ae, AssociationEnd ret )
  {
    final String colId = _jmi.genName( ret );
    line( "case " + _jmi.genCollectionId( ret ) + " : " );
    sblock();
    final String assProps = NameUtil.getConstantName( JMIUtil.getName( ret ) );
    // For a proxy element the case only logs undo and change-log entries and updates scope flags,
    // then breaks early. It skips the unref, marker, event and sync steps below.
    sif( "removedObject instanceof "+Constants.ABSTRACT_MDFOBJECT_PROXY);
    {
      // Ordered ends log the removal with its `position`; unordered ends log `-1` as the position.
      if( JMIUtil.isOrdered( ret ) )
      {
        sif("needUndo() ");
        line("logProxyRelationRemoved(\""+getRefName(ret)+"\", ("+ABSTRACT_MDFOBJECT_PROXY+")removedObject" +
            ", position);");
        eif();
        sif("mdfNeedChangeLog()");
         line( "mdfChangeLogRelationRemove(" + relationInfo( ret ) + ", getMDFObjectOrCreateProxyMDFObject(removedObject), position, false);" );
           eif();
      }
      else
      {
        sif("needUndo() ");
        line("logProxyRelationRemoved(\""+getRefName(ret)+"\", ("+ABSTRACT_MDFOBJECT_PROXY+")removedObject" +
            ", -1);");
        eif();
        sif("mdfNeedChangeLog()");
        line("mdfChangeLogRelationRemove(" + relationInfo( ret ) + ", getMDFObjectOrCreateProxyMDFObject(removedObject), -1, false);" );
        eif();

      }
      // The scope-flag call takes its arguments in the order: composite of `ret`, composite of
      // `ae`, the `TYPE_OF` tag of `ret`, then the tag of `ae`.
      boolean dynaMorphOfThis = _generator.hasTag(ae, MDFTag.TYPE_OF);
      boolean dynaMorphOfOther = _generator.hasTag(ret, MDFTag.TYPE_OF);
      line("mdfInternalUpdateScopeFlagRemovedCase(removedObject,"+isComposite(ret)+","+
           isComposite(ae)+","+dynaMorphOfOther+","+dynaMorphOfThis+");");
    }
    // `break` is emitted before `eif`, so it stays inside the proxy branch.
    line( "break;" );
    eif();

    final String elName = _jmi.genName( ae );
    final String elType = _jmi.implType( ret.getType() );
    line( "// GenImplListSetAssociation.elementRemovedCase" );    
    // Ordered path: the undo entry is logged on this object's own list at `position`, using
    // `_removeAtMethod` followed by `_addAtMethod`, and the event is the positional
    // `fireItemRemoveAt`.
    if( _jmi.isOrdered( ret ) )
    {
      genUnrefThis( elName, "((" + elType + ")removedObject)", isComposite( ae ), assProps );
      generateSetMarkerAttributes( ret );

      sif(" needUndo() ");
      line( "logItemRemoveAt((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter( _jmi.genName( ret ) ) + ",_removeAtMethod, _addAtMethod, removedObject, position);" );
      eif();

      if(_jmi.isGenerateContainerSupport()) {
        sif(" needContainerSync(("+MDFObject.class.getCanonicalName()+") removedObject) ");
        line("syncRelationRemove(" + syncRelationInfo( ret ) + ", (" + MDFObject.class.getCanonicalName() + ") removedObject, position);");
        eif();
      }
      sif("mdfNeedChangeLog()");
       line( "mdfChangeLogRelationRemove(" + relationInfo( ret ) + ", getMDFObjectOrCreateProxyMDFObject(removedObject), position, false);" );
           eif();

      generateModificationDocumentation( thisCls );
      sif("needEvent()");
      line( "fireItemRemoveAt(" + relationInfo( ret ) + ", removedObject, position);" );
      eif();
    }
    else
    {
      // Unordered path: this object's index in the removed element's list for `ae` is read before
      // the unref code runs. The undo entry is then logged on that opposite list rather than on
      // this object's own collection.
      line( MDFListImpl.class.getCanonicalName() +
          " oppositeList = (" + MDFListImpl.class.getCanonicalName() + ")((" + elType + ")removedObject)." + JMIUtil.getter( _jmi.genName( ae ) ) + ";"
      );
      line ( "int index = oppositeList.indexOfUnmanagedList(" + genGetReferenceObjectForTimeSlice("this") + ");" );
      genUnrefThis( elName, "((" + elType + ")removedObject)", isComposite( ae ), assProps );
      generateSetMarkerAttributes( ret );

      sif(" needUndo() ");
      // An index of `-1` means this object was not found in the opposite list, so no undo entry is
      // written.
      sif("index != -1");
      line( "logItemRemoveAt(oppositeList,_removeAtMethod, _addAtMethod, " + genGetReferenceObjectForTimeSlice("this") + ", index);" );
      eif();
      eif();

      if(_jmi.isGenerateContainerSupport()) {
        sif(" needContainerSync(("+MDFObject.class.getCanonicalName()+") removedObject) ");
        sif("index != -1");
        line("syncRelationRemove(" + syncRelationInfo( ret ) + ", (" + MDFObject.class.getCanonicalName() + ") removedObject, position);");
        eif();
        eif();
      }
      sif("mdfNeedChangeLog()");
      line( "mdfChangeLogRelationRemove(" + relationInfo( ret ) + ", getMDFObjectOrCreateProxyMDFObject(removedObject), position, false);" );
           eif();

      generateModificationDocumentation( thisCls );
      sif("needEvent()");
      line( "fireItemRemove(" + relationInfo( ret ) + ", removedObject);" );
      eif();
    }
    // The sync-check registration is emitted for both paths but not for proxies, which broke out
    // earlier.
    genStructuredSyncCheckRegistration(ae,ret,"removedObject");

    boolean dynaMorphOfThis = _generator.hasTag(ae,MDFTag.TYPE_OF);
    boolean dynaMorphOfOther = _generator.hasTag(ret,MDFTag.TYPE_OF);
    line("mdfInternalUpdateScopeFlagRemovedCase(removedObject,"+isComposite(ret)+","+
         isComposite(ae)+","+dynaMorphOfOther+","+dynaMorphOfThis+");");
    // Closes the case block opened after the `case` label; the final `break` follows it.
    eblock();

    line( "break;" );
  }

  /**
   * Emits the `case` run after `newElement` has joined the `ret`-side collection. It mirrors
   * `elementRemovedCase`, except that proxies are logged as created and the link is made with
   * `genRefThis`.
   */
  public void elementAddedCase( AssociationEnd ae, AssociationEnd ret )
  {
    final String colId;
    if( JMIUtil.isOrdered( ret ) )
    {
      final String elType;
      final String elTypeOther;
      colId = _jmi.genName( ret );
      line( "case " + _jmi.genCollectionId( ret )  + " : " );
      sblock();

      final String assProps = NameUtil.getConstantName( JMIUtil.getName( ret ) );
      sif("newElement instanceof "+Constants.ABSTRACT_MDFOBJECT_PROXY);
      {
        sif("needUndo()");
        line("logProxyRelationCreated(\""+getRefName(ret)+"\", ("+ABSTRACT_MDFOBJECT_PROXY+")newElement" +
            ", position);");
        eif();
         sif("mdfNeedChangeLog()");
              line( "mdfChangeLogRelationInsertAt(" + relationInfo( ret ) + ", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);" );
             eif();
      // Same scope-flag argument order as in removal: composite of `ret`, composite of `ae`, then
      // the `TYPE_OF` tags of `ret` and `ae`.
      boolean dynaMorphOfThis = _generator.hasTag(ae, MDFTag.TYPE_OF);
      boolean dynaMorphOfOther = _generator.hasTag(ret, MDFTag.TYPE_OF);
      line("mdfInternalUpdateScopeFlagAddedCase(newElement,"+isComposite(ret)+","+
           isComposite(ae)+","+dynaMorphOfOther+","+dynaMorphOfThis+");");
      line( "break;" );
      }
      eif();

      elTypeOther = _jmi.genName( ae );
      elType = _jmi.implType( ret.getType() );
      // Links this object into the new element's collection for `ae`, passing the fully qualified
      // relation info of the pair and the name of the generated variable.
      genRefThis( elTypeOther, "((" + elType + ")newElement)", isComposite( ae ), assProps,
          _jmi.getRelationInfoFullyQualified(ret, ae),
          ret, ae, "newElement" );
      generateSetMarkerAttributes( ret );

      // `_addAtMethod` and `_removeAtMethod` are passed in the reverse order from the removal
      // case.
      sif("needUndo()");
      line( "logItemAddAt((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter( _jmi.genName( ret ) ) + ",_addAtMethod, _removeAtMethod, newElement, position);" );
      eif();

      if(_jmi.isGenerateContainerSupport()) {
        sif(" needContainerSync(("+MDFObject.class.getCanonicalName()+") newElement) ");
        line("syncRelationInsertAt(" + syncRelationInfo( ret ) + ", (" + MDFObject.class.getCanonicalName() + ") newElement, position);");
        eif();
      }
      sif("mdfNeedChangeLog()");
       line( "mdfChangeLogRelationInsertAt(" + relationInfo( ret ) + ", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);" );
           eif();

      generateModificationDocumentation( thisCls );
      sif(" needEvent() ");
      line( "fireItemAddAt(" + relationInfo( ret ) + ", newElement, position);" );
      eif();
    }
    else
    {
      // isSet, isList ?
      colId = _jmi.genName( ret );
      line( "case " + _jmi.genCollectionId( ret ) + " : " );
      sblock();

      final String assProps = NameUtil.getConstantName( JMIUtil.getName( ret ) );
      sif("newElement instanceof "+Constants.ABSTRACT_MDFOBJECT_PROXY);
      {
        sif("needUndo()");
        line("logProxyRelationCreated(\""+getRefName(ret)+"\", ("+ABSTRACT_MDFOBJECT_PROXY+")newElement" +
            ", position);");
        eif();
          sif("mdfNeedChangeLog()");
                line( "mdfChangeLogRelationInsertAt(" + relationInfo( ret ) + ", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);" );
             eif();
        boolean dynaMorphOfThis = _generator.hasTag(ae, MDFTag.TYPE_OF);
        boolean dynaMorphOfOther = _generator.hasTag(ret, MDFTag.TYPE_OF);
        line("mdfInternalUpdateScopeFlagAddedCase(newElement,"+isComposite(ret)+","+
             isComposite(ae)+","+dynaMorphOfOther+","+dynaMorphOfThis+");");
      
        line("break;");
      }
      eif();

      final String elTypeOther = _jmi.genName( ae );
      final String elType = _jmi.implType( ret.getType() );
      genRefThis( elTypeOther, "((" + elType + ")newElement)", isComposite( ae ), assProps,
          _jmi.getRelationInfoFullyQualified(ret, ae),
          ret, ae, "newElement" );
      generateSetMarkerAttributes( ret );

      // A set end uses the position-free variants: `logItemAdd`, `syncRelationAdd`,
      // `mdfChangeLogRelationAdd` and `fireItemAdd`. A list end uses the `At` variants with
      // `position`. An end that is neither gets only the ref and marker code, followed by the
      // scope-flag update.
      if( JMIUtil.isSet( ret ) )
      {
        sif("needUndo()");
        line( "logItemAdd((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter( _jmi.genName( ret ) ) + ",_addMethod, _removeMethod, newElement);" );
        eif();

        if(_jmi.isGenerateContainerSupport()) {
          sif(" needContainerSync(("+MDFObject.class.getCanonicalName()+") newElement) ");
          line("syncRelationAdd(" + syncRelationInfo( ret ) + ", (" + MDFObject.class.getCanonicalName() + ") newElement);");
          eif();
        }
        sif("mdfNeedChangeLog()");
        line( "mdfChangeLogRelationAdd(" + relationInfo( ret ) + ", getMDFObjectOrCreateProxyMDFObject(newElement), false);" );
             eif();
        generateModificationDocumentation( thisCls );
        sif(" needEvent() ");
        line( "fireItemAdd(" + relationInfo( ret ) + ", newElement);" );
        eif();
      }
      else if( JMIUtil.isList( ret ) )
      {
        sif("needUndo()");
        line( "logItemAddAt((" + MDFListImpl.class.getCanonicalName() + ")" + JMIUtil.getter( _jmi.genName( ret ) ) + ",_addAtMethod, _removeAtMethod, newElement, position);" );
        eif();

        if(_jmi.isGenerateContainerSupport()) {
          sif(" needContainerSync(("+MDFObject.class.getCanonicalName()+") newElement) ");
          line("syncRelationInsertAt(" + syncRelationInfo( ret ) + ", (" + MDFObject.class.getCanonicalName() + ") newElement, position);");
          eif();
        }
        sif("mdfNeedChangeLog()");
         line( "mdfChangeLogRelationInsertAt(" + relationInfo( ret ) + ", getMDFObjectOrCreateProxyMDFObject(newElement), position, false);" );
             eif();
        generateModificationDocumentation( thisCls );
        sif(" needEvent() ");
        line( "fireItemAddAt(" + relationInfo( ret ) + ", newElement, position);" );
        eif();
      }
    }

    // This scope-flag update covers both the ordered and unordered non-proxy paths.
    boolean dynaMorphOfThis = _generator.hasTag(ae, MDFTag.TYPE_OF);
    boolean dynaMorphOfOther = _generator.hasTag(ret, MDFTag.TYPE_OF);
    line("mdfInternalUpdateScopeFlagAddedCase(newElement,"+isComposite(ret)+","+
         isComposite(ae)+","+dynaMorphOfOther+","+dynaMorphOfThis+");");
    eblock();

    // Unlike in removal, the sync-check registration is emitted after the case block is closed but
    // before its `break`.
    genStructuredSyncCheckRegistration(ae,ret,"newElement");

    line( "break;" );
  }

  /**
   * Emits the members for one end pair, but only when `isListSetAssociation` holds; otherwise
   * nothing is written.
   */
  public void generateAssociationEnd( final AssociationEnd ae, final AssociationEnd ret ) throws GGenException
  {
    if( isListSetAssociation( ae, ret ) )
    {
      // lazy features get no eagerly declared collection field
      if( !_generator.isLazyFeature( ret ) )
      {
        final String colId = _jmi.genCollectionId( ret );
        final String elName = _jmi.genName( ret );
        line( "// generated in " + this.getClass().getSimpleName()+"#generateAssociationEnd");
        // An ordered end gets a field of the type from `colType(ret)`, while any other end gets a
        // plain `java.util.Collection`. In both cases the field starts as `null`, and the emitted
        // comment says the getter creates it.
        if( _jmi.isOrdered( ret ) )
        {
          sline("protected " + colType( ret ) + " " + vname( ret ) + " = null; " +
            "// will be generated in get" + JMIUtil.getter( _jmi.genName( ret ) ) + " (1)" );
        }
        else
        {
          sline("protected java.util.Collection " + vname( ret ) + " = null; " +
            "// will be generated in get" + JMIUtil.getter( _jmi.genName( ret ) ) + " (2)" );
        }
      }

     // The getter, the container update and the ref/unref methods are emitted even for lazy ends
     // that received no field.
     generateGetter( ret );
     genUpdateMDFContainerForAssociationEnd(ae,ret,false);
     line( "// gen ref-unref structure" );

     generateRefUnrefMethods(ae, ret);
    }
  }

  /**
   * Emits a pair of public final methods, one adding `__arg` to and one removing it from the
   * `ret`-side collection. They call `internalAdd` and `internalRemove`, and neither emits the
   * undo, event or change-log calls that the element-added and element-removed cases write.
   */
  private void generateRefUnrefMethods( AssociationEnd ae, AssociationEnd ret )
  {
    // The container of `ae` is cast to `Association`; it is used only when association meta access
    // is on.
    final Association assoc = (Association)ae.getContainer();
    final String elName = _jmi.genName( ret );
    final String elType = _jmi.type( ret.getType() );
    line( "public final void " + JMIUtil.ref( elName, elType + " __arg" ) );
    sblock();
    // With a `TYPE_OF` tag, the add method reports `__arg` as the new value and the remove method
    // below reports it as the old one.
    if( _generator.hasTag(ret,MDFTag.TYPE_OF)) {
      line("evaluateChangeOfType(__arg,null);");
    }
    line( "// internal add (GenImplListSetAssociation)");
    line(
        MDFListImpl.class.getCanonicalName() +
        " list = ( " +
        MDFListImpl.class.getCanonicalName() +
        ")" + JMIUtil.getter( _jmi.genName( ret ) ) + ";"
    );
    // Only the add path checks the upper bound; removal has nothing to exceed.
    upperBoundsControl( ret, "list", "__arg" );
    line( "list.internalAdd( __arg );" );
    generateSetMarkerAttributes(ret);
    if (_jmi.isAssociationMetaAccess()) {
      generateAddLinkSupport(assoc);
    }
    eblock();

    line( "public final void " + JMIUtil.unref( elName, elType + " __arg" ) );
    sblock();
    if( _generator.hasTag(ret,MDFTag.TYPE_OF)) {
      line("evaluateChangeOfType(null,__arg);");
    }
    line( "// internal remove (GenImplListSetAssociation)");
    line( "(( " + MDFListImpl.class.getCanonicalName() + ")" +
        JMIUtil.getter( _jmi.genName( ret ) ) +
        ").internalRemove( __arg );"
    );
    generateSetMarkerAttributes( ret );
    if (_jmi.isAssociationMetaAccess()) {
      generateRemoveLinkSupport(assoc);
    }
    eblock();
  }

  /**
   * This generator writes output here only when container support is on and the pair is a list/set
   * association. If `ret` is not multiple, generation stops with a `RuntimeException` naming its
   * upper bound.
   */
  @Override
  public void generateUpdateMDFContainerOfRelatedObjects(AssociationEnd ae, AssociationEnd ret, Pair<List<MofContainer>, MofClass> cons)
  {
    if(_jmi.isGenerateContainerSupport() && isListSetAssociation( ae, ret ) ) {
      line("// generated by "+this.getClass().getSimpleName()+"#generateUpdateMDFContainerOfRelatedObjects: "+ae.getType().getName()+" over "+ae.getName()+" - "+ret.getName()+" to "+ret.getType().getName());
      if ( JMIUtil.isMultiple(ret) ) {
        generateListUpdateMDFContainerOfRelatedObjects(ae,ret,cons);
      }
      else throw new RuntimeException("cannot process: "+upper(ret));
    }
  }

  /**
   * Applies the same guard and failure rule as the related-objects update, but emits one case of
   * the per-collection container update using the parent multiplicity spec.
   */
  public void generateCaseUpdateMDFContainerFor(AssociationEnd ae, AssociationEnd ret,Pair<List<MofContainer>,MofClass> parentMultiSpec)
  {
    if(_jmi.isGenerateContainerSupport() && isListSetAssociation( ae, ret ) ) {
      line("// generated by "+this.getClass().getSimpleName()+"#generateCaseUpdateMDFContainerFor: "+ae.getType().getName()+" over "+ae.getName()+" - "+ret.getName()+" to "+ret.getType().getName());
      if ( JMIUtil.isMultiple(ret) ) {
            generateCollectionCaseUpdateMDFContainerFor(ae,ret,parentMultiSpec);
      }
      else throw new RuntimeException("cannot process: "+upper(ret));
    }
  }

  /**
   * Applies the same guard as the container updates. A non-multiple `other` end aborts generation,
   * while a multiple one gets the list variant of the morph code.
   */
  public void generateMorphRelated(AssociationEnd me, AssociationEnd other) {
    if(_jmi.isGenerateContainerSupport() && isListSetAssociation( me, other) ) {
      line("// generated by "+this.getClass().getSimpleName()+"#generateMorphRelated");
      if ( JMIUtil.isMultiple(other) ) {
        generateMorphRelatedList(me,other);
      } else throw new RuntimeException("cannot process: "+upper(other));
    }
  } 
}
