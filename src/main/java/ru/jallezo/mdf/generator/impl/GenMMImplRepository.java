/*
 * Writes the Java source of the repository class for a metamodel. The class is named by property
 * impl.repository.name, sits in package impl.repository.package, extends the class named by
 * gen.name.impl.outermost, and implements the outermost package interface when there is one. The
 * constructor writes the whole class in one pass, and the order of its generate calls sets the
 * order of members in the output. Most generated methods are chains of ifs built from the
 * generator's classes, associations, packages and enumerations. The serialization numbering is
 * built only from concreteClasses, which both the static serializationClassifier and the generated
 * mdfSerializedClasses use, so the two always agree.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.lazyloading.IncompletelyLoadedArtefactsFacade;
import ru.jallezo.mdf.impl.xmi.XMIState;
import vi.mdf.nodsl.modeling.internal.lazyloading.IIncompletelyLoadedArtefactsFacade;

/**
 * Writes one file per instance, entirely inside the constructor; nothing is meant to be called
 * after construction except the public static serializationClassifier.
 */
public class GenMMImplRepository extends GenMMImplWriter {


    /**
     * Simple name of the generated class. When the metamodel has no outermost package, it also
     * stands in for the model name and for the interface class in generateNames.
     */
    private String name;

    /** The outermost package of the metamodel, which the repository implements. */
    private MofPackage outermost;

    /**
     * The target file is impl.repository.name + ".java". The try/finally closes the output even
     * when a generate step throws part way.
     */
    public GenMMImplRepository( GenMM generator, MDFOutermostPackage outermostPackage, JMIUtil jmiUtil ) throws IOException {
        super( generator, generator.getProperty("impl.repository.package"), generator.getProperty("impl.repository.name") + ".java", jmiUtil );
        name = generator.getProperty("impl.repository.name");
        try {
            prolog();

            line( "package " + generator.getProperty("impl.repository.package") + ";" );

            line( "import " + MDFObject.class.getPackage().getName() + ".*;" );

            line( "import " + XMIReader.class.getPackage().getName() + ".*;" );

            line( "import javax.jmi.reflect.*;" );

            line( "import " + MDFObjectImpl.class.getPackage().getName() + ".*;" );

            line( "import " + XMIState.class.getPackage().getName() + ".*;" );

            println();

            String outerMostName = (String)getGenerator().getProperties().get( "gen.name.impl.outermost" );
            outermost = generator.getOutermostPackage();

            // With no outermost package the header has no implements clause, for example "public
            // class Repo extends Base".
            line( "public class " + name + " extends " + outerMostName
                    + ( outermost != null ? " implements " + _jmi.type( outermost ) + "Package" : "" ) );

            sblock();

            // public constructor of the repository
            line( "public " + name + "()" );
            sblock();
            eblock();
            println();

            // generateNames also writes the serialization members, the lazy facade and the
            // outermost package accessors, so all of these come before create(Class) in the
            // output.
            generateNames();

            generateCreateByClassMethod();

            generateCreateMetaObject();

            generateGetMetaObject();

            generateXMISupport();

            generateForName();

            eblock();
        }
        finally {
            close();
        }
    }

