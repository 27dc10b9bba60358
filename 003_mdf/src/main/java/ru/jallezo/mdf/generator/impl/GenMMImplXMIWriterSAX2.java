package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;
import ru.jallezo.mdf.impl.xmi.writers.XMLWriter;
import ru.jallezo.mdf.mof.MOF;

/**
* generates the XMI writer
*/
public class GenMMImplXMIWriterSAX2 extends GenMMImplWriter
{

    private Set namespaceUris = new java.util.HashSet();
    private Set structTypes = new java.util.HashSet();
    private Set extentClassifiers = new java.util.HashSet();

    public GenMMImplXMIWriterSAX2( GenMM generator, MDFOutermostPackage opkg, JMIUtil jmi, MofPackage pkg)  throws IOException
    {
        super( generator, generator.getProperty("impl.repository.package"), _jmi.nameOfXMIWriter( pkg) + ".java", jmi);
        final String cn = _jmi.nameOfXMIWriter(pkg);
        try
        {
            // The order of these steps matters. generateAssociations fills extentClassifiers
            // before any code that checks it. Namespace constants and forceNSInfo come last
            // because they iterate namespaceUris, which getXMINamespace adds to while the other
            // sections are generated.
            prolog();
            line( "package " + generator.getProperty("impl.repository.package") + ";");
            line("import " + MDFObjectImpl.class.getPackage().getName() + ".*;");
            line("import " + MDFObject.class.getPackage().getName() + ".*;");
            line("import " + XMLWriter.class.getPackage().getName() + ".*;");
            line("import org.xml.sax.*;");
            line("import org.xml.sax.helpers.*;");
            line("import java.util.*;");
            println();
            line( "public final class " + cn + " extends " + XMI11WriterSAX2.class.getCanonicalName());
            sblock();
            line( "public " + cn + "()");
            sblock(); eblock();
            println();
            generateProcessContentAsElements();
            println();
            generateAssociations();
            println();
            generateGetValueForEnum();
            println();
            generateCollectAttributes();
            println();
            getAttributes();
            println();
            generateGetLinkedWithAttributeValues();
            println();
            generateGetMDFRichTextAttributes();
            println();
            generateGetElementName();
            println();
            generateProcessStructs();
            println();
            // Each URI here becomes a pair of constants. generateForceNSInfo refers to those
            // constants by name, so both must see the same set of namespaces.
            generateNamespaceConstants();
            println();
            generateForceNSInfo();
            eblock();
        }
        finally
        {
            // The output is closed even when generation throws, so a partial file never keeps its
            // stream open.
            close();
        }
    }

    public void generateGetValueForEnum()
    {
        println();
        line("/**");
        line(" * Returns string presentation of enumeration value.");
        line(" * ");
        line(" * @param val     enumeration value");
        line(" * @return        string presentation of enumeration value");
        line(" */");

        line("public String getValueForEnum( Object val )");

        sblock();

        // Emits one comparison for every label of every enumeration in the model. A value matching
        // none of them falls through to the exception thrown by the generated method.
        for( EnumerationType et : getGenerator().getAllEnumerationTypes() )
        {
            for( String l : (List<String>)et.getLabels() )
            {
                // The label is unprefixed first, so the same text serves both as the constant name
                // and as the returned string.
                l = _jmi.unprefixEnumLabel( et, l);

                // With enum interface support the constants live on a separate "Enum" type.
                // Otherwise they sit on the interface itself.
                sif("val == " + _jmi.javaInterfacePackage( et.getContainer())
                    + "." + _jmi.nameOfInterface( et) + ((_jmi.hasEnumInterfaceSupport())  
                                                                 ? "Enum." 
                                                                 :  ".")
                    + NameUtil.getId3( l));
                line( "return \"" + l + "\";");
                eif();
            }
        }

        line( "throw new RuntimeException(\"Enumeration constant: \" + val);");
        eblock();
    }

    public void generateCollectAttributes()
    {
        line( "public void collectAttributes( MDFObject me, AttributesImpl xe ) throws SAXException");
        sblock();
        line( "throw new " + UnsupportedOperationException.class.getCanonicalName() + "(\"generated XMIWriter is no longer supported\");");
        eblock();
    }
    
