/*
 * Generates the Java source of an XMI writer for one MOF package: a final subclass of
 * XMI11WriterSAX2 whose methods decide, for each model class through instanceof blocks, which
 * features become XML attributes and which become nested elements, and how enums, rich text,
 * linked-with values, structs and namespaces are written. The constructor emits the header and
 * calls the generate methods in a fixed order into one output file, closing it in a finally block.
 * The generate methods walk the generator's classes, enumeration types and associations. They
 * share two sets: structTypes, filled while element code is produced, and namespaceUris, filled by
 * getXMINamespace; the struct, constant and forceNSInfo sections read both sets afterwards.
 * storedEnds and isWritten decide which links and attributes the file keeps.
 */
package ru.jallezo.mdf.generator.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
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

    /**
     * Namespace names returned by getXMINamespace, not URIs; each becomes the prefix of a pair of
     * generated constants, and each is mapped to its URI in generateNamespaceConstants.
     */
    private Set namespaceUris = new java.util.HashSet();
    /**
     * Struct types found in processContentAsElements; each gets one processStruct overload from
     * generateProcessStructs, so that method must run after it.
     */
    private Set structTypes = new java.util.HashSet();

    public GenMMImplXMIWriterSAX2( GenMM generator, MDFOutermostPackage opkg, JMIUtil jmi, MofPackage pkg)  throws IOException
    {
        // Both the target package and the output file name come from the generator property and
        // nameOfXMIWriter; the generated class name cn must match the file name for the source to
        // compile.
        super( generator, generator.getProperty("impl.repository.package"), _jmi.nameOfXMIWriter( pkg) + ".java", jmi);
        final String cn = _jmi.nameOfXMIWriter(pkg);
        try
        {
            // The order of these steps matters. processContentAsElements collects the struct
            // types that generateProcessStructs writes. Namespace constants and forceNSInfo come
            // last because they iterate namespaceUris, which getXMINamespace adds to while the
            // other sections are generated.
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
            generateNamespaceConstants();
            println();
            generateForceNSInfo();
            eblock();
        }
        finally
        {
            // Runs even when a generate step throws, such as a missing namespace mapping or an
            // unknown data type, so the output stream is released; the partly written file is left
            // as it is.
            close();
        }
    }

    /**
     * Emits getValueForEnum as a chain of identity comparisons, one for each label of every
     * enumeration type, each returning the label text; a value matching no constant throws a
     * RuntimeException at run time.
     */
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

        for( EnumerationType et : getGenerator().getAllEnumerationTypes() )
        {
            for( String l : (List<String>)et.getLabels() )
            {
                // The unprefixed label is used both as the returned string and, through
                // NameUtil.getId3, as the name of the Java constant compared against.
                l = _jmi.unprefixEnumLabel( et, l);

                // The constant lives in the enum class named after the interface plus "Enum" when
                // hasEnumInterfaceSupport is set, else directly in the interface, all under the
                // javaInterfacePackage of the enum's container.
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

    /**
     * Generates collectAttributes: per class, in one "me instanceof" block, its own single-valued
     * attributes and the association ends kept at it (storedEnds) that are not nested parts, as XML
     * attributes named by the feature; a link is the xmi ids of the linked objects.
     */
    public void generateCollectAttributes()
    {
        line( "public void collectAttributes( MDFObject me, AttributesImpl xe ) throws SAXException");
        sblock();
        for( MofClass cl : getGenerator().getAllClasses())
        {
            String type = _jmi.type(cl);
            boolean insc = true;
            for( Object o : cl.getContents())
            {
                // The short-circuit means the Attribute cast runs only after isWritten has
                // confirmed the type; multi-valued attributes are left to
                // processContentAsElements, which writes them as elements.
                if( !isWritten( _generator, o) || JMIUtil.isMultiple( (Attribute)o)) continue;
                final Attribute a = (Attribute)o;
                final DataType dt = (DataType)JMIUtil.dereference( a.getType());
                if( JMIUtil.isStruct( dt)) continue; // written as element
                // Opens the class's instanceof block only for the first feature actually written,
                // so a class with nothing to write gets no empty block.
                insc = openInstanceofCheck( insc, type);
                final String value = "((" + type + ")me)." + JMIUtil.accessor( a);
                final String method = attributeMethod( a, dt);
                // An unknown type does not stop generation; the generated code calls
                // unsupportedDataType with the type name when such an object is written.
                if( method == null) line( "unsupportedDataType(\"" + name(dt) + "\");");
                else if( method.isEmpty()) line( "processString(xe, \"" + getName(a) + "\", getStringValue(" + value + "));");
                else line( method + "(xe, \"" + getName(a) + "\", " + value + ");");
            }
            for( AssociationEnd end : storedEnds( cl, getGenerator().getAllAssociations()))
            {
                // Ends whose opposite end is composite hold parts; processContentAsElements writes
                // those as nested elements, so they are skipped here to avoid writing them twice.
                if( isComposite( JMIUtil.oppositeEnd( end))) continue; // parts are nested
                insc = openInstanceofCheck( insc, type);
                final String n = getName( end);
                // Link values are read generically through mdfGetValue by end name; a multi-valued
                // end yields a Collection, a single end one MDFObject or null.
                line( JMIUtil.isMultiple( end)
                    ? "processReferenceList(xe, \"" + n + "\", (Collection)me.mdfGetValue(\"" + n + "\"));"
                    : "processReference(xe, \"" + n + "\", (MDFObject)me.mdfGetValue(\"" + n + "\"));");
            }
            // openInstanceofCheck returned false once a block was opened, so this closes exactly
            // the blocks that were opened.
            if( !insc) eif();
        }
        eblock();
    }

    /**
     * The process method of the base writer for a single-valued attribute of the type: "" where
     * its text (getStringValue) is written (a value of an optional primitive type may be null),
     * null where the base writer knows no such type.
     */
    private static String attributeMethod( Attribute a, DataType dt)
    {
        // Order matters: strings and enums are matched before the dual-type test. A dual-typed
        // attribute that isSingle rejects gets "" before the boolean and number tests, so it is
        // written as text rather than through processBoolean or processInt. Integer, short and
        // byte share processInt.
        if( JMIUtil.isString( dt)) return "processString";
        if( JMIUtil.isEnum( dt)) return "processEnum";
        if( JMIUtil.isDualType( dt) && !JMIUtil.isSingle( a)) return "";
        if( JMIUtil.isBoolean( dt)) return "processBoolean";
        if( JMIUtil.isInteger( dt) || JMIUtil.isShort( dt) || JMIUtil.isByte( dt)) return "processInt";
        if( JMIUtil.isLong( dt)) return "processLong";
        if( JMIUtil.isFloat( dt)) return "processFloat";
        if( JMIUtil.isDouble( dt)) return "processDouble";
        if( JMIUtil.isDate( dt)) return "processDate";
        if( JMIUtil.isSimpleDate( dt)) return "processSimpleDate";
        return null;
    }

    /**
     * True for the attributes that the XMI file holds: stored (not derived, not internal),
     * instance-level attributes of a data type.
     */
    static boolean isWritten( GenMM generator, Object o)
    {
        // The instanceof test comes first, so the cast below never fails; the dereferenced type
        // must be a DataType, which leaves out attributes typed by a class.
        if( !(o instanceof Attribute)) return false;
        final Attribute a = (Attribute)o;
        return !a.isDerived() && !generator.hasTag( a, MDFTag.INTERNAL) && isInstanceLevel( a)
            && JMIUtil.dereference( a.getType()) instanceof DataType;
    }

    /**
     * The association ends whose values the XMI file keeps at the objects of the class, the type of
     * the other end; of each non-derived association one end: the parts of a composite, nested in
     * it; of another association an ordered end, so that its order is kept, else the end that a
     * reference exposes (the second one if both or none do).
     */
    static List<AssociationEnd> storedEnds( MofClass cl, Collection<Association> associations)
    {
        List<AssociationEnd> result = new ArrayList<AssociationEnd>();
        for( Association association : associations)
        {
            if( association.isDerived()) continue;
            final AssociationEnd[] ends = MOF.getAssociationEnds( association);
            final AssociationEnd stored;
            // Example: if ends[0] is composite, ends[1] (the part end) is stored and kept at
            // objects of ends[0]'s type, the owner. If only ends[1] is ordered, ends[1] is stored.
            // If both are unordered and only ends[0] has a primary reference, both tests in the
            // last branch fail and ends[0] is stored.
            if( isComposite( ends[0]) || isComposite( ends[1])) stored = isComposite( ends[0]) ? ends[1] : ends[0];
            else if( MOF.isOrdered( ends[0]) != MOF.isOrdered( ends[1])) stored = MOF.isOrdered( ends[0]) ? ends[0] : ends[1];
            else stored = JMIUtil.primaryReferenceTo( ends[1]) != null || JMIUtil.primaryReferenceTo( ends[0]) == null ? ends[1] : ends[0];
            // The type is matched by identity, so an end is listed only for the class that
            // declares the opposite end. Objects of subclasses still reach it through that class's
            // instanceof block, and it is not emitted again in each subclass block.
            if( JMIUtil.oppositeEnd( stored).getType() == cl) result.add( stored);
        }
        return result;
    }

    /**
     * Emits getAttributes, which adds to the base map a string value for every single-valued,
     * non-derived, non-internal data-type attribute, keyed by the attribute's fully qualified
     * name.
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
                // Only the first split emits a return, because that is the only method with a Map
                // return type; the internal methods are void.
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
            // Classes that declare no non-internal Attribute get no instanceof block at all, even
            // if they have references.
            if( hasAttribute)
            for( MDFObject o : (List<MDFObject>)cl.getContents())
            {
                if( o instanceof StructuralFeature)
                {
                    // The block is opened for any structural feature, including references and
                    // derived attributes that then emit nothing, so a block may hold only comment
                    // lines or nothing.
                    insc = openInstanceofCheck( insc, type);
                    final StructuralFeature f = (StructuralFeature)o;

                    final Classifier ft = f.getType();
                    final boolean isClass = ft instanceof MofClass;

                    boolean isSVL = false;
                    if( o instanceof Reference)
                    {
                        final Reference ref = (Reference)o;
                        final AssociationEnd oe = _jmi.oppositeEnd( ref.getReferencedEnd());
                        final Association association = (Association)oe.getContainer();
                        // References of derived associations are skipped; their values are not
                        // stored.
                        if( association.isDerived()) continue;

                        // A reference counts as "single value link" when either end of its
                        // association is composite; such features never produce a put below.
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
                        
                        // An unbounded attribute (upper -1) gets one put here with the given text
                        // appended after the statement; isMVL is then true, so the type chain
                        // below adds no second put.
                        if( a.getMultiplicity().getUpper() == -1)
                        {
                            putStringAttribute( f, type, _jmi.getFullyQualifiedName(f), "// todo: check if attribute is correct Re 20030812");
                        }
                        isSVL = isClass;
                    }
                    else continue;

                    // Example: upper 1 gives false; upper -1 or 5 gives true, and only
                    // single-valued features go through the type chain.
                    final boolean isMVL = 1 != f.getMultiplicity().getUpper();

                    {
                        // For attributes isSVL equals isClass, so this reduces to an attribute
                        // whose type is not a MofClass; references emit nothing because both flags
                        // decide against them or they are class-typed.
                        if( !isSVL && !isClass) // attribute, not composite
                        {
                            DataType dt = (DataType)_jmi.dereference( f.getType());
                            if( !isMVL)
                            {
                                // Every recognised single-valued type ends in the same string put;
                                // the chain only decides which types are accepted, skipping
                                // structs and rejecting the rest.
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
                                    // An unrecognised data type stops the whole generation; the
                                    // finally block in the constructor still closes the file.
                                    throw new RuntimeException( "do not know how to handle " + dt);
                                }
                            }
                        }
                    }
                }
            }
            if( !insc) eif();
        }
        // Reached with end still true only when fewer than 200 classes exist, so that
        // getAttributes itself returns; otherwise the last internal method simply ends.
        if( end) { c = 0; line( "return result;");}
        eblock();
    }
    

    /**
     * Emits getLinkedWithAttributeValues, mapping the name of each LINKED_WITH attribute to the
     * object its linked-with method returns; empty values are included only when includeEmpty is
     * true.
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
        			// The local variable is declared once per class block and reassigned for later
        			// attributes, since a second declaration in the same block would not compile.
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
        	// first is false only after a block was opened, so blocks are closed one to one.
        	if( !first)
        		eif();
        }
        line("return result;");
        eblock();
    }

    
    /**
     * Emits getMDFRichTextAttributes, mapping each non-derived rich-text attribute's simple name
     * to its value; unlike getAttributes, attributes tagged internal are not filtered out here.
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
                        // first and insc together ensure the class's instanceof block is opened
                        // once, before its first rich-text attribute.
                        if( first)
                        {
                            insc = openInstanceofCheck( insc, type);
                            first = false;
                        }
                        line( "// attribute Re = " + a.getName() + " fully:" + _jmi.getFullyQualifiedName(f) + " type=" + a.getType().getName() + " multi=" + a.getMultiplicity().getLower() + ":" + a.getMultiplicity().getUpper());
                        // The generated code reads the accessor twice, once for the null test and
                        // once for the put; null values are skipped unless includeEmptyAttributes
                        // is true.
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
     * Emits one put into the generated local map result, keyed by fullAttributeName, with the
     * accessor value turned into text by getStringValue; postfix is appended after the statement
     * on the same line.
     */
    private void putStringAttribute( StructuralFeature f, String type, String fullAttributeName, String postfix)
    {
        line("result.put(\"" + fullAttributeName + "\", getStringValue(((" + type + ")me)." + JMIUtil.accessor( f) + ") );" + postfix);
    }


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

        // Pairs are written in HashSet iteration order, with a comma after every pair but the
        // last; an empty set yields an empty array. The constants referenced are the ones
        // generateNamespaceConstants declares from the same set.
        for (Iterator it = namespaceUris.iterator(); it.hasNext(); )
        {
            final String uri = (String)it.next();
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

    /**
     * Generates processContentAsElements: per class the elements "Class.feature" of its own
     * multi-valued and struct attributes and of the parts of its composites (storedEnds).
     */
    public void generateProcessContentAsElements()
    {
        // Emits processContentAsElements; within each class's block it writes multi-valued, struct
        // and localized attributes and then the owned parts.
        line( "public void processContentAsElements( MDFObject me) throws SAXException");
        sblock();
        for( MofClass cl : getGenerator().getAllClasses())
        {
            String type = _jmi.type(cl);
            // The prefix ends inside an open string literal. For class Foo in namespace UML and
            // feature bar, the emitted call is processStruct(UML_NAMESPACE_URI, "Foo.bar", "",
            // value). Computing it also registers the class's namespace even when the class writes
            // nothing.
            String prefix = getXMINamespace( cl) + "_NAMESPACE_URI, \"" + getName( cl) + ".";
            boolean insc = true;
            for( Object o : cl.getContents())
            {
                if( !isWritten( _generator, o)) continue;
                final Attribute a = (Attribute)o;
                final DataType dt = (DataType)JMIUtil.dereference( a.getType());
                String value = "((" + type + ")me)." + JMIUtil.accessor( a);
                String method = null;
                // Localization is tested first, so a localized attribute is written through
                // processLocalizedValues whatever its type, including a struct or multi-valued
                // type.
                if( _generator.hasTag( a, MDFTag.LOCALIZATION_POSSIBLE))
                {
                    // the values of all locales; collectAttributes writes the primary one
                    value = "me.mdfGetValueObject(\"" + getName( a) + "\")";
                    method = "processLocalizedValues";
                }
                else if( JMIUtil.isStruct( dt))
                {
                    // Recorded here so that generateProcessStructs, which runs later, declares the
                    // matching processStruct overload.
                    structTypes.add( dt);
                    method = "processStruct";
                }
                else if( JMIUtil.isMultiple( a))
                {
                    // Multi-valued attributes of any other type get "", which leads to an
                    // unsupportedDataType call in the generated code instead of stopping
                    // generation.
                    method = JMIUtil.isString( dt) ? "processStringCollection" : JMIUtil.isBoolean( dt) ? "processBooleanCollection"
                        : JMIUtil.isInteger( dt) ? "processIntegerCollection" : JMIUtil.isLong( dt) ? "processLongCollection"
                        : JMIUtil.isFloat( dt) ? "processFloatCollection" : JMIUtil.isDouble( dt) ? "processDoubleCollection" : "";
                }
                // A single-valued, non-struct, non-localized attribute keeps method null and is
                // skipped; collectAttributes writes it as an XML attribute.
                if( method == null) continue;
                insc = openInstanceofCheck( insc, type);
                if( method.isEmpty()) line( "unsupportedDataType(\"" + name(dt) + "\");");
                else line( method + "(" + prefix + getName( a) + "\", \"\", " + value + ");");
            }
            for( AssociationEnd end : storedEnds( cl, getGenerator().getAllAssociations()))
            {
                // Only part ends are handled here; the remaining stored ends are plain links
                // written by collectAttributes.
                if( !isComposite( JMIUtil.oppositeEnd( end))) continue;
                insc = openInstanceofCheck( insc, type);
                final String n = getName( end);
                line( JMIUtil.isMultiple( end)
                    ? "processOwnedElements(" + prefix + n + "\", \"\", (Collection)me.mdfGetValue(\"" + n + "\"));"
                    : "processOwnedElement(" + prefix + n + "\", \"\", (MDFObject)me.mdfGetValue(\"" + n + "\"));");
            }
            if( !insc) eif();
        }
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
        for( MofClass cl : getGenerator().getAllClasses())
        {
            // Abstract classes are skipped; the generated method tests class identity and leaves
            // vals unchanged for a class with no match.
            if( cl.isAbstract()) continue;
            sif( "cls == " + _jmi.type(cl) + ".class");
            line( "vals[0] = " + getXMINamespace( cl) + "_NAMESPACE_URI;");
            line( "vals[1] = \"" + getName( cl) + "\";");
            eif();
        }
        eblock();
    }

    /**
     * Looks up the namespace name: first the element's org.omg.xmi.namespace tag, then the
     * generator property keyed by the element's name, then the same search on each container in
     * turn. A value found is recorded in namespaceUris.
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

        // Only the value found is recorded; for a class with no tag inside a package tagged X, the
        // recursion returns X and X is added on the package step.
        if (qe.getContainer() != null)
        {
            return getXMINamespace((ModelElement)qe.getContainer());
        }

        if( qe.getContainer() == null)
        {
            // An outermost element with neither tag nor property falls back to "UML", which is
            // also recorded, so generateNamespaceConstants needs a mapping property for it.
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
     * Generates processAssociations, which writes nothing: every link is written at the objects
     * of one end (storedEnds), so no association element follows the objects.
     */
    public void generateAssociations()
    {
        line("/**");
        line(" * Processes associations. It's invoked only after all model elements was processed.");
        line(" * The links are written at their objects (collectAttributes, processContentAsElements).");
        line(" */");
        line("public void processAssociations() throws SAXException");
        sblock();
        eblock();
    }    
    
    void generateProcessStructs()
    {
        // One overload per collected struct type; because structTypes is a set, each type appears
        // once, in no fixed order.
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
            // Fields are written in getFields order between the start and end field elements, each
            // through processField on the field's accessor.
            for( Object sf : getFields(st))
            {
                final StructureField f = (StructureField)sf;
                line( "processField( arg." + JMIUtil.accessor( f)  + ");");
            }
            line("createEndFieldElement(uri, localName, qName);");
            eblock();
        }
    }
    
    void generateNamespaceConstants()
    {
        // Must run after every getXMINamespace call, so the set is complete; each name needs an
        // "impl.xmi.namespace.map." property.
        for( Object o : namespaceUris)
        {
            final String ns = (String)o;
            final String uri = getGenerator().getProperty("impl.xmi.namespace.map." + ns);
            // A missing or empty mapping stops generation with a RuntimeException whose message
            // names the namespace.
            if (uri == null || uri.equals(""))
            {
                throw new RuntimeException( "namespace is null or empty : " + ns
                            + "_NAMESPACE.put( \"uri\", \"" + uri + "\");");
            }

            // Example: name UML with the property impl.xmi.namespace.map.UML set gives
            // UML_NAMESPACE_PREFIX = "UML" and UML_NAMESPACE_URI equal to that property's value.
            line("public static final String " +  ns + "_NAMESPACE_PREFIX = \""+ ns + "\";");
            line("public static final String " +  ns + "_NAMESPACE_URI = \""+ uri + "\";");
        }
    }

    /**
     * Emits the opening of "me instanceof type" only when isFirst is true and returns false in
     * both cases; callers store the result, so later calls for the same class open nothing, and a
     * false flag tells them to close the block.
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
    
    /**
     * Classifier-level attributes fail this test, so isWritten leaves them out of the file.
     */
    private static boolean isInstanceLevel(StructuralFeature f)
    {
        if (ScopeKindEnum.INSTANCE_LEVEL == f.getScope())
            return true;
        else
            return false;
    }
}