    /**
     * The generated getMetaObject(RefObject) resolves a metaobject by qualified name to a JMI
     * interface class and then delegates to getMetaObject(Class). A class maps to its proxy
     * interface (suffix "Class"), an association to its own interface, and a package to its
     * "Package" interface. A name that matches nothing reaches the final else and throws
     * TypeMismatchException.
     */
    private void generateGetMetaObject() {
        line( "public javax.jmi.reflect.RefBaseObject getMetaObject(" + REF_OBJECT + " metaobject )" );
        sblock();
        line( "Class c = null;" );
        sline();
        for( java.util.Iterator i = getGenerator().getAllClasses().iterator(); i.hasNext();
        ) {
            MofClass _class = (MofClass)i.next();
            pelseIf( MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( metaobject, " + _jmi.getQualifiedNameAsParamList( _class ) + " )" );
            // println appends to the line started by sline, so for a class Foo in package p this
            // emits "c = p.FooClass.class;".
            sline( "c = " + _jmi.javaInterfacePackage( _class.getContainer() ) + "." + _jmi.nameOfInterface( _class ) );
            println( "Class.class;" );
            eif();
            // Each branch ends with a dangling "else " so that the next branch, or the closing
            // throw block, chains onto it.
            sline( "else " );
        }

        for( java.util.Iterator i = getGenerator().getAllAssociations().iterator(); i.hasNext();
        ) {
            Association association = (Association)i.next();
            pelseIf( MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( metaobject, " + _jmi.getQualifiedNameAsParamList( association ) + " )" );
            sline( "c = " + _jmi.javaInterfacePackage( association.getContainer() ) + "." + _jmi.nameOfInterface( association ) );
            println( ".class;" );
            eif();
            sline( "else " );
        }

        for( MofPackage _package : getGenerator().getModelPackages() ) {
            pelseIf( MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( metaobject, " + _jmi.getQualifiedNameAsParamList( _package ) + " )" );
            sline( "c = " + _jmi.javaInterfacePackage( _package ) + "." + _jmi.nameOfInterface( _package ) );
            println( "Package.class;" );
            eif();
            sline( "else " );
        }

        sblock();
        line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
        eblock();
        line( "return getMetaObject( c );" );
        eblock();// end getMetaObject
    }

    /**
     * The generated create(Class) returns a new implementation object for the interface class
     * passed in, handing it the repository. Abstract classes get no branch, so asking for one ends
     * in the "Unknown class" RuntimeException.
     */
    public void generateCreateByClassMethod() {
        println();
        line( "public MDFObject create(Class cls)" );
        sblock();

        for( java.util.Iterator i = getGenerator().getAllClasses().iterator(); i.hasNext();
        ) {
            MofClass _class = (MofClass)i.next();
            if( !_class.isAbstract() ) {
                sif( "cls == " + _jmi.type( _class ) + ".class" );
                line( "return new " + _jmi.javaClassPackage( container( _class ) ) + "." + _jmi.nameOfClass( name( _class ) ) + "(this);" );
                eif();
            }
        }

        line( "throw new RuntimeException(\"Unknown class: \" + cls.getName());" );

        eblock();
    }


    /**
     * Both generated factories ignore xmiVersion and always return a new reader or writer of the
     * outermost package's XMI type.
     */
    public void generateXMISupport() {
        println();
        line( "public XMIReader getXMIReader( String xmiVersion )" );
        sblock();
        line( "return new " + _jmi.nameOfXMIReader( outermost ) + "();" );
        eblock();

        println();
        line( "public XMIWriter getXMIWriter( String xmiVersion )" );
        sblock();
        line( "return new " + _jmi.nameOfXMIWriter( outermost ) + "();" );
        eblock();
    }

    /**
     * The generated createMetaObject(Class) builds a fresh proxy for a proxy interface class. It
     * tests classes first, then associations, then packages, and throws for any other class. The
     * outermost package is answered with the repository itself.
     */
    private void generateCreateMetaObject() {
        println();
        line( "protected MDFBaseObject createMetaObject( Class cls )" );
        sblock();

        for( java.util.Iterator i = getGenerator().getAllClasses().iterator(); i.hasNext();
        ) {
            generateClassMetaObject( (MofClass)i.next() );
        }

        for( java.util.Iterator i = getGenerator().getAllAssociations().iterator(); i.hasNext();
        ) {
            generateAssociationMetaObject( (Association)i.next() );
        }

        for( MofPackage _package : getGenerator().getModelPackages() ) {
            generatePackageMetaObject( _package );
        }

        line( "throw new RuntimeException(\"Unknown class: \" + cls.getName());" );
        eblock();
    }

    private void generateClassMetaObject( MofClass _class ) {
        // Matches the class proxy interface, e.g. FooClass.class, and instantiates the
        // implementation named with the "Class" suffix.
        sif( "cls == " + _jmi.type( _class ) + "Class.class" );
        line( "return new " + _jmi.javaClassPackage( container( _class ) ) + "." + _jmi.nameOfClass( name( _class ), "Class" ) + "( this );" );
        eif();
    }

    private void generateAssociationMetaObject( Association assoc ) {
        // Derived associations get no branch, so createMetaObject throws for them.
        if( !assoc.isDerived() ) {
            sif( "cls == " + _jmi.type( assoc ) + ".class" );
            line( "return new " + _jmi.javaClassPackage( container( assoc ) ) + "." + _jmi.nameOfClass( name( assoc ) ) + "( this );" );
            eif();
        }
    }

    private void generatePackageMetaObject( MofPackage _package ) {
        sif( "cls == " + _jmi.javaInterfacePackage( _package ) + "." + _jmi.nameOfInterface( _package ) + "Package.class" );
        // the repository is the outermost package
        line( "return " + ( _package == outermost ? "this"
                : "new " + _jmi.javaClassPackage( _package ) + "." + _jmi.nameOfClass( name( _package ), "Package" ) + "( this )" ) + ";" );
        eif();
    }

    /**
     * The names of the outermost package, of the model (the metamodel that the repository
     * implements: the name of the outermost package and the property impl.repository.model.version)
     * and of its metamodel (MOF 1.3); the class proxies by name and those of the reuse units (the
     * classes tagged ruAggregationContainer); the package accessors of the outermost package.
     */
    private void generateNames() {
        // Also used as the model name and, together with version, as the seed of the serial
        // version ID.
        String mofName = outermost != null ? outermost.getName() : name;
        // A missing impl.repository.model.version property defaults to "1.0".
        String version = getGenerator().getProperties().getProperty( "impl.repository.model.version", "1.0" );
        // Each pair is a getter name and the literal it returns, e.g. mdfGetMetaModelVersion
        // returning "1.3". The MOF name and the model name share one value.
        String[][] names = { { "mdfGetMofName", mofName }, { "mdfGetModelName", mofName },
                { "mdfGetModelVersion", version }, { "mdfGetMetaModelName", "MOF" },
                { "mdfGetMetaModelVersion", "1.3" } };
        for( String[] getter : names ) {
            line( "public String " + getter[0] + "()" );
            sblock();
            line( "return \"" + getter[1] + "\";" );
            eblock();
        }
        line( "public Class mdfGetInterfaceClass()" );
        sblock();
        line( "return " + ( outermost != null ? _jmi.type( outermost ) + "Package" : name ) + ".class;" );
        eblock();
        // The repository is its own outermost package and has no immediate package above it.
        line( "public javax.jmi.reflect.RefPackage refOutermostPackage()" );
        sblock();
        line( "return this;" );
        eblock();
        line( "public javax.jmi.reflect.RefPackage refImmediatePackage()" );
        sblock();
        line( "return null;" );
        eblock();
        // mdfHasTimeSliceSupport is written only when time-slice generation is switched on.
        if( _jmi.isGenerateTimeSlice() ) {
            line( "public boolean mdfHasTimeSliceSupport()" );
            sblock();
            line( "return true;" );
            eblock();
        }
        // the class proxies by the simple names of their classes
        line( "public RefClass refGetClass(String className)" );
        sblock();
        for( MofClass _class : getGenerator().getAllClasses() ) {
            // Names are compared by simple name in getAllClasses order, so if two classes share a
            // simple name, the first one's proxy is returned.
            sif( "\"" + _class.getName() + "\".equals(className)" );
            line( "return (RefClass) getMetaObject(" + _jmi.type( _class ) + "Class.class);" );
            eif();
        }
        // An unknown class name throws instead of returning null.
        line( "throw new InvalidCallException(className);" );
        eblock();
        // the class proxies of the reuse units, whose units the consistency checks walk
        List<String> reuseUnitClasses = new ArrayList<String>();
        for( MofClass _class : getGenerator().getAllClasses() ) {
            if( getGenerator().hasTag( _class, MDFTag.RU_AGGREGATION_CONTAINER ) ) {
                reuseUnitClasses.add( "(MDFClass<?>) getMetaObject(" + _jmi.type( _class ) + "Class.class)" );
            }
        }
        // getReuseUnitBaseClasses is written only when at least one class carries the
        // ruAggregationContainer tag.
        if( !reuseUnitClasses.isEmpty() ) {
            line( "public java.util.Collection<MDFClass<?>> getReuseUnitBaseClasses()" );
            sblock();
            // List.of makes the returned collection unmodifiable, and the generated code needs
            // Java 9 or later to compile.
            line( "return java.util.List.of(" + String.join( ", ", reuseUnitClasses ) + ");" );
            eblock();
        }
        // The seed string is the model name, a space and the version, e.g. "Core 1.0".
        generateSerialization( mofName + " " + version );
        // The generated getter creates the facade on its first call and returns the same instance
        // afterwards.
        line( "private " + IIncompletelyLoadedArtefactsFacade.class.getCanonicalName() + " incompletelyLoadedArtefactsFacade;" );
        line( "public " + IIncompletelyLoadedArtefactsFacade.class.getCanonicalName() + " getIncompletelyLoadedArtefactsFacade()" );
        sblock();
        sif( "incompletelyLoadedArtefactsFacade == null" );
        line( "incompletelyLoadedArtefactsFacade = new " + IncompletelyLoadedArtefactsFacade.class.getCanonicalName() + "(this);" );
        eif();
        line( "return incompletelyLoadedArtefactsFacade;" );
        eblock();
        if( outermost != null ) {
            // Passes this writer's generator, _jmi, buffer and counters through CommonState, so
            // the package accessors are written into this class body at the current indent.
            new GenMMImplPackage( new CommonState( getGenerator(), _jmi, _charArray, _iterNum, _indentLevel ) ).generateAccessors( outermost );
        }
    }

    /**
     * The generated forName first selects the enumeration by name and then the literal by its
     * unprefixed label, returning the constant on the matching Enum class. Unmatched names return
     * null rather than throwing.
     */
    private void generateForName() {
        line( "// enumName - enumeration name (repository)" );
        line( "public final javax.jmi.reflect.RefEnum forName(String enumName, String literalName)" );
        sblock();
        for( EnumerationType et : getGenerator().getAllEnumerationTypes() ) {
            sif( "\"" + getName( et ) + "\".equals(enumName)" );
            for( String l : (List<String>)et.getLabels() ) {
                sif( "\"" + _jmi.unprefixEnumLabel( et, l ) + "\".equals(literalName)" );
                // The constant name is NameUtil.getId3 of the unprefixed label, the same string
                // that literalName is compared against.
                line( "return " + _jmi.javaInterfacePackage( et.getContainer() ) + "." + _jmi.nameOfInterface( et ) + "Enum." + NameUtil.getId3( _jmi.unprefixEnumLabel( et, l ) ) + ";" );
                eif();
            }
            eif();
        }
        line( "return null;" );
        eblock();
    }

    /**
     * @return the number by which binary model files and the model cache identify the objects of
     *         a class: the position of the class among the concrete classes of the model, from 1
     *         (0 for an abstract class)
     */
    public static short serializationClassifier( GenMM generator, MofClass cls ) {
        // Worked example: with concrete classes [A, B, C] in getAllClasses order, A gets 1, B 2
        // and C 3, and any abstract class gets 0. A class missing from the list also yields 0,
        // because indexOf returns -1. createByClassifier subtracts 1 to index
        // mdfSerializedClasses, so both must come from concreteClasses.
        return (short)( cls.isAbstract() ? 0 : concreteClasses( generator ).indexOf( cls ) + 1 );
    }

    /**
     * Keeps getAllClasses order. The list is rebuilt on every call, so each
     * serializationClassifier call walks all classes.
     */
    private static List<MofClass> concreteClasses( GenMM generator ) {
        List<MofClass> classes = new ArrayList<MofClass>();
        for( MofClass cls : generator.getAllClasses() ) {
            if( !cls.isAbstract() ) {
                classes.add( cls );
            }
        }
        return classes;
    }

    /**
     * Generates the members of the binary model form: the reference iterator, the serial version
     * (taken from the model name and version), the class proxies of the concrete classes in the
     * order of their serialization classifiers, internalWriteModel and internalReadModel, which
     * write and read the objects of each class and then their relations, and createByClassifier.
     */
    private void generateSerialization( String model ) {
        // the objects collect their references (internalCollectMDFReferences), which the model
        // is written and read by
        line( "public boolean supportsReferenceIterator()" );
        sblock();
        line( "return true;" );
        eblock();
        line( "protected long getSerialVersionID()" );
        sblock();
        // Widening to long before Math.abs keeps the result non-negative even for
        // Integer.MIN_VALUE, which gives 2147483648. Changing the model name or version changes
        // the ID.
        line( "return " + Math.abs( (long)model.hashCode() ) + "L;" );
        eblock();
        line( "private MDFClass[] mdfSerializedClasses()" );
        sblock();
        // An array initializer, closed by hand with "};". The trailing comma after the last entry
        // is legal Java.
        line( "return new MDFClass[]" );
        sblock();
        for( MofClass cls : concreteClasses( getGenerator() ) ) {
            line( "(MDFClass) getMetaObject(" + _jmi.type( cls ) + "Class.class)," );
        }
        unindent();
        line( "};" );
        eblock();
        // Writes the objects of every class in a first pass and their relations in a second pass;
        // internalReadModel reads in the same two-pass, same-class order.
        line( "protected void internalWriteModel(IMDFModelSerializationWriter writer) throws java.io.IOException" );
        sblock();
        sforeach( "mdfSerializedClasses()", "MDFClass", "proxy" );
        line( "writer.writeInstanceArtifactsOfMDFClass(proxy);" );
        eforeach();
        sforeach( "mdfSerializedClasses()", "MDFClass", "proxy" );
        line( "writer.writeRelationsOfArtifactsOfProxyClass(proxy);" );
        eforeach();
        eblock();
        line( "protected void internalReadModel(IMDFModelSerializationReader reader) throws java.io.IOException" );
        sblock();
        line( "MDFClass[] proxies = mdfSerializedClasses();" );
        // Counts from the first pass are kept because the relation pass needs each class's object
        // count.
        line( "int[] counts = new int[proxies.length];" );
        sfor( "int i = 0; i < proxies.length; i++" );
        line( "counts[i] = reader.readArtifactCount();" );
        line( "reader.readInstanceArtifactsOfMDFClass((MDFClassImpl) proxies[i], counts[i]);" );
        eblock();
        sfor( "int i = 0; i < proxies.length; i++" );
        line( "reader.readRelationsOfArtifactsOfProxyClass(proxies[i], counts[i]);" );
        eblock();
        eblock();
        line( "public MDFObject createByClassifier(short classifier, String uuid, String xmiid)" );
        sblock();
        // Classifier 1 selects index 0. Classifier 0, given to abstract classes, would index -1
        // and throw ArrayIndexOutOfBoundsException.
        line( "return ((MDFClassImpl) mdfSerializedClasses()[classifier - 1]).newInstance(uuid, xmiid);" );
        eblock();
    }
}
