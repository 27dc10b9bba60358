/*
 * Writes a final Java class implementing a MOF structure type. It declares one private field per
 * structure field, a constructor that takes all fields, scalar and boxed accessors, refGetValue by
 * field name and by feature metaobject, refTypeName with the qualified name, and equals. The two
 * constructors differ only in the package the class goes to: the struct's container, or the
 * namespace from outerOfContainer. generateClassBody fixes the member order. Structure types with
 * supertypes are rejected with a RuntimeException.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.ArrayList;

import javax.jmi.model.Namespace;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.ext.MDFStruct;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.GenMMInterfaceWriter;
import ru.jallezo.mdf.generator.jmi.JMIUtil;

/**
 * Output goes into one file named after the struct and is closed by either constructor, even when
 * generation fails.
 */
public final class GenMMImplStruct extends GenMMInterfaceWriter {
    /**
     * The structure type being written, which every member writer reads.
     */
    private final StructureType structType;

    public GenMMImplStruct( GenMM g, StructureType structType, JMIUtil jmiUtil ) throws IOException {
        super( g, javaPackageName( container( structType ) ), javaClassName( structType ) + ".java", jmiUtil );
        try {
            // Assigned before generateClassBody, because every member writer reads structType.
            this.structType = structType;
            prolog();

            line( "package " + javaPackageName( container( structType ) ) + ";" );

            generateClassBody();
        } finally {
            close();
        }
    }

    /**
     * Same output as the first constructor, but the package and folder come from outerOfContainer
     * instead of the direct container; the flag's value is not read.
     */
    public GenMMImplStruct( GenMM g, StructureType _structType, JMIUtil jmiUtil, boolean outerOfContainer ) throws IOException {
        super( g, javaPackageName( outerOfContainer( _structType ) ), javaClassName( _structType ) + ".java", jmiUtil );
        try {
            this.structType = _structType;
            prolog();

            line( "package " + javaPackageName( outerOfContainer( structType ) ) + ";" );

            generateClassBody();
        } finally {
            close();
        }
    }

    private void generateClassBody() {
        // generate class
        writeClassHeader();
        // begin class body
        sblock();
        writeFieldDeclarations();

        generateConstructorBody();

        // object accessors
        writeObjectAccessors();
        writeScalarAccessors();
        writeRefGetValueByName();
        writeRefGetValueByObject();
        writeRefTypeName();
        writeEqualsMethod();
        // end class body
        eblock();
    }

    // generate a constructor
    private void generateConstructorBody() {
        // Parameters carry the field names, so the assignments below need "this." to reach the
        // fields they shadow.
        writeConstructorSignature();
        sblock();

        // write constructor field assignments
        for( java.util.Iterator i = fields( structType ).iterator(); i.hasNext();
        ) {
            writeFieldAssignment( (StructureField)i.next() );
        }
        eblock();
    }

    // generates:
    // this._field = _field;
    private void writeFieldAssignment( StructureField _field ) {
        // For a field year this emits "this.year = year;".
        StringBuffer b = new StringBuffer();
        b.append( "this." );
        b.append( name( _field ) );
        b.append( " = " );
        b.append( name( _field ) );
        b.append( ";" );
        line( b );
    }

    // generates like: public SomeStruct( int fieldA, SomeType fieldB, ...
    private void writeConstructorSignature() {
        StringBuffer b = new StringBuffer();
        b.append( "public " );
        b.append( javaClassName( structType ) );
        b.append( "(" );
        b.append( fieldsParamList( structType ) );
        b.append( ")" );
        line( b.toString() );
    }

    private void writeFieldDeclarations() {
        for( java.util.Iterator i = fields( structType ).iterator(); i.hasNext();
        ) {
            StructureField _field = (StructureField)i.next();
            line( "private " + scalarType( _field ) + " " + name( _field ) + ";" );
        }
    }

    private void writeClassHeader() {
        // generate classname
        if( superTypes( structType ).size() == 0 ) {
            StringBuffer b = new StringBuffer();
            b.append( "public final class " );

            b.append( javaClassName( structType ) );
            b.append( " extends " );

            b.append( MDF_STRUCT_IMPL );
            b.append( " implements " );
            b.append( type( structType ) );
            line( b );
        } else
            throw new RuntimeException();
    }

    /**
     * The generated equals checks null, then the qualified type name, then casts, then compares
     * fields. A struct with no fields yields an empty condition, so equals returns true once the
     * type names match.
     */
    private void writeEqualsMethod() {
        line( "public boolean equals(Object other)" );
        sblock();
        nullPointerExceptionControl( "other" );
        writeTypeNameCheck();
        writeEqualsCast();
        if( buildEqualsCondition().equals( "" ) )
            line( "return true;" );
        else {
            sif( buildEqualsCondition() );
            line( "return true;" );
            eif();
            line( "return false;" );
        }
        eblock();
    }

