/*
 * Generates the Java source of the class-proxy implementation ("...Class") for one MOF class,
 * writing the whole file inside the constructor of GenMMImplClassProxy. Text is emitted through
 * the inherited line/sblock/eblock/sif/eif writer calls, so the order of calls in the constructor
 * is the order of members in the generated class. Helper generators (GenMdfAPI, GenAttributeAPI,
 * GenImplOperation) receive a CommonState built from the current buffer, counter and indent, so
 * they write into the same output. Three fields are shared between steps: the frozen classifier
 * attributes, the per-class instance attribute list rebuilt by resetInstanceAttributes, and the
 * set of references already emitted. Generator properties choose between plain construction, a
 * business hook and a simple behaviour hook in the generated factory methods.
 */
package ru.jallezo.mdf.generator.impl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.Namespace;
import javax.jmi.model.Operation;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.VisibilityKindEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.ModelElementComparator;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFAllTypeCollection;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFClassImpl;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * One instance writes exactly one file; the constructor does all the work and closes the writer in
 * its finally block, so no method should be called on the instance after construction.
 */
public class GenMMImplClassProxy extends GenMMInterfaceWriter {

  /**
   * Non-derived, non-classifier-scope attributes of the class being processed and of its
   * supertypes, supertypes first; cleared and refilled by resetInstanceAttributes, so it only
   * describes the class passed to the last reset.
   */
  private List/*Attribute*/ instanceAttributes = new ArrayList();
  /**
   * Classifier-scope references already emitted; generateTemplates recurses into supertypes, so a
   * reference reachable by several inheritance paths is written once.
   */
  private Set generatedReferences = new HashSet();

  /**
   * Filled once by initClassifierAttributes and then replaced by an unmodifiable view before
   * GenMdfAPI receives it; any later add would throw UnsupportedOperationException.
   */
  private Set classifierAttributes = new HashSet();

  private final MofClass thisCls;
  /**
   * Both flags come from generator properties; any value other than the exact string "true",
   * including a missing property, leaves a flag false.
   */
  private boolean generateBusinessHook = false;
  private boolean generateSimpleBehaviorHook;

  public GenMMImplClassProxy(GenMM generator, MofClass cls, JMIUtil jmi) throws IOException, GGenException
  {
    // packageOf and classNameOf are static because no instance member may be used before the super
    // call; the file name is the class-proxy name plus ".java".
    super( generator, packageOf( cls ), classNameOf( jmi, cls )  + ".java", jmi );
    thisCls = cls;
    generateBusinessHook = "true".equals(generator.getProperty("generateBuisinessHook"));
    generateSimpleBehaviorHook = "true".equals(generator.getProperty("simpleBehaviorHook.generate"));
    try {
      // Must run before GenMdfAPI is constructed, because the attribute set is handed to it there.
      initClassifierAttributes();
      prolog();
      line( "package " + thisPackageName() + ";" );
      line( "import java.util.*;" );
      line( "import java.lang.reflect.*;" );
      proxyDeclaration();
      // Opens the body of the generated class; the matching eblock is the last step before close.
      sblock();
      //Do create struct, create enum, create object and abstract method
            
      CommonState state = new CommonState(generator, jmi, _charArray, _iterNum, _indentLevel);            
      GenMdfAPI mdfAPI = new GenMdfAPI(state, cls,classifierAttributes, Collections.EMPTY_SET, true);
      GenAttributeAPI attrsAPI = new GenAttributeAPI(state, cls, ScopeKindEnum.CLASSIFIER_LEVEL );
      mdfAPI.generate();
      attrsAPI.generate();     
      
      // Constructors are emitted after the classifier-level API and before the factory and create
      // methods.
      generateConstructors( thisCls, "Class" );
      
      generateInstanceImplType();
      generateNewInstanceMethods();
      generateStructure();
      generateClassifierOperations(cls);
      mdfGetInterfaceClass(cls);
      
      // Attribute and relation metadata come after the operations so that the info lookup methods
      // close the main part of the generated class.
      generateMdfInfos();
      
      generatePropagateChangeToParent();
      generateReadObjectMethod();
      generateProhibitsFiles();
      eblock();
    }
    finally {
      // Runs whether generation succeeds or throws, so the output stream is released either way.
      close();
    }
  }
  /**
   * Only public, classifier-scope operations declared directly in cls are passed on; operations of
   * supertypes and instance-scope operations are not generated here.
   */
  private void generateClassifierOperations(MofClass cls) throws IOException
  {
    Collection operations = new ArrayList();
    for (Iterator iterator = cls.getContents().iterator(); iterator.hasNext();)
    {
      Object element = iterator.next();
      if(!(element instanceof Operation))
        continue;
      Operation operation = (Operation) element;
      if(operation.getVisibility() != VisibilityKindEnum.PUBLIC_VIS)
        continue;
      if(operation.getScope() != ScopeKindEnum.CLASSIFIER_LEVEL)
        continue;
      operations.add(operation);
    }
    // A fresh CommonState is taken here because the indent and counter have moved since the
    // constructor built its own.
    CommonState state = new CommonState(getGenerator(), _jmi,  _charArray, _iterNum, _indentLevel);
    GenImplOperation op = new GenImplOperation(state, operations);
    op.generate();
    
  }
  /**
   * Emits a lazily cached refAllOfType: the first call builds an MDFAllTypeCollection over the
   * meta objects of this class and every subclass found below the generator roots, and later calls
   * return the same collection.
   */
  public void generateRefAllOfType() {
    line( "private java.util.Collection allOfType__ = null;" );
    line( "public java.util.Collection refAllOfType()" );
    sblock();
      sif( "allOfType__ == null" );
        line( "java.util.List proxies = new java.util.ArrayList();" );
        //getRoots
        Set subclasses = new HashSet();
        subclasses.add( thisCls );
        for (Iterator rit = getGenerator().getRoots().iterator(); rit.hasNext();) {
          Object obj = rit.next();
          if (!(obj instanceof Namespace)) {
            continue;
          }
          Namespace ns = (Namespace) obj;
          collectSubtypesRecursively( ns, subclasses );
        }

        // The set is a HashSet, so the order in which proxies are added in the generated code is
        // not fixed between runs.
        for (Iterator it = subclasses.iterator(); it.hasNext();) {
          Object elem = it.next();
          // Every collected element must be a MofClass; any other generalizable element aborts
          // generation with a RuntimeException naming it.
          if(!( elem instanceof MofClass)) {
            String elementName = ((GeneralizableElement)elem).getName();
            throw new RuntimeException("Object "+ elementName
                          +" is not instance of MofClass and not defined as primitive type or enumeration.");
          }
          MofClass cls = (MofClass) elem;
          line( "proxies.add( repository.getMetaObject( "+_jmi.type( cls ) +"Class.class) );" );
        }
        line( "allOfType__ = new " + MDFAllTypeCollection.class.getCanonicalName()+"( proxies );" );
      eif();
      line( "return allOfType__;" );
    eblock();
  }