    /**
     * Emits one attribute-collecting method for a slice of classes; i only makes the method name
     * unique. Each class's statements are wrapped in a single "me instanceof" check, which opens
     * lazily and closes once at the end.
     */
    private void generateCollectAttributesPart( List<MofClass> cls, int i)
    {
        println();
        line( "protected void collectAttributesPart_" + i + "( MDFObject me, AttributesImpl xe ) throws SAXException");
        sblock();
        line( MDFClass.class.getCanonicalName() + " proxy = null;");
        
        for( MofClass cl : cls)
        {
            String type = _jmi.type(cl);
            boolean insc = true;
            // Classes that own an extent set open their instanceof check at once. The object is
            // recorded in that set even if no attribute is written, and insc is cleared so the
            // check is not opened twice.
            if( extentClassifiers.contains( cl))
            {
                insc = false;
                sif( "me instanceof " + type);
                // The proxy is needed only for classifier-level features, which are read through
                // the class proxy instead of the instance.
                line( "proxy = (" + MDFClass.class.getCanonicalName() + ")me.refGetClass();");
                line( getExtentName(cl) + ".add(me);");
            }

            for( MDFObject o : (List<MDFObject>)cl.getContents())
            {
                if( o instanceof StructuralFeature)
                {
                    final StructuralFeature f = (StructuralFeature)o;

                    final Classifier ft = f.getType();
                    final boolean isClass = ft instanceof MofClass;

                    boolean isSVL = false;
                    if( o instanceof Reference)
                    {
                        final Reference ref = (Reference)o;
                        final AssociationEnd oe = _jmi.oppositeEnd( ref.getReferencedEnd());
                        final Association clasa = (Association)oe.getContainer();
                        // Links of derived associations are computed, not stored, so they are
                        // never serialized.
                        if( clasa.isDerived()) continue;

                        // A reference counts as composite when either end is composite. Composite
                        // links are not written as attributes here.
                        isSVL = AggregationKindEnum.COMPOSITE == oe.getAggregation() || 
                                AggregationKindEnum.COMPOSITE == ref.getReferencedEnd().getAggregation();
                    }
                    else if( o instanceof Attribute)
                    {
                        final Attribute a = (Attribute)o;
                        if( a.isDerived()) continue;
                        if( _generator.hasTag( a, MDFTag.INTERNAL)) continue;

                        isSVL = isClass;
                    }
                    else continue;

                    // Any upper bound other than 1 counts as multi-valued, including the unbounded
                    // -1. For example, 0..* and 2..5 are both multi-valued.
                    final boolean isMVL = 1 != f.getMultiplicity().getUpper();

                    {
                        // Composite references and class-typed attributes are skipped, so only
                        // plain data values and non-composite references reach the attribute list.
                        if( isSVL) continue;
                        if( !isClass) // attribute, not composite
                        {
                            DataType dt = (DataType)_jmi.dereference( f.getType());
                            // Multi-valued data attributes cannot be expressed as a single XML
                            // attribute, so they are left out.
                            if( isMVL) continue;

                            // The check is opened only when a statement is actually emitted, so
                            // classes without writable features produce no empty if block.
                            insc = openInstanceofCheck( insc, type);

                            if( _jmi.isString( dt))
                            {
                                sline( "processString(xe, \"" + getName(f) + "\", ((" + type);
                                // Instance-level features cast me to the interface type.
                                // Classifier-level ones cast the proxy to type + "Class".
                                print( isInstanceLevel(f) ? ")me)." : "Class)proxy).");
                                println( JMIUtil.accessor( f) + " );");
                            }
                            else if( _jmi.isBoolean( dt))
                            {
                                sline( "processBoolean(xe, \"" + getName(f) + "\", ((" + type);
                                print( isInstanceLevel(f) ? ")me)." : "Class)proxy).");
                                println( JMIUtil.accessor( f) + " );");
                            }
                            else if( _jmi.isInteger( dt))
                            {
                                sline( "processInt(xe, \"" + getName(f) + "\", ((" + type);
                                print( isInstanceLevel(f) ? ")me)." : "Class)proxy).");
                                println( JMIUtil.accessor( f) + " );");
                            }
                            else if( _jmi.isLong( dt))
                            {
                                sline( "processLong(xe, \"" + getName(f) + "\", ((" + type);
                                print( isInstanceLevel(f) ? ")me)." : "Class)proxy).");
                                println( JMIUtil.accessor( f) + " );");
                            }
                            else if( _jmi.isShort( dt))
                            {
                                sline( "processShort(xe, \"" + getName(f) + "\", ((" + type);
                                print( isInstanceLevel(f) ? ")me)." : "Class)proxy).");
                                println( JMIUtil.accessor( f) + " );");
                            }
                            else if( _jmi.isFloat( dt))
                            {
                                sline( "processFloat(xe, \"" + getName(f) + "\", ((" + type);
                                print( isInstanceLevel(f) ? ")me)." : "Class)proxy).");
                                println( JMIUtil.accessor( f) + " );");
                            }
                            else if( _jmi.isDouble( dt))
                            {
                                sline( "processDouble(xe, \"" + getName(f) + "\", ((" + type);
                                print( isInstanceLevel(f) ? ")me)." : "Class)proxy).");
                                println( JMIUtil.accessor( f) + " );");
                            }
                            else if( _jmi.isEnum( dt))
                            {
                                sline( "processEnum(xe, \"" + getName(f) + "\", ((" + type);
                                print( isInstanceLevel(f) ? ")me)." : "Class)proxy).");
                                println( JMIUtil.accessor( f) + " );");
                            }
                            else if( _jmi.isDate( dt))
                            {
                                sline( "processDate(xe, \"" + getName(f) + "\", ((" + type);
                                print( isInstanceLevel(f) ? ")me)." : "Class)proxy).");
                                println( JMIUtil.accessor( f) + " );");
                            }
                            else if( _jmi.isSimpleDate( dt))
                            {
                                sline( "processSimpleDate(xe, \"" + getName(f) + "\", ((" + type);
                                print( isInstanceLevel(f) ? ")me)." : "Class)proxy).");
                                println( JMIUtil.accessor( f) + " );");
                            }
                            else if( _jmi.isRichText( dt))
                            {
                                line( "unsupportedDataType(\"" + name(dt) + "\");");
                            }
                            else if( _jmi.isStruct( dt))
                            {
                                // structs are not written as attributes
                            }
                            else if( _jmi.isBigInteger( dt))
                            {	
                                line( "unsupportedDataType(\"" + name(dt) + "\");");
                            }
                            else if( _jmi.isBigDecimal( dt))
                            {
                                line( "unsupportedDataType(\"" + name(dt) + "\");");
                            }
                            else if( _jmi.isBoxed( dt))
                            {
                                line( "unsupportedDataType(\"" + name(dt) + "\");");
                            }
                            else if( _jmi.isByte( dt))
                            {
                                line( "unsupportedDataType(\"" + name(dt) + "\");");
                            }
                            else throw new RuntimeException( "do not know how to handle " + dt);
                        }
                        else // non-composite reference to a class
                        {
                            // For a non-composite reference, a multi-valued upper bound selects
                            // the list variant of the processing call.
                            insc = openInstanceofCheck( insc, type);
                            final String method = isMVL ? "processReferenceList" : "processReference";
                            sline( method + "(xe, \"" + getName(f) + "\", ((" + type);
                            print( isInstanceLevel(f) ? ")me)." : "Class)proxy).");
                            println( JMIUtil.getter( getName(f)) + " );");
                        }
                    }
                }
            }
            // This closes the instanceof block opened by openInstanceofCheck. insc is false
            // exactly when the block was opened.
            if( !insc) eif();
        }
        eblock();
    }

