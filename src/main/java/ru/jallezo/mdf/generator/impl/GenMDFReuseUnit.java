/*
 * Writes into the Java source generated for a model class the reuse unit methods that its tags
 * call for. generate collects the tags of the classes that utilNotImpl returns for the hierarchy.
 * Each recognized tag triggers a fixed set of emitter methods. Those emitters resolve the
 * association ends they need through getAssociationEndWithTag, then write the method text with
 * line, sblock/eblock and the if/foreach helpers. Output follows call order, so each emitter must
 * finish its blocks before the next one starts. A failed lookup raises GGenException, while a tag
 * repeated in the hierarchy is reported through _generator.addError and skipped.
 */
package ru.jallezo.mdf.generator.impl;

import vellavex.mdf.util.UUIDFactory;

import com.elredor.generalStore.model.MDFReuseUnitConstraintViolationException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MofClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitBoundaryIntegrationOwner;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegration;
import ru.jallezo.mdf.ext.MDFReuseUnitCoreIntegrationOwner;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.CloneEnvironment;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Generates the reuse unit related methods of a model class, driven by its reuse unit tags.
 */
public class GenMDFReuseUnit extends GenMMInterfaceWriter  {  

  /**
   * The model class whose methods are generated; generate starts its hierarchy walk from it.
   */
  private final MofClass mofClass;
  /**
   * Canonical name of MDFObject, used as the element type of the emitted artifact getters and of
   * the loop variables in the emitted child cloning method.
   */
  private String objectClassName = MDFObject.class.getCanonicalName();


  public GenMDFReuseUnit(CommonState state, MofClass mofClass) {
    super(state);
    this.mofClass  = mofClass;
  }

  @SuppressWarnings("unchecked")
  public void generate() throws GGenException  {    
    // The classes from extendedClass are passed to utilNotImpl together with mofClass, and only
    // the classes it returns are inspected for tags.
    final Set<MofClass> implemented = extendedClass(mofClass);
    Set<MofClass> notImpl = utilNotImpl(mofClass, implemented);    
    // Tags already handled across the whole hierarchy; Set.add returning false marks a repeat.
    Set<MDFTag> result = new HashSet<MDFTag>();
    for (MofClass mc : notImpl) {  
      List<MDFTag> mdfTags = MDFObjectUtil.getMDFTags(mc);
      for (MDFTag tag : mdfTags) {
        // Tags outside these five cases fall through with no output. Example: if two inspected
        // classes both carry RU_CORE_INTEGRATION, the first visited one emits
        // mdfGetCoreArtifactsToIntegrate and mdfGetAssignedReuseUnit, and the second only adds an
        // error, so no method is written twice.
        switch (tag) {                
          case RU_CORE_INTEGRATION:
            if (result.add(tag)) {
              generateArtifactsGetter("mdfGetCoreArtifactsToIntegrate", MDFTag.RU_CORE_TO_INTEGRATE, mc);
              // opposite is true here, so the tag is checked on the near end and the getter of the
              // far end is emitted.
              generateAssignedReuseUnitGetter(MDFReuseUnit.class.getCanonicalName(), "mdfGetAssignedReuseUnit", MDFTag.RU_TO_INTEGRATE, mc, true);
            } else {
              _generator.addError("duplicate reuse unit tag {0} in hierarchy of class {1}", tag.getTagName(), mc.getName());
            }
            break;
          case RU_BOUNDARY_INTEGRATION:
            if (result.add(tag)) {
              generateArtifactsGetter("mdfGetBoundaryArtifactsToIntegrate", MDFTag.RU_BOUNDARY_TO_INTEGRATE, mc);              
              generateAssignedReuseUnitGetter(MDFReuseUnit.class.getCanonicalName(), "mdfGetAssignedReuseUnit", MDFTag.RU_TO_CONNECT, mc, true);
            } else {
              _generator.addError("duplicate reuse unit tag {0} in hierarchy of class {1}", tag.getTagName(), mc.getName());
            }
            break;
          case RU_AGGREGATION_CONTAINER:
            // An aggregation container gets eleven methods. Several of them look up the same trace
            // ends again, so each tagged end must exist exactly once in the hierarchy, or
            // generation aborts with GGenException.
            if (result.add(tag)) {
              generateCoreGetterSetter(mc);
              generateBoundaryGetterSetter(mc);              
              generateAssignedReuseUnitGetter(MDFReuseUnitCoreIntegration.class.getCanonicalName(), "mdfGetCoreIntegration", MDFTag.RU_TO_INTEGRATE, mc, false);
              generateAssignedReuseUnitGetter(MDFReuseUnitBoundaryIntegration.class.getCanonicalName(), "mdfGetBoundaryIntegration", MDFTag.RU_TO_CONNECT, mc, false);
              generateCloneReuseUnit(mc);
              generateContainedReuseUnitsGetter(mc);
              genMDFGetOriginReuseUnit(mc);
              genMDFSetOriginReuseUnit(mc);
              genHasTraceAssignment(mc);
              genDerivedReuseUnits(mc);
              genSetOriginChanged(mc);
            } else {
              _generator.addError("duplicate reuse unit tag {0} in hierarchy of class {1}", tag.getTagName(), mc.getName());
            }
            break;
          case RU_CORE_INTEGRATION_OWNER:
            if (result.add(tag)) {
              generateArtifactsGetter("mdfGetCoreIntegrations", MDFTag.RU_CORE_INTEGRATION, mc);
            } else {
              _generator.addError("duplicate reuse unit tag {0} in hierarchy of class {1}", tag.getTagName(), mc.getName());
            }
            break;
          case RU_BOUNDARY_INTEGRATION_OWNER:
            if (result.add(tag)) {
              generateArtifactsGetter("mdfGetBoundaryIntegrations", MDFTag.RU_BOUNDARY_INTEGRATION, mc);
            } else {
              _generator.addError("duplicate reuse unit tag {0} in hierarchy of class {1}", tag.getTagName(), mc.getName());
            }
            break;
        }
      }
    }    
  }
  