  /**
   * Depth first: nested namespaces are visited before the namespace itself is tested as a possible
   * subtype.
   */
  private void collectSubtypesRecursively(Namespace namespace, Set subclasses) {
    for (Iterator it = namespace.getContents().iterator(); it.hasNext();) {
      Object child = it.next();
      if (child instanceof Namespace) {
        collectSubtypesRecursively((Namespace) child, subclasses);
      }
    }
    if (namespace instanceof GeneralizableElement) {
      collectSubtypes((GeneralizableElement) namespace, subclasses);
    }
  }

  /**
   * Recurses into the supertypes before testing obj, so an ancestor's membership is settled first.
   * With the set {A} and C extends B extends A, collectSubtypes(C) reaches A (no supertypes,
   * nothing added), then adds B because A is a member, then adds C because B is a member.
   */
  private void collectSubtypes(GeneralizableElement obj, Set subclasses) {
    Collection supertypes = obj.getSupertypes();
    for (Iterator it = supertypes.iterator(); it.hasNext();) {
      GeneralizableElement generalizableObject = (GeneralizableElement) it.next();
      collectSubtypes( generalizableObject, subclasses );
    }

    for (Iterator it = supertypes.iterator(); it.hasNext();) {
      GeneralizableElement supertype = (GeneralizableElement) it.next();
      // One supertype in the set is enough; the method returns at the first match.
      if (subclasses.contains( supertype )) {
        subclasses.add( obj );
        return;
      }
    }
  }

  /**
   * Gathers classifier attributes from every class in the set utilNotImpl returns for this class
   * and its extended class, then freezes the set.
   */
  private void initClassifierAttributes() {
    
    for (Iterator iterator = utilNotImpl(thisCls, extendedClass(thisCls)).iterator(); iterator.hasNext();)
    {
      MofClass cls = (MofClass) iterator.next();
      collectClassifierAttributes(cls);
    }
    classifierAttributes = Collections.unmodifiableSet(classifierAttributes);
  }

  /**
   * Only attributes declared directly in cls count; derived ones and instance-scope ones are
   * skipped.
   */
  private void collectClassifierAttributes(MofClass cls) {
    for (Iterator iterator = cls.getContents().iterator(); iterator.hasNext();) {
      Object element = iterator.next();
      if( element instanceof Attribute) {
        Attribute attr = (Attribute) element;
        if( !attr.isDerived() && ScopeKindEnum.CLASSIFIER_LEVEL == attr.getScope() )
          classifierAttributes.add(attr);
      }
    }
  }


  /**
   * For each class from notImplementedClasses the instance attributes are rebuilt first, because
   * the create methods of that class read them; the abstract reflective methods are written once
   * after the loop.
   */
  public void generateStructure() throws GGenException {

    for (Iterator it = notImplementedClasses().iterator(); it.hasNext();) {
      MofClass cls = (MofClass) it.next();
      resetInstanceAttributes( cls );
      // Abstract classes get no no-argument create method, but their struct and enum create
      // methods and classifier references are still written.
      if( !cls.isAbstract() )
        generateCreateMethod( cls );
      generateOtherCreateMethods( cls );
      generateTemplates( cls );
    }

    generateAbstractMethods();
  }

  /**
   * Both branches end in rootAbstractMethods, so the supertype count only selects the route, not
   * the output.
   */
  public void generateAbstractMethods() throws GGenException {
    if( superTypes( thisCls ).size() == 0 )
      rootAbstractMethods();
    else
      generateInheritedAbstractMethods();
  }


  /**
   * Supertypes are visited before cls, so inherited attributes come before the class's own in the
   * generated parameter lists; repeats from diamond inheritance are dropped by
   * addInstanceAttributes.
   */
  public void collectInstanceAttributes( MofClass cls ) {
    for (Iterator it = cls.getSupertypes().iterator(); it.hasNext();) {
      MofClass superclass = (MofClass) it.next();
      collectInstanceAttributes( superclass );
    }
    addInstanceAttributes( cls );
  }


  /**
   * Supertypes are handled before cls, so inherited classifier references appear first;
   * generatedReferences keeps each one from being written twice.
   */
  public void generateTemplates( MofClass cls ) {
    for (Iterator it = superTypes( cls ).iterator(); it.hasNext();) {
      MofClass superclass = (MofClass) it.next();
      generateTemplates( superclass );
    }
    generateClassifierReferences( cls );
  }


  /**
   * Writes only the declaration line, "public class <name>Class extends MDFClassImpl<type>
   * implements <type>Class"; the opening brace comes from the sblock that follows in the
   * constructor.
   */
  public void proxyDeclaration() {
    StringBuffer buf = new StringBuffer( "public " );
    buf.append( "class " ).append(classNameOf(_jmi,thisCls) );
    buf.append( " extends " ).append( MDFClassImpl.class.getCanonicalName() + "<" + type( thisCls ) + "> implements ");
    buf.append( type( thisCls ) + "Class" );
    line( buf.toString() );
  }

  /**
   * Looks only at structs and enums nested directly in cls; each gets its own create method.
   */
  public void generateOtherCreateMethods( MofClass cls ) {
    for (Iterator it = cls.getContents().iterator(); it.hasNext();) {
      Object elem = it.next();
      if( JMIUtil.isStruct( elem ) )
        generateCreateStructMethod( (StructureType) elem );
      else if( JMIUtil.isEnum( elem ) )
        generateCreateEnumMethod( (EnumerationType) elem );
    }
  }