    // generates:
    // fieldA.equals( m.fieldA() ) && fieldB == m.fieldB()
    private String buildEqualsCondition() {
        StringBuffer b = new StringBuffer();
        // Conditions are joined with " && ", e.g. "a.equals( m.a() )  && b == m.b()" for object
        // field a and int field b.
        for( int i = 0; i < fields( structType ).size(); i++ ) {
            b.append( buildFieldComparison( (StructureField)fields( structType ).get( i ) ) );
            if( i < fields( structType ).size() - 1 ) b.append( " && " );
        }
        return b.toString();
    }

    // generates:
    // fieldA.equals( m.fieldA() )
    private String buildFieldComparison( StructureField _field ) {
        StringBuffer b = new StringBuffer();
        b.append( name( _field ) );
        // A null wrapper means a non-primitive type, compared with equals. Strings are compared
        // through the scalar accessor because writeObjectAccessors writes no object accessor for
        // them; primitives use == on the scalar accessor.
        if( fieldWrapperType( _field ) == null ) {
            if( !_jmi.isString( _field.getType() ) ) {
                b.append( ".equals( m." );
                b.append( accessorObject( _field ) );
                b.append( " ) " );
            } else {
                b.append( ".equals( m." );
                b.append( accessor( _field ) );
                b.append( " ) " );
            }
        } else {
            b.append( " == m." );
            b.append( accessor( _field ) );
        }
        return b.toString();
    }

    // returns e.g. "Integer" if _field.getType() is int
    private String fieldWrapperType( StructureField _field ) {
        // Null for non-primitive types; every caller in this class takes null to mean "not
        // primitive".
        return _jmi.objectPrimitiveType( _field.getType() );
    }

    private void writeEqualsCast() {
        StringBuffer b = new StringBuffer();
        b.append( type( structType ) );
        b.append( " m = (" );
        b.append( type( structType ) );
        b.append( ") other;" );
        line( b );
    }

    /**
     * The generated check rejects anything that is not an MDFStruct, then requires both
     * refTypeName lists to have the same length and equal elements in order.
     */
    private void writeTypeNameCheck() {
        sif( "!(other instanceof " + MDFStruct.class.getCanonicalName() + ")" );
        line( "return false;" );
        eif();
        sif( "other instanceof " + MDFStruct.class.getCanonicalName() );
        line( MDFStruct.class.getCanonicalName() + " mdf_struct = (" + MDFStruct.class.getCanonicalName() + ") other;" );
        line( "java.util.List type1 = mdf_struct.refTypeName();" );
        line( "java.util.List type2 = refTypeName();" );
        sif( "type1.size() != type2.size()" );
        line( "return false;" );
        eif();
        sfor( "int i = 0; i < type1.size(); i++" );
        sif( "!((String)type1.get(i)).equals((String)type2.get(i))" );
        line( "return false;" );
        eif();
        efor();
        eif();
    }

    /**
     * The name list is computed here, at generation time, and emitted as literals that the
     * generated refTypeName builds on its first call and caches. Walking outward and inserting at
     * the front puts the outermost namespace first: struct Date in Core inside Model gives
     * ["Model", "Core", "Date"].
     */
    private void writeRefTypeName() {
        line( "private java.util.List ref_type_name = null;" );
        line( "public final java.util.List refTypeName()" );
        sblock();
        sif( "ref_type_name == null" );
        java.util.List typeNames = new ArrayList();
        Namespace ns = container( structType );
        while( ns != null ) {
            typeNames.add( 0, getName( ns ) );
            ns = ns.getContainer();
        }
        typeNames.add( name( structType ) );

        line( "ref_type_name = new java.util.ArrayList(" + typeNames.size() + ");" );
        for( java.util.Iterator i = typeNames.iterator(); i.hasNext(); ) {
            line( "ref_type_name.add(\"" + i.next() + "\");" );
        }

        eif();
        line( "return ref_type_name;" );
        eblock();
    }