  /**
   * Emits mdfGetReuseUnitCore, which returns the end tagged RU_CORE_AGGREGATION through a raw
   * Collection cast so it can be returned as a collection of MDFObject.
   */
  protected void generateCoreGetterSetter(MofClass mc) throws GGenException  {
    AssociationEnd coreAggregation = getAssociationEndWithTag(MDFTag.RU_CORE_AGGREGATION, mc, false);
    line("@Override");
    line("public Collection<" +MDFObject.class.getCanonicalName() + "> mdfGetReuseUnitCore()");
    sblock();
    line("return (Collection) " + JMIUtil.getter(_jmi.genName(coreAggregation)) +";");
    eblock();
  }
  
  /**
   * Same as the core variant, for the end tagged RU_BOUNDARY_AGGREGATION, emitted as
   * mdfGetReuseUnitBoundary.
   */
  protected void generateBoundaryGetterSetter(MofClass mc) throws GGenException  {
    AssociationEnd boundaryAggregation = getAssociationEndWithTag(MDFTag.RU_BOUNDARY_AGGREGATION, mc, false);
    line("@Override");
    line("public Collection<" +MDFObject.class.getCanonicalName() + "> mdfGetReuseUnitBoundary()");
    sblock();
    line("return (Collection) " + JMIUtil.getter(_jmi.genName(boundaryAggregation)) +";");    
    eblock();    
  }  
    