  /**
   * The generated method returns "new <package>.<StructName>(fields)"; an inner data type takes
   * its package from the container of its container, any other from its direct container. The cast
   * to StructureType assumes the data type is a struct.
   */
  public void generateCreateStructMethod( DataType s ) {
    writeCreateStructHeader( s );
    sblock();
      StringBuffer invokeBuf = new StringBuffer();
      invokeBuf.append( "return new " );
      if( isDataTypeInner( s ) )      
        invokeBuf.append( _jmi.javaClassPackage( outerOfContainer(s) ) );
      else
        invokeBuf.append( _jmi.javaClassPackage( container(s) ) );
        
      invokeBuf.append( "." );
      invokeBuf.append( _jmi.nameOfClass(getName(s)));
      invokeBuf.append( "(" );
      invokeBuf.append( fieldsParamInvokeList( (StructureType)s ) );
      invokeBuf.append( ");" );
      line( invokeBuf );
    eblock();
  }

  /**
   * The generated method is a series of independent if statements, one per label, each comparing
   * the unprefixed label text with value; a value matching no label, or null, falls through to
   * return null.
   */
  public void generateCreateEnumMethod( EnumerationType enu ) {
    StringBuffer buf = createMethodHeader( enu );
    buf.append( "(String value)" );
    line( buf );
      sblock();
        for (Iterator it = enu.getLabels().iterator(); it.hasNext();) {
          String labelName = (String) it.next();
          clearBuf( buf );
          buf.append( "\"" );
          buf.append(JMIUtil.unprefixEnumLabel(enu,labelName));
          buf.append( "\".equals(value)" );
          sif( buf.toString() );
            clearBuf( buf );
            buf.append( "return " );
            buf.append( _jmi.typeInnerDataType( enu ) );
            // With enum interface support the constant is qualified through the "...Enum" type,
            // otherwise through the type name itself.
            buf.append( _jmi.hasEnumInterfaceSupport() ? 
                     "Enum." : "." );
            buf.append(NameUtil.getId3(JMIUtil.unprefixEnumLabel(enu,labelName)));
            buf.append( ";" );
            line( buf );
          eif();
        }
        
        line( "return null;" );
          
      eblock();
  }

  /**
   * The parameter list comes from fieldsParamList, so its order matches the argument order
   * fieldsParamInvokeList uses in the body.
   */
  private void writeCreateStructHeader( DataType s ) {
    StringBuffer buf = createMethodHeader( s );
    buf.append( "(" );
    buf.append( fieldsParamList( s ) );
    buf.append( ")" );
    line( buf );
  }


  /**
   * Only classifier-scope references declared directly in cls are emitted, and each only on its
   * first visit.
   */
  private void generateClassifierReferences( MofClass cls ) {
    for (Iterator it = cls.getContents().iterator(); it.hasNext();) {
      Object obj = it.next();
      if( (obj instanceof Reference) && !generatedReferences.contains(obj) ) {
        Reference ref = (Reference) obj;
        if( ScopeKindEnum.CLASSIFIER_LEVEL == ref.getScope() ) {
          generatedReferences.add( ref );
          generateReference(ref);
        }
      }
    }
  }

  /**
   * The check is made on thisCls, so when this class is abstract no create method is written for
   * any class in the loop.
   */
  private void generateCreateMethod( MofClass cls ) {
    if( thisCls.isAbstract() )
      return;
    StringBuffer buf = new StringBuffer( "public final " );
    buf.append( type( cls ));
    buf.append(  " ");
    buf.append(  nameOfCreateMethod( cls ));
    buf.append(  "()" );
    line( buf);
    sblock();
    // With the simple behaviour hook the generated code creates the object through the repository
    // and calls init() before returning it; otherwise it constructs the implementation of thisCls
    // directly with the repository.
    if(generateSimpleBehaviorHook){
      line( _jmi.implType(cls) + " o = (" + _jmi.implType(cls)+")repository.create(" + type(cls)+ ".class);");
      line( "o.init();");
      line( "return o;");
    } else {
      String clsName = _jmi.javaClassPackage( container(thisCls) ) + "." + _jmi.nameOfClass( name(thisCls) );
      clearBuf( buf );
      buf.append(  "return new " + clsName + "(repository)" );
      buf.append(  ";" );
      line( buf.toString() );
    }
    eblock();
  }

  /**
   * The generated method returns the class literal of this class's implementation class, built
   * from its container's package and its class name.
   */
  private void generateInstanceImplType() {

      String clsName =  _jmi.javaClassPackage( container(thisCls) ) + "." + 
        _jmi.nameOfClass(name( thisCls ));
      line("public final " + Class.class.getCanonicalName() + "<? extends " + MDFObject.class.getCanonicalName() + ">" + " mdfGetInstanceImplType()");
      sblock();
        line( "return " + clsName + ".class;");
      eblock();
    
  }
  
  /**
   * Abstract classes get no newInstance methods at all; a concrete class gets one overload without
   * arguments and one with uuid and xmiid.
   */
  private void generateNewInstanceMethods() {
    
    if( thisCls.isAbstract() )
      return;
    line( "public final " + type( thisCls ) + " newInstance()" );
    sblock();
    String clsName = "";
    if (generateBusinessHook) {
      clsName = _jmi.implType(thisCls, _jmi.getGenerateHookPrefix(), true, true);
      // A hook class name ending in "Helper" loses that suffix; for example "a.b.OrderHelper"
      // becomes "a.b.Order", as "Helper" has six characters.
      if(clsName.endsWith("Helper") ){
        //XXX This is hook
        clsName = clsName.substring(0,clsName.length()-"Helper".length());
      }
      
    } else {
      clsName =  _jmi.javaClassPackage( container(thisCls) ) + "." + _jmi.nameOfClass(name( thisCls ));
    }
    
    line( "return new "+ clsName + "(repository);");
    eblock();
    
    override();
    // The second overload is marked as an override and returns MDFObjectImpl; it uses the same
    // class choice as the first so both paths build the same type.
    line( "public final " + MDFObjectImpl.class.getCanonicalName() + " newInstance(String uuid, String xmiid)" );
    sblock();
    clsName = "";
    if (generateBusinessHook) {
      clsName = _jmi.implType(thisCls, _jmi.getGenerateHookPrefix(), true, true);
      if (clsName.endsWith("Helper")) {
        clsName = clsName.substring(0, clsName.length() - "Helper".length());
      }

    }
    else {
      clsName = _jmi.javaClassPackage(container(thisCls)) + "." + _jmi.nameOfClass(name(thisCls));
    }

    line("return new " + clsName + "(repository,uuid,xmiid);");
    eblock();
  }

