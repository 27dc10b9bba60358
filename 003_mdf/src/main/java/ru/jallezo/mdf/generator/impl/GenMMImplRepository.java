package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFBaseObjectImpl;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.xmi.XMIState;

/**
 * Generates the repository class, which extends the outermost package implementation and maps JMI
 * interfaces to their generated implementations.
 */
public class GenMMImplRepository extends GenMMImplWriter {


    private String name;

    public GenMMImplRepository( GenMM generator, MDFOutermostPackage outermostPackage, JMIUtil jmiUtil ) throws IOException {
        super( generator, generator.getProperty("impl.repository.package"), generator.getProperty("impl.repository.name") + ".java", jmiUtil );
        name = generator.getProperty("impl.repository.name");
        // The output file is opened by the superclass constructor, so the finally block closes it
        // even when generation fails partway.
        try {
            prolog();

            line( "package " + generator.getProperty("impl.repository.package") + ";" );

            line( "import " + MDFObject.class.getPackage().getName() + ".*;" );

            line( "import " + XMIReader.class.getPackage().getName() + ".*;" );

            line( "import javax.jmi.xmi.*;" );

            line( "import javax.jmi.reflect.*;" );

            line( "import " + MDFObjectImpl.class.getPackage().getName() + ".*;" );

            line( "import " + XMIState.class.getPackage().getName() + ".*;" );

            println();

            // The superclass name comes from the raw property map, which is read separately from
            // the "impl.repository.*" properties.
            String outerMostName = (String)getGenerator().getProperties().get( "gen.name.impl.outermost" );

            line( "public class " + name + " extends " + outerMostName );

            sblock();

            // public constructor of the repository
            line( "public " + name + "()" );
            sblock();
            eblock();
            println();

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
     * Emits an if/else-if chain over classes, associations and packages; a metaobject that matches
     * none of them reaches the final else and throws TypeMismatchException.
     */
    private void generateGetMetaObject() {
        line( "public javax.jmi.reflect.RefBaseObject getMetaObject(" + REF_OBJECT + " metaobject )" );
        sblock();
        line( "Class c = null;" );
        sline();
        for( java.util.Iterator i = getGenerator().getAllClasses().iterator(); i.hasNext();
        ) {
            MofClass _class = (MofClass)i.next();
            // Each branch follows the "else " emitted at the end of the previous iteration, so the
            // chain stays a single statement.
            pelseIf( MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( metaobject, " + _jmi.getQualifiedNameAsParamList( _class ) + " )" );
            sline( "c = " + _jmi.javaInterfacePackage( _class.getContainer() ) + "." + _jmi.nameOfInterface( _class ) );
            // The suffix is printed on the same line as the name, so a class resolves to its
            // "...Class" proxy interface.
            println( "Class.class;" );
            eif();
            sline( "else " );
        }

        for( java.util.Iterator i = getGenerator().getAllAssociations().iterator(); i.hasNext();
        ) {
            Association association = (Association)i.next();
            pelseIf( MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( metaobject, " + _jmi.getQualifiedNameAsParamList( association ) + " )" );
            sline( "c = " + _jmi.javaInterfacePackage( association.getContainer() ) + "." + _jmi.nameOfInterface( association ) );
            // An association maps to its own interface, with no suffix.
            println( ".class;" );
            eif();
            sline( "else " );
        }

        for( java.util.Iterator i = getGenerator().getAllPackages().iterator(); i.hasNext();
        ) {
            MofPackage _package = (MofPackage)i.next();
            pelseIf( MDFBaseObjectImpl.class.getCanonicalName() + ".checkQualifiedName( metaobject, " + _jmi.getQualifiedNameAsParamList( _package ) + " )" );
            sline( "c = " + _jmi.javaInterfacePackage( _package ) + "." + _jmi.nameOfInterface( _package ) );
            // A package resolves to its "...Package" interface.
            println( "Package.class;" );
            eif();
            sline( "else " );
        }

        // This block is the body of the last dangling "else ", so it runs only when no qualified
        // name matched.
        sblock();
        line( "throw new javax.jmi.reflect.TypeMismatchException(null, null, null);" );
        eblock();
        line( "return getMetaObject( c );" );
        eblock();// end getMetaObject
    }

    /**
     * Generates create(Class), which instantiates the implementation for an instance interface; an
     * unknown class throws RuntimeException.
     */
    public void generateCreateByClassMethod() {
        println();
        line( "public MDFObject create(Class cls)" );
        sblock();

        for( java.util.Iterator i = getGenerator().getAllClasses().iterator(); i.hasNext();
        ) {
            MofClass _class = (MofClass)i.next();
            // Abstract classes get no branch, so asking for one falls through to the exception.
            if( !_class.isAbstract() ) {
                sif( "cls == " + _jmi.type( _class ) + ".class" );
                line( "return new " + _jmi.javaClassPackage( container( _class ) ) + "." + _jmi.nameOfClass( name( _class ) ) + "(this);" );
                eif();
            }
        }

        line( "throw new RuntimeException(\"Unknown class: \" + cls.getName());" );

        eblock();
    }


    public void generateXMISupport() {
        println();
        line( "public XMIReader getXMIReader( String xmiVersion )" );
        sblock();
        line( "return new " + name + "XMIReader();" );
        eblock();

        println();
        line( "public XMIWriter getXMIWriter( String xmiVersion )" );
        sblock();
        line( "return new " + name + "XMIWriter();" );
        eblock();
    }

    /**
     * Generates createMetaObject, which builds class proxies, associations and packages for the
     * given interface; anything else throws.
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

        for( java.util.Iterator i = getGenerator().getAllPackages().iterator(); i.hasNext();) {
            generatePackageMetaObject( (MofPackage)i.next() );
        }

        line( "throw new RuntimeException(\"Unknown class: \" + cls.getName());" );
        eblock();
    }

    private void generateClassMetaObject( MofClass _class ) {
        sif( "cls == " + _jmi.type( _class ) + "Class.class" );
        line( "return new " + _jmi.javaClassPackage( container( _class ) ) + "." + _jmi.nameOfClass( name( _class ), "Class" ) + "( this );" );
        eif();
    }

    private void generateAssociationMetaObject( Association assoc ) {
        // Derived associations get no implementation object here, so requesting one falls through
        // to the exception.
        if( !assoc.isDerived() ) {
            sif( "cls == " + _jmi.type( assoc ) + ".class" );
            line( "return new " + _jmi.javaClassPackage( container( assoc ) ) + "." + _jmi.nameOfClass( name( assoc ) ) + "( this );" );
            eif();
        }
    }

    private void generatePackageMetaObject( MofPackage _package ) {
        sif( "cls == " + _jmi.javaInterfacePackage( _package ) + "." + _jmi.nameOfInterface( _package ) + "Package.class" );
        line( "return new " + _jmi.javaClassPackage( _package ) + "." + _jmi.nameOfClass( name( _package ), "Package" ) + "( this );" );
        eif();
    }

    /**
     * Generates forName(enum name, label); it returns null when either name matches nothing.
     */
    private void generateForName() {
        line( "// enm - enumeration name (repository)" );
        line( "public final javax.jmi.reflect.RefEnum forName(String enm, String tnm)" );
        sblock();
        for( EnumerationType et : getGenerator().getAllEnumerationTypes() ) {
            sif( "\"" + getName( et ) + "\".equals(enm)" );
            for( String l : (List<String>)et.getLabels() ) {
                // The label is compared without its enumeration prefix, and the matching constant
                // name is derived from the same unprefixed label.
                sif( "\"" + _jmi.unprefixEnumLabel( et, l ) + "\".equals(tnm)" );
                line( "return " + _jmi.javaInterfacePackage( et.getContainer() ) + "." + _jmi.nameOfInterface( et ) + "Enum." + NameUtil.getId3( _jmi.unprefixEnumLabel( et, l ) ) + ";" );
                eif();
            }
            eif();
        }
        line( "return null;" );
        eblock();
    }

}