  /**
   * Emits two methods: mdfCloneReuseUnit and, after its closing block, the private helper
   * recursivelyCloneChildReuseUnits that it calls. Both integration ends are resolved before any
   * text is written, so a missing RU_TO_CONNECT or RU_TO_INTEGRATE end aborts before the method
   * starts.
   */
  protected void generateCloneReuseUnit(MofClass mc) throws GGenException  {    
    AssociationEnd boundaryIntegrationEnd = getAssociationEndWithTag(MDFTag.RU_TO_CONNECT, mc, false);
    AssociationEnd coreIntegrationEnd = getAssociationEndWithTag(MDFTag.RU_TO_INTEGRATE, mc, false);
    line("@Override");
    line("public "+MDFReuseUnit.class.getCanonicalName()+" mdfCloneReuseUnit("
        + MDFReuseUnitCoreIntegrationOwner.class.getCanonicalName()+" reuseUnitCoreOwner, "
        +MDFReuseUnitBoundaryIntegrationOwner.class.getCanonicalName()+ " reuseUnitBoundaryOwner," +
         " boolean checkCheckedOut)");
    
    sblock();          
    // When checkCheckedOut is true, a checked-out unit is rejected before anything is created.
    sif("checkCheckedOut && this.isCheckedout()");
    line("throw new "+MDFReuseUnitConstraintViolationException.class.getCanonicalName()+"(this,this,\"Only checked-in reuse units can be reused\");");
    eif();
    line("");    
    line("final "+CloneEnvironment.class.getCanonicalName()+" reuseUnitCloneEnvironment" +
        " = "+MDFObjectImpl.class.getCanonicalName()+".generateDefaultReusageCloneEnvironment(this.mdfGetOutermostPackage());");
    // Relations are not copied during mdfClone. They are copied at the end by cloneRelations,
    // after the unit, its child units and their artifacts have all been cloned into this same
    // environment.
    line("reuseUnitCloneEnvironment._cloneRelations = false;");
    
    AssociationEnd originAE = getAssociationEndWithTag(MDFTag.RU_TRACE_TO_ORIGIN_REUSE_UNIT, mc, false);
    // The origin end is looked up on the trace class, which is the type of the unit's trace end. A
    // constant built from its opposite end and the origin end is then put into the environment's
    // _ignoredExternalRelations.
    AssociationEnd originTraceAE = getAssociationEndWithTag(MDFTag.RU_ORIGIN_REUSE_UNIT, (MofClass) originAE.getType(), false);
    if (originTraceAE != null) {
      line("reuseUnitCloneEnvironment._ignoredExternalRelations =  new "+ HashSet.class.getCanonicalName() + "<String>();");
      line("reuseUnitCloneEnvironment._ignoredExternalRelations.add("
          +_jmi.getConstantFullyQualified(JMIUtil.oppositeEnd(originTraceAE), originTraceAE)+");");
    }
    line("final " + _jmi.type(mc) + " clonedReuseUnit = (" + _jmi.type(mc) + ")this.mdfClone(reuseUnitCloneEnvironment).getClone();");
    line("");
    // Each clone gets a new core integration with a fresh UUID and XMI id. It is added to the
    // given core owner and set on the cloned unit. The boundary integration below follows the same
    // steps.
    line(_jmi.type(coreIntegrationEnd.getType())+" coreIntegration = (" + _jmi.type(coreIntegrationEnd.getType()) + ")repository.create(" + _jmi.type(coreIntegrationEnd.getType()) + ".class);");
    line("coreIntegration.setUUID("+UUIDFactory.class.getCanonicalName()+".createUUID());");
    line("coreIntegration.mdfGenXmiId();");
    line("reuseUnitCoreOwner.mdfGetCoreIntegrations().add(coreIntegration);");
    line("clonedReuseUnit." + JMIUtil.setter(getName(coreIntegrationEnd), "coreIntegration") +";");
    line("");
    line(_jmi.type(boundaryIntegrationEnd.getType())+" boundaryIntegration = (" + _jmi.type(boundaryIntegrationEnd.getType()) + ")repository.create(" + _jmi.type(boundaryIntegrationEnd.getType()) + ".class);");
    line("boundaryIntegration.setUUID("+UUIDFactory.class.getCanonicalName()+".createUUID());");
    line("boundaryIntegration.mdfGenXmiId();");
    line("reuseUnitBoundaryOwner.mdfGetBoundaryIntegrations().add(boundaryIntegration);");    
    line("clonedReuseUnit." + JMIUtil.setter(getName(boundaryIntegrationEnd), "boundaryIntegration") + ";");
    line("");
    // The artifacts of this unit and of all its nested units are collected into the two
    // integrations just created.
    line("recursivelyCloneChildReuseUnits(this,reuseUnitCloneEnvironment,coreIntegration,boundaryIntegration);");        
    // cloneRelations runs inside this callback so that the repository call wraps it. The anonymous
    // ICallable returns null because its result type is Void.
    line("repository.runWithIgnoreCheckinStatesInStorageForIllegalChanges(new vellavex.utilities.concurrent.ICallable<Void, RuntimeException>()");
        sblock();
        override();
        line("public Void call() throws RuntimeException");
        sblock();
          line("((" + MDFObjectImpl.class.getCanonicalName() + ")clonedReuseUnit).cloneRelations(reuseUnitCloneEnvironment);");
          line("return null;");
        eblock();
        eblock();
    line(");");
    
    line("return clonedReuseUnit;");
    eblock();
    
    // The helper is written once per container class. It takes the top-level integrations and
    // passes them down unchanged to every nested unit.
    line("private void recursivelyCloneChildReuseUnits("+ MDFReuseUnit.class.getCanonicalName() + " reuseUnit, "+ CloneEnvironment.class.getCanonicalName()+" reuseUnitCloneEnvironment," + _jmi.type(coreIntegrationEnd.getType()) + " coreIntegration, " + _jmi.type(boundaryIntegrationEnd.getType()) + " boundaryIntegration)");

    sblock();  
      line("//set trace to orign reuse unit");
      // Precondition: reuseUnit must already have a clone in _originalToClone, normally from the
      // preceding mdfClone call. Otherwise get yields null and this call fails.
      line("((" + MDFReuseUnit.class.getCanonicalName() + ")reuseUnitCloneEnvironment._originalToClone.get(reuseUnit)).mdfSetOriginReuseUnit(reuseUnit);");

    line("");
            
    sforeach("reuseUnit.mdfGetReuseUnitCore()", objectClassName, "coreArtifact");
      // Artifacts already in _originalToClone were cloned by an earlier step, so they are skipped
      // and neither cloned nor added twice. Example: an artifact shared by a parent and a child
      // unit is cloned and added to coreIntegration only on its first visit.
      sif("!reuseUnitCloneEnvironment._originalToClone.containsKey(coreArtifact)");
        line(objectClassName + " cloneOfCoreArtifact = ((" + MDFObjectImpl.class.getCanonicalName() +") coreArtifact).mdfClone(reuseUnitCloneEnvironment).getClone();");    
        line("coreIntegration.mdfGetCoreArtifactsToIntegrate().add(cloneOfCoreArtifact);");
      eif();
    eforeach();
    
    sforeach("reuseUnit.mdfGetReuseUnitBoundary()", objectClassName, "boundaryArtifact");
      sif("!reuseUnitCloneEnvironment._originalToClone.containsKey(boundaryArtifact)");
        line(objectClassName + " cloneOfBoundaryArtifact = ((" + MDFObjectImpl.class.getCanonicalName() +") boundaryArtifact).mdfClone(reuseUnitCloneEnvironment).getClone();");    
        line("boundaryIntegration.mdfGetBoundaryArtifactsToIntegrate().add(cloneOfBoundaryArtifact);");      
      eif();      
    eforeach();
    
    // Recursion goes depth-first through mdfGetContainedReuseUnits and ends at units that contain
    // no other units.
    sforeach("reuseUnit.mdfGetContainedReuseUnits()", MDFReuseUnit.class.getCanonicalName(), "childReuseUnit");        
      line("recursivelyCloneChildReuseUnits(childReuseUnit, reuseUnitCloneEnvironment, coreIntegration," +
          " boundaryIntegration);");
    eforeach();   
    eblock();
 
  }  
    