  /**
   * The contains check on the list skips attributes already collected through another supertype
   * path.
   */
  private void addInstanceAttributes( MofClass cls ) {
    for (Iterator it = cls.getContents().iterator(); it.hasNext();) {
      Object obj = it.next();
      if( (obj instanceof Attribute) && !instanceAttributes.contains(obj) ) {
        Attribute attr = (Attribute) obj;
        if( !attr.isDerived() && ScopeKindEnum.CLASSIFIER_LEVEL != attr.getScope() ) {
          instanceAttributes.add( attr );
        }
      }
    }
  }

  /**
   * Callers must call this before any step that reads instanceAttributes for cls, since the list
   * is shared and still holds the previous class's attributes otherwise.
   */
  private void resetInstanceAttributes( MofClass cls ) {
    instanceAttributes.clear();
    collectInstanceAttributes( cls );
  }

  /**
   * Gives the same package as packageOf, so the package line matches the file location chosen in
   * the constructor.
   */
  private  String thisPackageName() {
    return _jmi.javaClassPackage(thisCls.getContainer());
  }

  /**
   * Reads instanceAttributes, so the caller must reset them for cls first. Attributes tagged
   * INTERNAL still appear as parameters but are not assigned; multivalued attributes are filled
   * with addAll on their accessor, single ones through their mutator.
   */
  private void generateCreateMethodWithAttributes(  MofClass cls )
  {
    if( thisCls.isAbstract() ) {
      return;
    }
    String tClsName = _jmi.implType(cls);
    line( createMethodHeader( cls ).append( "(" ).append( instanceAttributeParams() ).append( ")" ) );
    sblock();
      line( tClsName + " o = (" + tClsName + ")repository.create(" + type(cls) + ".class);" );
      for( Iterator it = instanceAttributes.iterator(); it.hasNext(); ) {
        Attribute attr = (Attribute) it.next();
        if( _generator.hasTag(attr,MDFTag.INTERNAL)) {
          continue;
        }
        if( JMIUtil.isMultiple(attr) )
          line( "o." + JMIUtil.accessor(attr) + ".addAll(" + "__" + getName(attr) + ");" );
        else
          line( "o." + JMIUtil.mutator(attr,"__" + getName(attr)) + ";" );
      }
      // The business hook wins over the simple behaviour hook when both are set; the simple hook
      // also calls init() after initInstance().
      if( generateBusinessHook ) {
        String hookClsName = _jmi.implType(cls, _jmi.getGenerateHookPrefix(),true,true);
        if( hookClsName.endsWith( "Helper" ) ) {
          //XXX this is hook
          hookClsName = hookClsName.substring( 0, hookClsName.length() - "Helper".length() );
        }        
        line( hookClsName + " impl = (" + hookClsName + ") o;" );
        line( "impl.initInstance();" );
      }
      else if ( generateSimpleBehaviorHook ){
         // The simple hook class name and package come from JMIUtil and are joined into a
         // qualified name for the cast.
         String hookClsName = _jmi.getNameOfBehaviorHookClass(cls, generateSimpleBehaviorHook);
         String packageName = _jmi.getPackageOfBehaviorHookClass(cls, generateSimpleBehaviorHook);
         //XXX this is hook
         if(hookClsName.endsWith("Helper")) {
           hookClsName = hookClsName.substring(0, hookClsName.length()-"Helper".length());
         }

         line(packageName + "." + hookClsName + " impl = (" + packageName + "." + hookClsName + ") o;");
         line( "impl.initInstance();");
         line( "impl.init();");              
      }
      line( "return o;" );
    eblock();
  }

  private StringBuffer createMethodHeader( Classifier cls ) {
    StringBuffer buf = new StringBuffer( "public final " );
    buf.append( type( cls )).append( " " ).append( nameOfCreateMethod( cls ) );
    return buf;
  }

  /**
   * A class gets "create" plus its interface name unless a supertype has the same simple name;
   * then the name of the first package segment, from index 1 on, where the class's path differs
   * from those supertypes is appended.
   */
  public static String nameOfCreateMethod( Classifier cls ) {
    if( cls instanceof DataType ) {
      return nameOfCreateMethod( (DataType) cls );
    }
    else if( cls instanceof MofClass ) {
      Set set = getAllSuperTypes( (MofClass) cls, new GenMMInterfaceWriter.ITypesFilter() {
        @Override
        public boolean shouldAddType( MofClass type ) {
          if( type.getName().equals( cls.getName() ) )
            return true;
          return false;
        }
      });
      // The filter also admits cls itself, so it is removed before checking for same-named
      // supertypes.
      set.remove( cls );
      if( set.isEmpty() ) {
        return "create" + _jmi.nameOfInterface( cls );
      }
      else {
        // supertypes with the same name exist: append the first differing package name
        MofClass mofClass = (MofClass)cls;
        boolean rs = false;
        
        String mofPackagePath = MDFObjectUtil.getMofPackagePath(mofClass);
        String[] packageArray = mofPackagePath.split("\\.");
        String parentPackageName = mofClass.getContainer().getName();
        // path elements are compared starting with the second one (index 1)
        int indx = 1;
        // Each pass compares the segment at indx with every same-named supertype; one equal
        // segment moves indx on and starts a new pass. For "m.core.a" against "m.core.b", index 1
        // gives "core" twice, so index 2 is tried and "a" is chosen.
        while (!rs){
          rs = true;
          for (Iterator iterator = set.iterator(); iterator.hasNext();) {
            MofClass connectedsuperClass = (MofClass) iterator.next();
            String connectedSuperClassPackage = MDFObjectUtil.getMofPackagePath(connectedsuperClass);
            
            // Two same-named classes with identical package paths cannot be told apart, so
            // generation stops.
            if (connectedSuperClassPackage.equals(mofPackagePath)){
              //duplication of class name in one package  
              throw new RuntimeException("Duplicate class "+mofClass.getName()+" in same package path "+mofPackagePath);
            } 
            
            String[] packageArrayConnected = connectedSuperClassPackage.split("\\.");
            if (!packageArray[indx].equals(packageArrayConnected[indx])){
              parentPackageName = packageArray[indx];
              continue;
            }
            rs = false;
            indx = indx + 1;
            break;
          }
        }
        return "create" + _jmi.nameOfInterface( cls ) + NameUtil.uname(parentPackageName); 
      }
    }
    // Any classifier that is neither a DataType nor a MofClass ends in this exception.
    throw new RuntimeException("association until don't supported.");
  }