    // generates like:
    // public Object refGetValue( javax.jmi.reflect.RefObject feature ) {
    // if( <base object impl>.checkQualifiedName( feature, new String[] {
    // "SomeStruct", "fieldA" } ) ) return fieldA();
    // return super.refGetValue(feature);
    // }
    private void writeRefGetValueByObject() {
        line( "public Object refGetValue(javax.jmi.reflect.RefObject feature)" );
        sblock();

        // Walks the struct's contents rather than fields(). A feature matching no field falls
        // through to super.refGetValue.
        for( java.util.Iterator i = structType.getContents().iterator(); i.hasNext();
        ) {
            StructureField _field = (StructureField)i.next();
            sif( MDF_BASE_OBJECT_IMPL + ".checkQualifiedName( feature, " + _jmi.getQualifiedNameAsParamList( _field ) + ")" );

            // Strings return the scalar accessor because no object accessor is written for them.
            if( !_jmi.isString( _field.getType() ) )
                line( "return " + _jmi.accessorObject( _field ) + ";" );
            else line( "return " + _jmi.accessor( _field ) + ";" );
            eif();
        }

        line( "return super.refGetValue(feature);" );
        eblock();
    }

    // generates like:
    // public final Object refGetValue(String feature){
    // if( "fieldA".equals( feature ) ) return new Integer(fieldA);
    // if( "fieldB".equals( feature ) ) return fieldB;
    // throw new javax.jmi.reflect.InvalidCallException( null );
    // }
    private void writeRefGetValueByName() {
        // An unknown field name throws InvalidCallException with a null message.
        line( "public final  Object refGetValue(String feature)" );
        sblock();
        for( java.util.Iterator i = fields( structType ).iterator(); i.hasNext();
        ) {
            StructureField _field = (StructureField)i.next();
            sif( "\"" + name( _field ) + "\".equals( feature )" );
            line( fieldReturnStatement( _field ) );
            eif();
        }
        line( "throw new javax.jmi.reflect.InvalidCallException( null );" );
        eblock();
    }

    // generates:
    // return new Integer(fieldA);
    private String fieldReturnStatement( StructureField _field ) {
        StringBuffer b = new StringBuffer();
        // Primitives are boxed, e.g. int year gives "return new Integer(year);"; other fields are
        // returned as they are.
        if( fieldWrapperType( _field ) != null ) {
            b.append( "return new " );
            b.append( fieldWrapperType( _field ) );
            b.append( "(" );
            b.append( name( _field ) );
            b.append( ");" );
        } else {
            b.append( "return " );
            b.append( name( _field ) );
            b.append( ";" );
        }
        return b.toString();
    }

    // generates an object accessor for every non-string field, like:
    // public final Integer fieldA() {
    // return new Integer(fieldA);
    // }
    private void writeObjectAccessors() {
        // Strings are skipped. For primitives the accessor boxes the value; for other types it
        // returns the field itself.
        for( java.util.Iterator i = fields( structType ).iterator(); i.hasNext(); ) {
            StructureField _field = (StructureField)i.next();
            if( !_jmi.isString( _field.getType() ) ) {
                writeObjectAccessorSignature( _field );
                sblock();
                line( fieldReturnStatement( _field ) );
                eblock();
            }
        }
    }

    // generates for every field like:
    // public final int bufferSize() {
    // return bufferSize;
    // }
    private void writeScalarAccessors() {
        // Writes a plain accessor for every field, strings included, returning the field's
        // declared scalar type.
        for( java.util.Iterator i = fields( structType ).iterator(); i.hasNext(); ) {
            StructureField _field = (StructureField)i.next();
            StringBuffer b = new StringBuffer();
            writeScalarAccessorSignature( _field );
            sblock();
            b.append( "return " );
            b.append( name( _field ) );
            b.append( ";" );
            line( b );
            eblock();
        }
    }

    // generates like:
    // public final int year()
    private void writeScalarAccessorSignature( StructureField _field ) {
        StringBuffer b = new StringBuffer();
        b.append( "public final " );
        b.append( scalarType( _field ) );
        b.append( " " );
        b.append( accessor( _field ) );
        line( b.toString() );
    }

    private void writeObjectAccessorSignature( StructureField _field ) {
        StringBuffer b = new StringBuffer();
        b.append( "public final " );
        b.append( type( _field ) );
        b.append( " " );
        b.append( accessorObject( _field ) );
        line( b.toString() );
    }

    private String accessor( StructureField _field ) {
        return _jmi.accessor( _field );
    }

    private String accessorObject( StructureField _field ) {
        return _jmi.accessorObject( _field );
    }

    /**
     * Static so that it can run inside the super(...) argument list, before the instance exists.
     */
    private static String javaPackageName( Namespace namespace ) {
        return _jmi.javaClassPackage( namespace );
    }

    private static String javaClassName( StructureType type ) {
        return _jmi.nameOfClass( _jmi.getName( type ) );
    }
}