  /**
   * The trace check is emitted inside the method body, so the generated getter throws when the
   * unit has no trace assignment and otherwise reads the origin from it.
   */
  protected void genMDFGetOriginReuseUnit(MofClass mc) throws GGenException  {     
    line("@Override");
    line("public "+MDFReuseUnit.class.getCanonicalName()+" mdfGetOriginReuseUnit()");
    sblock();
      AssociationEnd traceTo = generateTraceAssignmentCheck(mc);
      AssociationEnd origin = getAssociationEndWithTag(MDFTag.RU_ORIGIN_REUSE_UNIT, (MofClass)traceTo.getType(), false);
          line("return ("+MDFReuseUnit.class.getCanonicalName()+")traceAssignment."+JMIUtil.getter(getName(origin))+";");
    eblock();    
  }
    
  /**
   * Same structure as the getter. The argument is cast to the type of the origin end before it is
   * set on the trace assignment.
   */
  protected void genMDFSetOriginReuseUnit(MofClass mc) throws GGenException  {    
    line("@Override");
    line("public void mdfSetOriginReuseUnit("+MDFReuseUnit.class.getCanonicalName()+" originReuseUnit)");
    sblock();
      AssociationEnd traceTo = generateTraceAssignmentCheck(mc);
      AssociationEnd origin = getAssociationEndWithTag(MDFTag.RU_ORIGIN_REUSE_UNIT, (MofClass)traceTo.getType(), false);
      line("traceAssignment."+JMIUtil.setter(getName(origin), "("+_jmi.type(origin.getType())+")originReuseUnit") +";");
    eblock(); 
  }