  /**
   * The order of these calls is the order of the reflective methods in the generated class.
   */
  private void rootAbstractMethods() throws GGenException {
    generateRefGetValue();
    generateRefSetValue();
    refFeaturedMethods(thisCls);
    generateRefCreateMethods();
    refBaseObjectMethods( thisCls );
    mdfGetInstanceInterfaceClass(thisCls);
  }

  /**
   * Builds one if/else-if chain over this class's own classifier attributes, ending in a block
   * that delegates to super.refSetValue; with no such attributes only the delegating block is
   * emitted.
   */
  private void generateRefSetValue() throws GGenException {
     line( "public void refSetValue("+ REF_OBJECT +" feature, Object value)");
     sblock();
     // Starts the line to which the first branch's condition is appended.
     sline();
     for (Iterator it = thisCls.getContents().iterator(); it.hasNext();) {
       Object obj = it.next();
       if( isClassifierAttribute( obj ) ) {
         generateRefSetValueBranch( (Attribute) obj );
       }
     }
    // Ends the line left open after the last "else ", so the following block becomes the final
    // else of the chain.
    println();
      sblock();
      line( "super.refSetValue( feature, value  );" );
      eblock();
    eblock();
    
    // The String overload bypasses the chain and goes straight to mdfSetValue.
    line( "public void refSetValue(String feature, Object value)");
    sblock();
    line( "mdfSetValue(feature, value);" );
    eblock();
  }

  /**
   * Each branch ends with "else " left on the line, which lets the next branch or the final super
   * call attach to it.
   */
  private void generateRefSetValueBranch(Attribute attr) throws GGenException {
    pelseIf(MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " +JMIUtil.getQualifiedNameAsParamList(attr) + " )");
      // A multivalued attribute's collection is cleared and refilled from the value cast to the
      // collection interface; a single-valued one is set through its mutator with a cast.
      if( JMIUtil.isMultiple(attr) ) {
        line( vnameValue(attr) + ".clear();" );
        line( vnameValue(attr) + ".addAll( (" + JMIUtil.javaCollectionInterface(_jmi.type(attr.getType()),attr) +")value );");
      }
      else {
        line( JMIUtil.mutator(attr,"(" + _jmi.type(attr.getType()) + ") value") + ";" );
      }
    eif();
    sline( "else " );
  }

  /**
   * Writes independent if statements per classifier attribute; dual types are returned directly,
   * others are converted to a boxed object first, and unmatched features fall through to
   * super.refGetValue.
   */
  private void generateRefGetValue() {
    line( "public Object refGetValue("+ REF_OBJECT +" feature)");
    sblock();
      for (Iterator it = thisCls.getContents().iterator(); it.hasNext();) {
        Object elem = it.next();
        if( isClassifierAttribute( elem ) ) {
          Attribute attr = (Attribute) elem;
          sif( MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " +JMIUtil.getQualifiedNameAsParamList(attr) + ")" );
              if( JMIUtil.isDualType( attr.getType() ) )
                line( "return " + JMIUtil.accessor(attr) + ";" );
              else
                line( "return " + convertExpressionToAutoBoxedObject(attr.getType(),JMIUtil.accessor(attr) )  + ";" );
          eif();
        }
      }
      line(  "return super.refGetValue(feature);" );
    eblock();
    // The String overload goes to mdfGetValue without checking the attribute list above.
    line("public Object refGetValue(String feature)");
    sblock();
    line("return mdfGetValue(feature);");
    eblock();
  }
  
  /**
   * Returns the class literal of the "<Interface>Class" interface, whereas
   * mdfGetInstanceInterfaceClass below returns the instance interface.
   */
  private void mdfGetInterfaceClass(MofClass cls)
  {
    line("public Class mdfGetInterfaceClass()");
    sblock();
    line("return " + _jmi.javaInterfacePackage( container(cls)) + "." 
                   + _jmi.nameOfInterface( cls ) + "Class" + ".class;" );
    eblock();
  }

  /**
   * Same test as collectClassifierAttributes, but callers apply it only to this class's own
   * contents, not to the classes from utilNotImpl.
   */
  private boolean isClassifierAttribute( Object obj ) {
    if( obj instanceof Attribute ) {
      Attribute attr = (Attribute) obj;
      if( ScopeKindEnum.CLASSIFIER_LEVEL == attr.getScope() && !attr.isDerived() )
        return true;
      else
        return false;
    }
    return false;
  }
  private void mdfGetInstanceInterfaceClass(MofClass cls)
  {
    line("public Class mdfGetInstanceInterfaceClass()");
    sblock();
    line("return " + _jmi.javaInterfacePackage( container(cls)) + "."
                   + _jmi.nameOfInterface( cls ) + ".class;" );
    eblock();
  }
  
  private void generateInheritedAbstractMethods() throws GGenException {
      rootAbstractMethods();
  }

  /**
   * generateStructure leaves instanceAttributes holding the last class of its loop, so the list is
   * rebuilt for this class before the reflective create methods.
   */
  private void generateRefCreateMethods() {
    resetInstanceAttributes(thisCls);
      generateRefCreateInstance();
      generateRefCreateStructByName();
      generateRefCreateStructByType();
      generateRefCreateEnumByName();
      generateRefCreateEnumByMetaEnum();
  }

  /**
   * The generated method rejects a null meta object with NullPointerException, tries each enum
   * declared directly in this class by qualified name, and throws TypeMismatchException when none
   * matches.
   */
  private void generateRefCreateEnumByMetaEnum() {
      //create enum by metaEnum
      line( "public " + REF_ENUM + " refCreateEnum("+ REF_OBJECT +" metaEnum, String literalName)" );
      sblock();
        sif( "metaEnum == null" );
          line( "throw new NullPointerException();" );
        eif();
        for (Iterator it = thisCls.getContents().iterator(); it.hasNext();) {
          Object elem =  it.next();
          if( JMIUtil.isEnum( elem ) ) {
            EnumerationType enu = (EnumerationType) elem;
          sif( "checkQualifiedName( metaEnum, " +JMIUtil.getQualifiedNameAsParamList(enu) + ")" );
            line( "return create" + _jmi.nameOfInterface( enu) + "( literalName );" );
          eif();
          }
      }
      line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
      eblock();
  }