    /**
     * Generates getAttributes, which maps fully qualified attribute names to string values. The
     * body is split across chained methods so that no generated method grows beyond the size a
     * Java method allows.
     */
    public void getAttributes()
    {
        println();
        line( "public Map getAttributes( MDFObject me) throws SAXException");        
        sblock();
        boolean end = true;
        line( "Map result = super.getAttributes(me);");
        int c = 0;
        for( Object co : getGenerator().getAllClasses())
        {
            // split the generated code into methods of 200 classes each
            if( ++c % 200 == 0)
            {
                line( "internalGetAttributes_" + (c/200) + "(me,result);");
                // Only the first method returns the map. The chained methods are void and fill the
                // same map passed in.
                if( end)
                {
                    end = false;
                    line( "return result;");
                }
                eblock();
                line( "public void internalGetAttributes_" + (c/200) + "( MDFObject me, Map result) throws SAXException");        
                sblock();
            }
            final MofClass cl = (MofClass)co;
            String type = _jmi.type(cl);
            boolean insc = true;
            boolean hasAttribute = false;
            for( Object so : cl.getContents())
            {
                if( so instanceof Attribute && !_generator.hasTag((ModelElement) so, MDFTag.INTERNAL))
                {
                   hasAttribute = true;
                   break;
                }
            }
            if( hasAttribute)
            for( MDFObject o : (List<MDFObject>)cl.getContents())
            {
                if( o instanceof StructuralFeature)
                {
                    // The check opens on the first structural feature of the class, even one that
                    // is skipped later. The close at the end of the loop therefore always matches
                    // it.
                    insc = openInstanceofCheck( insc, type);
                    final StructuralFeature f = (StructuralFeature)o;

                    final Classifier ft = f.getType();
                    final boolean isClass = ft instanceof MofClass;

                    boolean isSVL = false;
                    if( o instanceof Reference)
                    {
                        final Reference ref = (Reference)o;
                        final AssociationEnd oe = _jmi.oppositeEnd( ref.getReferencedEnd());
                        final Association clasa = (Association)oe.getContainer();
                        if( clasa.isDerived()) continue;

                        isSVL = AggregationKindEnum.COMPOSITE == oe.getAggregation() || 
                                AggregationKindEnum.COMPOSITE == ref.getReferencedEnd().getAggregation();
                    }
                    else if( o instanceof Attribute)
                    {
                        final Attribute a = (Attribute)o;
                        if( a.isDerived()) continue;
                        if( _generator.hasTag( a, MDFTag.INTERNAL)) continue;

                        line( "// attribute Re = " + a.getName() + " fully:" + _jmi.getFullyQualifiedName(f) + " type=" 
                        		+ a.getType().getName() + " multi=" + a.getMultiplicity().getLower() + ":" + a.getMultiplicity().getUpper());
                        
                        // Unbounded attributes are put here, because the branch below handles only
                        // single-valued ones. The trailing text is emitted as a comment after the
                        // statement.
                        if( a.getMultiplicity().getUpper() == -1)
                        {
                            putStringAttribute( f, type, _jmi.getFullyQualifiedName(f), "// todo: check if attribute is correct Re 20030812");
                        }
                        isSVL = isClass;
                    }
                    else continue;

                    final boolean isMVL = 1 != f.getMultiplicity().getUpper();

                    {
                        // Only single-valued, non-class-typed attributes from here on.
                        // Struct-typed values are left out of the map.
                        if( !isSVL && !isClass) // attribute, not composite
                        {
                            DataType dt = (DataType)_jmi.dereference( f.getType());
                            if( !isMVL)
                            {
                                if( _jmi.isString( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");
                                }
                                else if( _jmi.isBoolean( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");
                                }
                                else if( _jmi.isInteger( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");
                                }
                                else if( _jmi.isLong( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");
                                }
                                else if( _jmi.isShort( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");
                                }
                                else if( _jmi.isFloat( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");
                                }
                                else if( _jmi.isDouble( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");
                                }
                                else if( _jmi.isEnum( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");
                                }
                                else if( _jmi.isDate( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");

                                }
                                else if( _jmi.isSimpleDate( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f),  "");
                                }
                                else if( _jmi.isRichText( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");
                                }
                                else if( _jmi.isStruct( dt))
                                {
                                    // structs are not written as attributes
                                }
                                else if( _jmi.isBigInteger( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");
                                }
                                else if( _jmi.isBigDecimal( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");
                                }
                                else if( _jmi.isBoxed( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");
                                }
                                else if( _jmi.isByte( dt))
                                {
                                    putStringAttribute( f, type, _jmi.getFullyQualifiedName( f), "");
                                }
                                else
                                {
                                    throw new RuntimeException( "do not know how to handle " + dt);
                                }
                            }
                        }
                    }
                }
            }
            if( !insc) eif();
        }
        // Fewer than 200 classes means no split happened, so the single method still needs its
        // return statement.
        if( end) { c = 0; line( "return result;");}
        eblock();
    }
    

    /**
     * Generates a method mapping each LINKED_WITH attribute name to its linked object.
     * includeEmpty decides whether null links are kept in the map.
     */
    private void generateGetLinkedWithAttributeValues()
    {
        line("public Map<String," + MDFObject.class.getCanonicalName() + "> getLinkedWithAttributeValues( MDFObject me, boolean includeEmpty)");
        sblock();
        line("Map<String," + MDFObject.class.getCanonicalName() + "> result = new HashMap<String," + MDFObject.class.getCanonicalName() + ">();");
        for( MofClass mc : getGenerator().getAllClasses())
        {
        	boolean first = true;
        	String className = _jmi.type(mc);
        	for( Object o : mc.getContents())
        	{
        		if( o instanceof Attribute && _generator.hasTag((ModelElement)o, MDFTag.LINKED_WITH))
        		{
        			Attribute a = (Attribute)o;
        			// The local variable is declared once per class block and reused for later
        			// attributes of that class. Each class has its own instanceof block, so the
        			// name never clashes.
        			if( first)
        			{
                        sif("me instanceof " + className);
                        first = false;
        				line("MDFObject linkedWith =  ((" + className + ")me)." + _jmi.getLinkedWithMethodName( a) + ";");
        			}
        			else
        			{
        				line("linkedWith =  ((" + className + ")me)." + _jmi.getLinkedWithMethodName( a) + ";");
        			}
                    sif("includeEmpty || linkedWith != null");
                    line("result.put(\"" + a.getName()+"\", linkedWith);");
                    eif();
        		}
        		
        	}
        	// first is still true only when the class had no LINKED_WITH attribute, in which case
        	// no block was opened.
        	if( !first)
        		eif();
        }
        line("return result;");
        eblock();
    }

    
    /**
     * Generates a map from attribute name to rich text value for every non-derived rich text
     * attribute. Nulls are kept only when includeEmptyAttributes is set.
     */
    private void generateGetMDFRichTextAttributes()
    {
        line("public Map<String," + MDFRichText.class.getCanonicalName() + "> getMDFRichTextAttributes(" 
            + MDFObject.class.getSimpleName() + " me, boolean includeEmptyAttributes) throws SAXException");
        sblock();
        line("Map<String," + MDFRichText.class.getCanonicalName() + "> result = new HashMap<String," + MDFRichText.class.getCanonicalName() + ">();");
        for( MofClass cl : getGenerator().getAllClasses())
        {
            String type = _jmi.type(cl);
            boolean insc = true;
            boolean first = true;
            for( MDFObject o : (List<MDFObject>)cl.getContents())
            {
                if( o instanceof StructuralFeature && o instanceof Attribute)
                {
                    final StructuralFeature f = (StructuralFeature)o;
                    final Attribute a = (Attribute)o;
                    if( !a.isDerived() && _jmi.isRichText( a.getType()))
                    {
                        // The instanceof block opens with the first rich text attribute, so
                        // classes without one emit nothing.
                        if( first)
                        {
                            insc = openInstanceofCheck( insc, type);
                            first = false;
                        }
                        line( "// attribute Re = " + a.getName() + " fully:" + _jmi.getFullyQualifiedName(f) + " type=" + a.getType().getName() + " multi=" + a.getMultiplicity().getLower() + ":" + a.getMultiplicity().getUpper());
                        sif("includeEmptyAttributes || ((" + type + ")me)." + JMIUtil.accessor( f) + " != null");
                        line("result.put(\"" + a.getName() + "\",((" + type + ")me)." + JMIUtil.accessor( f) + ");");
                        eif();
                    }
                }
            }
            if( !insc) eif();
        }
        line("return result;");
        eblock();
    }

    
    /**
     * Emits one map put of the attribute's string value. The postfix is appended after the
     * statement, so it must be empty or a line comment.
     */
    private void putStringAttribute( StructuralFeature f, String type, String fullAttributeName, String postfix)
    {
        line("result.put(\"" + fullAttributeName + "\", getStringValue(((" + type + ")me)." + JMIUtil.accessor( f) + ") );" + postfix);
    }


    /**
     * Generates the prefix/URI pairs from the constants created for each recorded namespace.
     */
    public void generateForceNSInfo()
    {
        line("/**");
        line(" * Returns element_prefix/element_uri string pair array. This values");
        line(" * are given in the config.prp file and read from it as properties.");
        line(" * ");
        line(" * @return     prefix/uri string pair array.");
        line(" * @author     kperel");
        line(" */");

        line("public String[][] forceNSInfo()");

        sblock();

        line("return new String[][]{");

        for (Iterator it = namespaceUris.iterator(); it.hasNext(); )
        {
            final String uri = (String)it.next();
            // Every entry but the last gets a trailing comma. An empty namespace set yields an
            // empty array.
            if (it.hasNext())
            {
                line("{" + uri + "_NAMESPACE_PREFIX, " +
                     uri + "_NAMESPACE_URI}, ");
            }
            else
            {
                line("{" + uri + "_NAMESPACE_PREFIX, " +
                     uri + "_NAMESPACE_URI}");
            }
        }

        line("};");

        eblock();
    }

    public void generateProcessContentAsElements()
    {
        line( "public void processContentAsElements( MDFObject me) throws SAXException");
        sblock();
        line( "throw new " + UnsupportedOperationException.class.getCanonicalName() + "(\"generated XMIWriter is no longer supported\");");
        eblock();
    }
    
    public void generateGetElementName()
    {
        line("/**");
        line(" * Initialize string array 'vals' by two values: class uri and class name.");
        line(" * ");
        line(" * @param cls      class, information about whose must be contains in 'vals'");
        line(" *                 after method performed.");
        line(" * @param vals     string array that must be initialized.");
        line(" * @author         kperel");
        line(" */");

        line("public void getElementName(Class cls, String[] vals)");

        sblock();

        line( "throw new " + UnsupportedOperationException.class.getCanonicalName() + "(\"generated XMIWriter is no longer supported\");");
        eblock();
    }
    
    

    // prefix of the generated extent set names
    private static final String P1 = "extent_";
    /**
     * Builds a Java identifier from the qualified type name. For example, a type "a.b.C" gives
     * "extent_a_b_C".
     */
    String getExtentName(Classifier cl)
    {
        return P1 + _jmi.type(cl).replace( '.', '_');
    }

    
    
    /**
     * Resolves an element's XMI namespace in this order: its tag, then a generator property keyed
     * by the element name, then its container. A top-level element with neither falls back to
     * "UML". Every resolved value is recorded for constant generation.
     */
    public String getXMINamespace( ModelElement qe)
    {
        String uri = (String)JMIUtil.tagValue( qe, "org.omg.xmi.namespace");
        if (uri == null)
        {
            uri = getGenerator().getProperty("org.omg.xmi.namespace." + getName( qe));
        }

        if (uri != null)
        {
            namespaceUris.add(uri);
            return uri;
        }

        if (qe.getContainer() != null)
        {
            // This recurses up the containment chain until an element carrying a namespace or the
            // outermost package is reached.
            return getXMINamespace((ModelElement)qe.getContainer());
        }

        if( qe.getContainer() == null)
        {
            String defaultUri = "UML";
            namespaceUris.add(defaultUri);
            return defaultUri;
        }
        else
        {
            throw new RuntimeException( "Model is possibly incomplete, no namespace for package: " 
		        + getName( qe.getContainer()));        
        }
    }

    /**
     * Decides which classifiers need an extent set field and declares each field once. It runs
     * before the attribute code is generated, because that code consults extentClassifiers.
     */
    public void generateAssociations()
    {
        final Set associations = getGenerator().getAllAssociations();
        {
	        Set extentable = new HashSet();
	        Set composite = new HashSet();
	        for( Object o : associations)
	        {	
	            final Association association = (Association)o;
	
	            if (association.isDerived()) continue;
	
	            // A MOF association has exactly two ends, so indices 0 and 1 are always present.
	            final AssociationEnd[] ends = MOF.getAssociationEnds( association);
	
	            final AssociationEnd end0 = ends[0];
	            final AssociationEnd end1 = ends[1];
	
                final Reference ref0 = _jmi.primaryReferenceTo(end0);
                final Reference ref1 = _jmi.primaryReferenceTo(end1);
	            
	            // Only associations with no navigable reference on either side need an extent to
	            // recover their links.
	            if (ref0 == null && ref1 == null)
	            {
	                // The choice of linking end: an ordered end wins, so its order can be kept.
	                // Otherwise the end opposite a composite end is chosen, and end0 is the
	                // fallback.
	                AssociationEnd linker = null;
	                if( MOF.isOrdered( end0))
	                {
	                    linker = end0;
	                }
	                else if( MOF.isOrdered( end1))
	                {
	                    linker = end1;
	                }
	                else if( isComposite( end0))
	                {
	                    linker = end1;
	                }
	                else if( isComposite( end1))
	                {
	                    linker = end0;
	                }
	                else
	                {
	                    linker = end0;
	                }
                    extentable.add( linker);
                    final AssociationEnd pEnd = _jmi.oppositeEnd( linker);
                    // The set field is declared once per classifier, even when several
                    // associations use the same one.
                    if( !extentClassifiers.contains( pEnd.getType()))
                    {
                        extentClassifiers.add( pEnd.getType());
                        line( "Set " + getExtentName(pEnd.getType()) + " = new HashSet();");
                    }
	            }
	            else
	            {
	                // A composite association whose other side has no reference also needs the
	                // composite-end classifier's extent.
	                if( isComposite( end0) && ref1 == null || isComposite( end1) && ref0 == null)
	                {
	                    final AssociationEnd structLinker = isComposite( end0) ? end0 : end1;
	                    if( !extentClassifiers.contains( structLinker.getType()))
	                    {
	                        extentClassifiers.add( structLinker.getType());
	                        line( "Set " + getExtentName(structLinker.getType()) + " = new HashSet();");
	                    }
                        composite.add( structLinker);
	                }
	            }
	        }
	        line("/**");
	        line(" * Processes associations. It's invoked only after all model elements was processed.");
	        line(" * ");
	        line(" * @exception     SAXException");
	        line(" * @author        tmorn & kperel");
	        line(" */");
	        line("public void processAssociations() throws SAXException");
	        sblock();
	        line( "throw new " + UnsupportedOperationException.class.getCanonicalName() + "(\"generated XMIWriter is no longer supported\");");	              
	        eblock();
        }
    }    
    
    void generateProcessStructs()
    {
        for( Object o : structTypes)
        {
            final StructureType st = (StructureType)o;
            println();
            line("/**");
            line(" * Processes structs.");
            line(" * ");
            line(" * @param uri           struct owner element uri");
            line(" * @param localName     struct name in form 'class_name.struct_name'");
            line(" * @param qName         full struct name in form 'prefix:local_name'");
            line(" * @param arg           struct value");
            line(" * @exception           SAXException");
            line(" */");
            line("protected void processStruct( String uri, String localName, String qName, " + _jmi.type(st) + " arg) throws SAXException");
            sblock();
            line("createStartFieldElement(uri, localName, qName);");
            for( Object sf : getFields(st))
            {
                final StructureField f = (StructureField)sf;
                line( "processField( arg." + JMIUtil.accessor( f)  + ");");
            }
            line("createEndFieldElement(uri, localName, qName);");
            eblock();
        }
    }
    
    /**
     * Each namespace needs a URI under the property impl.xmi.namespace.map.<ns>. A missing or
     * empty mapping stops generation. The namespace name is also used as an identifier prefix, so
     * it must be a valid Java identifier.
     */
    void generateNamespaceConstants()
    {
        for( Object o : namespaceUris)
        {
            final String ns = (String)o;
            final String uri = getGenerator().getProperty("impl.xmi.namespace.map." + ns);
            if (uri == null || uri.equals(""))
            {
                throw new RuntimeException( "namespace is null or empty : " + ns
                            + "_NAMESPACE.put( \"uri\", \"" + uri + "\");");
            }

            line("public static final String " +  ns + "_NAMESPACE_PREFIX = \""+ ns + "\";");
            line("public static final String " +  ns + "_NAMESPACE_URI = \""+ uri + "\";");
        }
    }

    /**
     * Opens the instanceof block only on its first call for a class. It always returns false, so
     * the caller's flag also records that one block is open and must be closed.
     */
    private boolean openInstanceofCheck( boolean isFirst, String type)
    {
        if( isFirst)
        {
            sif( "me instanceof " + type);
            return false;
        }
        else
        {
            return false;
        }
    }
    
    private boolean isInstanceLevel(StructuralFeature f)
    {
        if (ScopeKindEnum.INSTANCE_LEVEL == f.getScope())
            return true;
        else
            return false;
    }
}