  /**
   * Writes the local traceAssignment and its null check into whichever block is open. Callers
   * therefore call it after sblock, and the lines that follow can use the name traceAssignment. It
   * returns the trace end so the caller can find the origin end on its type.
   */
  private AssociationEnd generateTraceAssignmentCheck(MofClass mc) throws GGenException {
    AssociationEnd traceTo = getAssociationEndWithTag(MDFTag.RU_TRACE_TO_ORIGIN_REUSE_UNIT, mc, false);
    line(_jmi.type(traceTo.getType())+" traceAssignment = "+JMIUtil.getter(_jmi.genName(traceTo))+";");
    sif("traceAssignment == null");
      line("throw new "+MDFReuseUnitConstraintViolationException.class.getCanonicalName()+"(this,this,\"ReuseUnit has no trace assignment\");");
    eif();
    return traceTo;
  } 
  
  @SuppressWarnings("unchecked")
  public AssociationEnd getAssociationEndWithTag(MDFTag tag, MofClass mc, boolean opposite) throws GGenException  {
    List<AssociationEnd> foundAssociations = new ArrayList<AssociationEnd>();   
    for (MofClass c : (Set<MofClass>) getAllSuperTypes(mc, null)) {      
      for (Object re : JMIUtil.elementsByType(c)) {
        if (re instanceof AssociationEnd) {
          AssociationEnd ae = (AssociationEnd)re;
          AssociationEnd oppositeAe = JMIUtil.oppositeEnd(ae);
          if (opposite) {
            if (_generator.hasTag(ae, tag)) {
              foundAssociations.add(oppositeAe);
            }       
          } else {
            if (_generator.hasTag(oppositeAe, tag)) {
              foundAssociations.add(oppositeAe);
            }
          }
        }
      }
    }
    if (foundAssociations.size() > 1) {
      throw new GGenException(MessageFormat.format("Error there are more than one association ends with tag {0}, MofClass {1}", tag, mc.getName()));
    }
    if (!foundAssociations.isEmpty()) {
      return foundAssociations.get(0);
    }    
    else {
      throw new GGenException(MessageFormat.format("Error there are no association ends with tag {0}, MofClass {1}", tag, mc.getName()));
    }
  }

  private void generateArtifactsGetter(String methodName, MDFTag tag, MofClass mc) throws GGenException {
    // Shared by four tag cases. Emits an override that returns the far end of the tagged
    // association as a raw Collection of MDFObject.
    AssociationEnd taggedEnd = getAssociationEndWithTag(tag, mc, false);
    line("@Override");
    line("public Collection<" +objectClassName + "> " + methodName + "()");
    sblock();      
      line("return (Collection) " +JMIUtil.getter(_jmi.genName(taggedEnd)) +";");
    eblock();
  }
  
  /**
   * returnType is written verbatim as the declared return type, and the getter result is returned
   * with no cast.
   */
  private void generateAssignedReuseUnitGetter(String returnType, String methodName, MDFTag tag, MofClass mc, boolean opposite) throws GGenException {
    AssociationEnd taggedEnd = getAssociationEndWithTag(tag, mc, opposite);
    line("@Override");
    line("public "+returnType+" " + methodName + "()");
    sblock();      
      line("return " +JMIUtil.getter(_jmi.genName(taggedEnd)) +";");
    eblock();
  }

  @SuppressWarnings("unchecked")
  private void generateContainedReuseUnitsGetter(MofClass mc) throws GGenException {    
    // RU_CONTAINED_REUSE_UNITS
    Set<MofClass> allSuperTypes = getAllSuperTypes(mc, null);
    // Unlike getAssociationEndWithTag, this search stops at the first tagged end and does not
    // reject a second one.
    AssociationEnd containedReuseUnitsEnd = null;
    search:
    for (MofClass c : allSuperTypes) {
      for (Object re : JMIUtil.elementsByType(c)) {
        if (re instanceof AssociationEnd) {
          AssociationEnd oppositeAe = JMIUtil.oppositeEnd((AssociationEnd)re);
          if (_generator.hasTag(oppositeAe, MDFTag.RU_CONTAINED_REUSE_UNITS)) {
            containedReuseUnitsEnd = oppositeAe;
            break search;
          }
        }
      }
    }
    if (containedReuseUnitsEnd == null) {
      throw new GGenException(MessageFormat.format("Error there are no association ends with tag {0}, MofClass {1}", MDFTag.RU_CONTAINED_REUSE_UNITS, mc.getName()));
    }
    line("@Override");
    line("public Collection<"+MDFReuseUnit.class.getCanonicalName()+"> mdfGetContainedReuseUnits()");
    sblock();
    line("return (Collection) " + JMIUtil.getter(_jmi.genName(containedReuseUnitsEnd)) +";");
    eblock();
  }