  /**
   * Same dispatch as the meta-object variant, but compares the plain enum name with the string
   * argument.
   */
  private void generateRefCreateEnumByName() {
    //create enum by name
      line( "public " + REF_ENUM + " refCreateEnum( String enumName, String literalName)" );
      sblock();
        sif( "enumName == null" );
          line( "throw new NullPointerException();" );
        eif();
        for (Iterator it = thisCls.getContents().iterator(); it.hasNext();) {
          Object elem =  it.next();
          if( JMIUtil.isEnum( elem ) ) {
            EnumerationType enu = (EnumerationType) elem;
          sif( "\"" + getName(enu) + "\".equals(enumName)" );
            line( "return create" + _jmi.nameOfInterface( enu) + "( literalName );" );
          eif();
          }
      }
      line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
      eblock();
  }

  /**
   * For a matching struct the generated call passes args.get(0), args.get(1) and so on, each
   * converted to its field's type; a struct with fields x and y yields createS( conv(args.get(0)),
   * conv(args.get(1)) ).
   */
  private void generateRefCreateStructByType() {
    //create struct by type
    line( "public " + REF_STRUCT + " refCreateStruct("+ REF_OBJECT +" dataType, java.util.List args)" );
    sblock();
      sif( "dataType == null" );
        line( "throw new NullPointerException();" );
      eif();
      for (Iterator it = thisCls.getContents().iterator(); it.hasNext();) {
        Object elem =  it.next();
        if( JMIUtil.isStruct( elem ) ) {
          StructureType enu = (StructureType) elem;
        sif( "checkQualifiedName( dataType, " +JMIUtil.getQualifiedNameAsParamList(enu) + ")" );
          sline( "return create" + _jmi.nameOfInterface( enu) + "( " );
          List fields = getFields(enu);
          for( int fieldix = 0; fieldix < fields.size(); ++fieldix ) {
            StructureField field = (StructureField) fields.get( fieldix );
            print( convertObjectToExpression( field.getType(), "args.get(" + fieldix + ")" ) );//XXX convert java type to object type and to expression
            // Separates arguments with ", " except after the last field.
            print( fieldix != fields.size() - 1 ? ", " : "" );
          }
          println( ");" );
        eif();
        }
      }
      line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
    eblock();
  }

  /**
   * Same argument mapping as the type-based variant, but the struct is chosen by its plain name.
   */
  private void generateRefCreateStructByName() {
    //create struct by name
    line( "public " + REF_STRUCT + " refCreateStruct(String structName, java.util.List args)" );
    sblock();
      sif( "structName == null" );
        line( "throw new NullPointerException();" );
      eif();
      for (Iterator it = thisCls.getContents().iterator(); it.hasNext();) {
        Object elem =  it.next();
        if( JMIUtil.isStruct( elem ) ) {
          StructureType enu = (StructureType) elem;
        sif( "\"" + getName(enu) + "\".equals( structName )" );
          sline( "return create" + _jmi.nameOfInterface( enu) + "( " );
          List fields = getFields(enu);
          for( int fieldix = 0; fieldix < fields.size(); ++fieldix ) {
            StructureField field = (StructureField) fields.get( fieldix );
            print( convertObjectToExpression( field.getType(), "args.get(" + fieldix + ")" ) );//XXX convert java type to object type and to expression
            print( fieldix != fields.size() - 1 ? ", " : "" );
          }
          println( ");" );
        eif();
        }
      }
      line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
      eblock();
  }
  
  /**
   * The generated method throws InvalidCallException for an abstract class, NullPointerException
   * for null args, UnsupportedOperationException for any non-empty list, and otherwise calls the
   * no-argument create method.
   */
  private void generateRefCreateInstance() {
    //create instance
      line( "public " + REF_OBJECT + " refCreateInstance(java.util.List args)" );
      // An abstract class has no instances of its own.
      if( thisCls.isAbstract() ) {
        sblock();
        line( "throw new javax.jmi.reflect.InvalidCallException(this, null, \"abstract class " + thisCls.getName() + "\");" );
        eblock();
        return;
      }
      sblock();
        sif( "args == null" );
        line( "throw new NullPointerException();" );
        eif();
        sif( "args.size() != 0" );
          line( "throw new " +UnsupportedOperationException.class.getCanonicalName()+ "(\"Creation with parameters is not supported, create artifact without parameters and set attributes then\");" );
        pelse(  );
          line(  "return " + nameOfCreateMethod( thisCls ) + "();" );
        eif();
      eblock();
  }

  /**
   * Same class set that initClassifierAttributes walks, so classifier attributes and create
   * methods cover the same classes.
   */
  private Set notImplementedClasses() {
    return utilNotImpl( thisCls, extendedClass(thisCls) );
  }

  private String instanceAttributeParams() {
    return attributeParamList( instanceAttributes );
  }

  /**
   * Optional attributes use their full type, single ones the scalar or dual type, and others the
   * collection interface; each parameter is named "__" plus the attribute name, matching the names
   * generateCreateMethodWithAttributes assigns from.
   */
  private String attributeParamList( List list ) {
    StringBuffer buf = new StringBuffer();
    for( int i=0; i < list.size(); ++i ) {
      Attribute attr = (Attribute) list.get(i);
      if( JMIUtil.isOptional( attr ) )
        buf.append( type( attr ) );
      else if( JMIUtil.isSingle(attr) )
        buf.append( scalarOrDualType(attr) );
      else
        buf.append( JMIUtil.javaCollectionInterface(_jmi.type(attr.getType()),attr) );
      buf.append( " __" ).append( getName(attr) );
      // The only shown caller passes instanceAttributes itself, so testing against its size gives
      // a comma after every parameter but the last.
      if( i != instanceAttributes.size() - 1 )
        buf.append( ", " );
    }
    return buf.toString();
  }

  public static String nameOfCreateMethod( DataType s ) {
    return "create" + _jmi.nameOfInterface( s );
  }

  private static String packageOf( MofClass cls ) {
    return _jmi.javaClassPackage(cls.getContainer());
  }

  /**
   * Builds the class-proxy name from the class name with the "Class" suffix; the constructor
   * appends ".java" for the file name.
   */
  private static String classNameOf( JMIUtil util, MofClass cls ) {
    return util.nameOfClass( getName(util,cls), "Class" );
  }