  /**
   * Emits mdfGetDerivedReuseUnits: the units whose trace assignment names this unit as their
   * origin (the units that hold the traces that point to it).
   */
  protected void genDerivedReuseUnits(MofClass mc) throws GGenException  {
    AssociationEnd traceTo = getAssociationEndWithTag(MDFTag.RU_TRACE_TO_ORIGIN_REUSE_UNIT, mc, false);
    // opposite is true: the RU_ORIGIN_REUSE_UNIT tag sits on the unit's own end, so the returned
    // end leads to the traces that name this unit as their origin.
    AssociationEnd traces = getAssociationEndWithTag(MDFTag.RU_ORIGIN_REUSE_UNIT, mc, true);
    // From the trace class, this is the end back to the unit that holds the trace.
    AssociationEnd tracedUnit = getAssociationEndWithTag(MDFTag.RU_TRACE_TO_ORIGIN_REUSE_UNIT, (MofClass) traceTo.getType(), true);
    String unit = MDFReuseUnit.class.getCanonicalName();
    line("@Override");
    line("public Collection<" + unit + "> mdfGetDerivedReuseUnits()");
    sblock();
    line("Collection<" + unit + "> derived = new ArrayList<" + unit + ">();");
    String value = JMIUtil.getter(_jmi.genName(traces));
    // A single-valued end is wrapped in Collections.singleton, so one loop serves both
    // multiplicities, and the null check covers a single end that is unset. Example: for a
    // multi-valued end with three traces, one of which holds no unit, the generated method returns
    // two units.
    sforeach(JMIUtil.isMultiple(traces) ? value : "Collections.singleton(" + value + ")", "Object", "trace");
    // instanceof also excludes a null traced unit and any holder that is not a reuse unit.
    sif("trace != null && ((" + _jmi.implType((MofClass) traceTo.getType()) + ") trace)." + JMIUtil.getter(_jmi.genName(tracedUnit)) + " instanceof " + unit);
    line("derived.add((" + unit + ") ((" + _jmi.implType((MofClass) traceTo.getType()) + ") trace)." + JMIUtil.getter(_jmi.genName(tracedUnit)) + ");");
    eif();
    eforeach();
    line("return derived;");
    eblock();
  }

  /**
   * Emits mdfSetOriginChanged, which sets the marker of a changed origin (marker attribute
   * ChangeMarkerOriginReuseUnit, at the trace assignment end) of the unit.
   */
  protected void genSetOriginChanged(MofClass mc) throws GGenException  {
    AssociationEnd traceTo = getAssociationEndWithTag(MDFTag.RU_TRACE_TO_ORIGIN_REUSE_UNIT, mc, false);
    line("@Override");
    line("public void mdfSetOriginChanged(boolean originChanged)");
    sblock();
    // The name of the trace end is passed next to the marker name, which ties the marker to that
    // end.
    line("mdfSetMarkerAttributeValue(\"ChangeMarkerOriginReuseUnit\", \"" + getName(traceTo) + "\", originChanged);");
    eblock();
  }

  protected void genHasTraceAssignment(MofClass mc) throws GGenException  {     
    line("@Override");
    line("public boolean mdfHasTraceAssignment()");
    sblock();
      // Unlike the origin getter and setter, the generated method only tests for a trace
      // assignment and never throws when it is absent.
      AssociationEnd traceTo = getAssociationEndWithTag(MDFTag.RU_TRACE_TO_ORIGIN_REUSE_UNIT, mc, false);
      line(_jmi.type(traceTo.getType())+" traceAssignment = "+JMIUtil.getter(_jmi.genName(traceTo))+";");
      line("return traceAssignment != null;");       
    eblock();
  }
}