  /**
   * Collects the attributes of this class and of all its supertypes, split by the INTERNAL tag;
   * the TreeSets with ModelElementComparator keep the generated arrays in a stable sorted order.
   */
  private void generateMdfInfos()
  {
    Set refs = new TreeSet(new ModelElementComparator());
    Set attrs = new TreeSet(new ModelElementComparator());
    Set privateAttrs = new TreeSet(new ModelElementComparator());
    Set classes = new HashSet();
    GenMM.getAllSupertypes(thisCls, classes);
    classes.add(thisCls);

    for (Iterator iterator = classes.iterator(); iterator.hasNext();) {
      MofClass cls = (MofClass) iterator.next();
      for (Iterator iterator1 = cls.getContents().iterator(); iterator1.hasNext();)
      {
        Object obj = iterator1.next();
        if (obj instanceof Attribute) { // Collects attributes:
          if (!_generator.hasTag((Attribute)obj, MDFTag.INTERNAL)) {
            attrs.add((Attribute) obj);
          } else {
            privateAttrs.add((Attribute) obj);
          }
        }
      }
    }

    // the ends that the objects hold, reached by a Reference or not
    refs.addAll(GenMdfAPI.otherEnds(classes));
    // Private attributes are merged into attrs only after the attribute infos are written, so
    // generateFeatureInfo sees every attribute while generateAttributeInfos keeps them apart.
    generateAttributeInfos(attrs, privateAttrs);
    generateRelationInfos(refs);
    attrs.addAll(privateAttrs);
    generateFeatureInfo(refs, attrs);
  }
  /**
   * With no relation ends only a method returning EMPTY_RELATION_INFO is written, and no
   * internalMDFGetRelationInfo exists; otherwise an array field, the public lookup and the
   * internal switch are generated.
   */
  private void generateRelationInfos(Set relationInfos)
  {
    if(relationInfos.isEmpty())
    {
      override();
      line("public " + MDFRelationInfo.class.getCanonicalName() + "[] mdfGetRelationInfos()");
      sblock();
      line("return " + "EMPTY_RELATION_INFO" + ";");
      eblock();
      return;
    }
    line("private " + MDFRelationInfo.class.getCanonicalName() + "[] " + "_relationInfos" + " = new " + MDFRelationInfo.class.getCanonicalName() + "[]" );
    sblock();
    int ix = 0;
    for( Iterator it = relationInfos.iterator(); it.hasNext(); ) {
      AssociationEnd templateEnd = (AssociationEnd) it.next();
      AssociationEnd opposite = JMIUtil.oppositeEnd(templateEnd);
      String code = _jmi.getRelationInfoFullyQualified(opposite, templateEnd);

      ++ix;
      // Every entry but the last gets a comma; with three ends the first two end in "," and the
      // third does not.
      line( (ix < relationInfos.size()) ? code + "," : code );
    }
    // Closes the array initializer opened by the sblock above.
    uline("};");
    override();
    line("public " + MDFRelationInfo.class.getCanonicalName() + "[] mdfGetRelationInfos()");
    sblock();
    line("return " + "_relationInfos" + ";");
    eblock();

    override();
    line("public " + MDFRelationInfo.class.getName() + " mdfGetRelationInfo(String relationName)" );
    sblock();
    // The public lookup throws IllegalArgumentException for an unknown name, while the internal
    // switch below returns null.
    line(MDFRelationInfo.class.getCanonicalName() + " relationInfo" + " = internalMDFGetRelationInfo(relationName);");
    sif("relationInfo" + " == null");
    line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(relationName);");
    eif();
    line("return " + "relationInfo" + ";");
    eblock();

    line( "private " + MDFRelationInfo.class.getCanonicalName() + " internalMDFGetRelationInfo(String relationName)");
    sblock();
    sswitch("relationName");
    for(Iterator it = relationInfos.iterator(); it.hasNext();)
    {
      AssociationEnd templateEnd = (AssociationEnd) it.next();
      AssociationEnd opposite = JMIUtil.oppositeEnd(templateEnd);
      scase(_jmi.getConstantFullyQualified(opposite, templateEnd));
      ecaseReturn(_jmi.getRelationInfoFullyQualified(opposite, templateEnd));
    }
    sDefaultCase();
    line("return null;");
    eDefaultCase();
    eswitch();
    eblock();
    return;
  }
  /**
   * The public method throws for an unknown feature; the IfFeatureExists variant tries attributes
   * first, then relations, and returns null when neither knows the name.
   */
  private void generateFeatureInfo(Set relationInfos, Set attributeInfos)
  {
    override();
    line("public " + MDFFeatureInfo.class.getCanonicalName() + " mdfGetFeatureInfo(String featureName)");
    sblock();
    line(MDFFeatureInfo.class.getCanonicalName() + " featureInfo" + " = mdfGetFeatureInfoIfFeatureExists(featureName);");
    sif("featureInfo" + " == null");
    line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(featureName);");
    eif();
    line("return " + "featureInfo" + ";");
    eblock();
    // the feature info, or null for a name that is no feature of the class
    override();
    line("public " + MDFFeatureInfo.class.getCanonicalName() + " mdfGetFeatureInfoIfFeatureExists(String featureName)");
    sblock();
    line(MDFFeatureInfo.class.getCanonicalName() + " featureInfo" + " = null;");
    // The internal lookups are only generated when their sets are non-empty, so the calls to them
    // are emitted under the same conditions.
    if(!attributeInfos.isEmpty())
    {
      line("featureInfo" + " = internalMDFGetAttributeInfo(featureName);");
      sif("featureInfo" + " != null");
      line("return " + "featureInfo" + ";");
      eif();
    }
    if(!relationInfos.isEmpty())
    {
      line("featureInfo" + " = internalMDFGetRelationInfo(featureName);");
    }
    line("return " + "featureInfo" + ";");
    eblock();
  }
  /**
   * Private attributes come first and point to constants on MDFClassImpl, then the other
   * attributes with their fully qualified constants; with both sets empty only a method returning
   * EMPTY_ATTRIBUTE_INFO is written.
   */
  private void generateAttributeInfos(Set attributeInfos, Set privateAttributes)
  {
    if(attributeInfos.isEmpty() && privateAttributes.isEmpty())
    {
      override();
      line("public " + MDFAttributeInfo.class.getCanonicalName() + "[] mdfGetAttributeInfos()");
      sblock();
      line("return " + "EMPTY_ATTRIBUTE_INFO" + ";");
      eblock();
      return;
    }
    line("private " + MDFAttributeInfo.class.getCanonicalName() + "[] " + "_attributeInfos" + " = new " + MDFAttributeInfo.class.getCanonicalName() + "[]" );
    sblock();
    int ix = 0;
    for( Iterator it = privateAttributes.iterator(); it.hasNext(); ) {
      Attribute attr = (Attribute) it.next();
      String code = MDFClassImpl.class.getCanonicalName() + "." + JMIUtil.getAttributeInfoConstant(attr);

      ++ix;
      // A private entry keeps its comma unless it is the last one and no other attributes follow;
      // with two private and one other attribute the lines end ",", "," and nothing.
      line( (ix < privateAttributes.size() || !attributeInfos.isEmpty()) ? code + "," : code );
    }
    ix = 0;
    for( Iterator it = attributeInfos.iterator(); it.hasNext(); ) {
      Attribute attr = (Attribute) it.next();
      String code = _jmi.getAttributeInfoConstantFullyQualified(attr);

      ++ix;
      line( (ix < attributeInfos.size()) ? code + "," : code );
    }
    uline("};");
    override();
    line("public " + MDFAttributeInfo.class.getCanonicalName() + "[] mdfGetAttributeInfos()");
    sblock();
    line("return " + "_attributeInfos" + ";");
    eblock();

    override();
    line("public " + MDFAttributeInfo.class.getCanonicalName() + " mdfGetAttributeInfo(String attributeName)" );
    sblock();
    line(MDFAttributeInfo.class.getCanonicalName() + " attributeInfo" + " = internalMDFGetAttributeInfo(attributeName);");
    sif("attributeInfo" + " == null");
    line("throw new " + IllegalArgumentException.class.getCanonicalName() + "(attributeName);");
    eif();
    line("return " + "attributeInfo" + ";");
    eblock();

    line( "private " + MDFAttributeInfo.class.getCanonicalName() + " internalMDFGetAttributeInfo(String attributeName)");
    sblock();
    sswitch("attributeName");
    for(Iterator it = privateAttributes.iterator(); it.hasNext();)
    {
      Attribute attribute = (Attribute) it.next();
      // Private attributes are matched by their literal name, the others by their generated
      // constant.
      scase("\"" + getName(attribute) + "\"");
      ecaseReturn(MDFClassImpl.class.getCanonicalName() + "." + JMIUtil.getAttributeInfoConstant(attribute));
    }
    for(Iterator it = attributeInfos.iterator(); it.hasNext();)
    {
      Attribute attribute = (Attribute) it.next();
      scase(_jmi.getConstantFullyQualified(attribute));
      ecaseReturn(_jmi.getAttributeInfoConstantFullyQualified(attribute));
    }
    sDefaultCase();
    line("return null;");
    eDefaultCase();
    eswitch();
    eblock();
  }
  /**
   * Unless this class carries the stop marker, the override returning true is written when any
   * class from getAllSuperTypes is tagged to propagate changes; otherwise nothing is generated and
   * the inherited behaviour stays.
   */
  private void generatePropagateChangeToParent()
  {
    boolean shouldPropagate = false;
    if(!_generator.hasTag(thisCls, MDFTag.STOP_PROPAGATE_MARKER_TO_PARENT))
    {
      Set superClasses = getAllSuperTypes(thisCls, null);

      for (Iterator iterator = superClasses.iterator(); iterator.hasNext();)
      {
        MofClass superClass = (MofClass) iterator.next();
        if(_generator.hasTag(superClass, MDFTag.PROPAGATE_CHANGE_TO_PARENT))
        {
          shouldPropagate = true;
          break;
        }
      }



    }
    if(shouldPropagate)
    {
      override();
      line("public boolean isPropagateChangeToParent()");
      sblock();
      line("return true;");
      eblock();
    }
  }
  /**
   * The generated override returns the next object read from the stream; a concrete class also
   * answers its serialization classifier.
   */
  private void generateReadObjectMethod()
  {
    // The generated method returns the next object read from the given stream.
    override();
    line("protected Object readObject(" + ObjectInputStream.class.getCanonicalName() + " inputStream) throws " + ClassNotFoundException.class.getCanonicalName() + "," + IOException.class.getCanonicalName() + "");
    sblock();
    line("return inputStream.readObject();");
    eblock();
    if (!thisCls.isAbstract())
    {
      override();
      line("public short mdfGetSerializationClassifier()");
      sblock();
      line("return " + GenMMImplRepository.serializationClassifier(getGenerator(), thisCls) + ";");
      eblock();
    }
  }
  /**
   * This class's own PROHIBIT_FILES tag decides when present, through hasTag with true; without it
   * the answer is inherited from the supertypes. The override returning true is written only when
   * files are prohibited.
   */
  private void generateProhibitsFiles() throws GGenException
  {
    boolean prohibited = false;
    if(_generator.hasTag(thisCls, MDFTag.PROHIBIT_FILES))
    {
      prohibited = _generator.hasTag(thisCls, MDFTag.PROHIBIT_FILES, true);
    }else
    {
      prohibited = prohibitsFiles(thisCls);
    }
    if(prohibited)
    {
      override();
      line("public boolean mdfProhibitsFiles()");
      sblock();
      line("return true;");
      eblock();
    }
  }
  /**
   * Walks the direct supertypes: an untagged one is decided by recursion, one for which hasTag
   * with false holds counts as not prohibiting, and any other tagged one counts as prohibiting.
   */
  private boolean prohibitsFiles(MofClass mofClass) throws GGenException
  {
    List list = mofClass.getSupertypes();
    Set prohibiting = new HashSet();
    Set notProhibiting = new HashSet();

    for (Iterator iterator = list.iterator(); iterator.hasNext();) {
      MofClass superclass = (MofClass) iterator.next();
      if(!_generator.hasTag(superclass, MDFTag.PROHIBIT_FILES)) {
        if(prohibitsFiles(superclass)) {
          prohibiting.add(superclass);
        }
      } else {
        if(_generator.hasTag(superclass, MDFTag.PROHIBIT_FILES, false))
          notProhibiting.add(superclass);
        else {
          prohibiting.add(superclass);
        }
      }
    }
    // Any prohibiting supertype makes the result true, but if another supertype is tagged as not
    // prohibiting at the same time, generation stops with a GGenException.
    boolean result = !prohibiting.isEmpty();
    if(result && !notProhibiting.isEmpty()) {
      throw new GGenException(
          MessageFormat.format(
            "Class {0} has inconsistent SuperType-Hierarchie: SuperTypes {1} (tagged as {3}=true), {2} (tagged as {3}=false)",
            new Object[]{
              thisCls.getName(),
              prohibiting.toArray().toString(),
              notProhibiting.toArray().toString()
            }));
    }
    return result;
  }
}
