/*
 * Generates the Java source of an XMI 1.1 SAX reader class for one MOF package, written to a file
 * named after the reader class. The constructor drives the whole run: it writes the header,
 * collects namespaces and association roles from the metamodel, then calls the generate and emit
 * methods in a fixed order, each appending one method or field block. getXMINamespace both
 * resolves a namespace and records it in xmiNamespaces, which later loops read to emit
 * per-namespace branches and the *_NAMESPACE_URI constants. Several emitted members mirror choices
 * of GenMMImplXMIWriterSAX2 (isWritten, storedEnds), so what the reader parses matches what the
 * writer wrote.
 */
package ru.jallezo.mdf.generator.impl;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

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
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.generator.jmi.NameTree;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;
import ru.jallezo.mdf.mof.MOF;

public class GenMMImplXMIReaderSAX2 extends GenMMImplWriter
{

	/**
	 * Namespace names recorded as a side effect of getXMINamespace; each one later gets a
	 * generated NAME_NAMESPACE_URI constant and its own branch in createStateByName and
	 * getAssociationClass.
	 */
	Set xmiNamespaces = new HashSet();
	/**
	 * Structure types from the generator for which JMIUtil.isStruct holds, filled by
	 * collectUsedStructs.
	 */
	Set usedStructs = new HashSet();
	/**
	 * Non-derived associations where neither end has a primary reference, filled by
	 * collectAssociationRoles; the generated getAssociationClass and getCollectionKind branch only
	 * over these.
	 */
	Set<Association> metaAssociations = new HashSet<Association>();
	
	/**
	 * The output package comes from the "impl.repository.package" property, and the file name is
	 * the reader class name plus ".java", so the same JMIUtil name is used for both file and
	 * class.
	 */
	public GenMMImplXMIReaderSAX2(GenMM a_gen, JMIUtil a_jmi, MofPackage a_pkg) throws IOException 
	{
		super(a_gen, 
			  a_gen.getProperty( "impl.repository.package" ), 
			  a_jmi.nameOfXMIReader(a_pkg) + ".java", a_jmi);
		String cl_name = _jmi.nameOfXMIReader(a_pkg);
		try
		{
			prolog();
			line("package " + a_gen.getProperty( "impl.repository.package" ) + ";");
			line("import " + MDFObjectImpl.class.getPackage().getName() + ".*;");
			line("import " + MDFObject.class.getPackage().getName() + ".*;");
			line("import java.lang.reflect.*;");
			line("import org.xml.sax.*;");
			line("import org.xml.sax.helpers.*;");
            line("import java.util.*;");

			println();
			line("public final class " + 
				cl_name +
				" extends " + 
				XMI11ReaderSAX2.class.getCanonicalName());
			sblock();
			// Order matters here. registerNamespaces and collectAssociationRoles fill
			// xmiNamespaces and metaAssociations, and the generate/emit
			// methods below read them. emitNamespaceConstants runs after all getXMINamespace
			// calls, so every namespace used gets a constant.
			collectUsedStructs();
			registerNamespaces();
			collectAssociationRoles();
		
			generateConstructor(cl_name);
			generateProcessAssociationAttributes();
			generateGetAssociationClass();
			generateProcessElementAttributes();
			generateAttributeSetting();
			generateReferenceSetting();
			generateCreateStateByName();
			generateAssociationGetCollectionKind();
			generateCreateMDFObject();
			generateGetStructObject();
			generateGetEnumValue();
			emitNamespaceConstants();
			emitForNameMethod();
			emitClassLookupByName();
			emitClassClassLookupByName();
			emitAmbiguousNameThrow();
			emitQualifiedNameLookup();
			emitClassByNamespace();
			emitClassClassByNamespace();
			eblock();
		}
		finally
		{
			// Runs even when a generate step throws, for example on a missing namespace URI
			// property, so the output file is always closed.
			close();
		}
	}

    /**
     * Generated helper that delegates enum literal lookup to the repository; getEnumValue and the
     * enum branch of attributeSetting call it with the enum type name.
     */
    private void emitForNameMethod()
    {
        line("private final javax.jmi.reflect.RefEnum forName(String enumName, String literalName)");
        sblock();
        line("return repository.forName(enumName, literalName);");
        eblock();
    }

	public void generateGetAssociationClass()
	{
        println();
		// With association meta access on, the generated method maps a namespace URI and
		// association name to the association's JMI class; otherwise it always returns null.
		if ( _jmi.isAssociationMetaAccess() )
		{
			line("public Class getAssociationClass(String uri, String name)");
			sblock();
			// With no meta associations the method returns null at once, so the namespace loop
			// below never emits an if block with nothing inside it.
			if (metaAssociations.size() == 0)
			{
				line("return null;");
				eblock();
				return;
			}
			// Emits one outer if per namespace URI constant and, inside it, one if per association
			// of that namespace; an association named "Owns" in namespace "X" yields a return of
			// its class when uri equals X_NAMESPACE_URI and name equals "Owns".
			Iterator namespaces = xmiNamespaces.iterator();
			while (namespaces.hasNext())
			{
				String ns = (String)namespaces.next();
				String ns_uri = ns + "_NAMESPACE_URI";
				sif(ns_uri + ".equals(uri)");
				Iterator assocs = metaAssociations.iterator();
				while (assocs.hasNext())
				{
					Association assoc = (Association)assocs.next();
					if (getXMINamespace(assoc).equals(ns))
					{
						sif("\"" + getName(assoc) + "\".equals(name)");
						line("return " + _jmi.type(assoc) + ".class;");
						eif();
					}
				} 
				eif();
			}
			// Reached at run time only when no namespace and name pair matched.
			line("throw new RuntimeException(\"<ERROR> : <-- Unrecognized association -->  uri = \" + uri + \";  name = \" + name);");
		}
		else
		{
			line("public Class getAssociationClass(String uri, String name)");
			sblock();
            line("return null;");
		}	
		eblock();		
	}

    /**
     * Emits a method that always returns false, because links are read from the attributes of
     * their objects, as the generated comment says.
     */
    public void generateProcessAssociationAttributes()
    {
        println();
        line("public boolean processAssociationAttributes(Attributes attrs, Class cl)");
        sblock();
        line("// the generated writer writes the links at their objects, no association element");
        line("return false;");
        eblock();
    }

    /**
     * Only struct types pass JMIUtil.isStruct; any other structure types from the generator are
     * dropped.
     */
    public void collectUsedStructs()
	{
		Iterator itStructTypes = getGenerator().getAllStructureTypes().iterator();
		while (itStructTypes.hasNext())
		{
			StructureType st = (StructureType)itStructTypes.next();
			if (JMIUtil.isStruct(st)) usedStructs.add(st);
		}
	}

	public void generateCreateMDFObject()
	{
		println();
		line("public MDFObject createMDFObject( String uri, String localName )");
		sblock();
		// The namespace uri is not consulted; the class is resolved from the local name alone, and
		// an unknown name raises NotFoundException instead of returning null.
		line("Class clazz = getClass4LocalName(localName);");
		sif("clazz == null");
			line("throw new javax.jmi.reflect.NotFoundException(localName,null,\"element with name:\"+localName+\" not found\");");
		eif();
		line("return repository.create(clazz);");
		eblock();
	}

	/**
	 * Emits an empty public no-argument constructor; all state lives in the XMI11ReaderSAX2
	 * superclass.
	 */
	public void generateConstructor(String cl_name)
	{
		println();
		line("public " + cl_name + "()");
		sblock();
		eblock();
	}

	/**
	 * For each class, a single instanceof block defers the links of the association ends that the
	 * writer keeps at it as xmi ids (GenMMImplXMIWriterSAX2.storedEnds, the parts of a composite
	 * aside), by the name of the end: upper 1 a single ref, ordered or not unique a list, else a
	 * set.
	 */
	public void generateReferenceSetting()
	{
		println();
		
		line("public void referenceSetting(MDFObject e, Attributes attrs)");
		sblock();
		for (MofClass cls : getGenerator().getAllClasses())
		{
			boolean firstref = true;
			for (AssociationEnd ae : GenMMImplXMIWriterSAX2.storedEnds(cls, getGenerator().getAllAssociations()))
			{
				// Parts of a composite are skipped here because emitClassReferenceState reads them
				// as nested composition elements, not as id attributes to be linked later.
				if (isComposite(JMIUtil.oppositeEnd(ae))) continue;
				if (firstref) sif("e instanceof " + _jmi.type(cls));
				firstref = false;
				MultiplicityType mtElem = ae.getMultiplicity();
				// Example: an end "members" with upper -1, unordered and unique gives
				// deferLinkingSet(e, attrs, "members"), while an unordered non-unique end gives
				// deferLinkingList.
				String kind = mtElem.getUpper() == 1 ? "Ref" : mtElem.isOrdered() || !mtElem.isUnique() ? "List" : "Set";
				line("deferLinking" + kind + "(e, attrs, \"" + getName(ae) + "\");");
			}
			if (!firstref) eif();
		}
		eblock();		
	}

	public void generateProcessElementAttributes()
	{
        println();
        line("public void processElementAttributes(MDFObject e, Attributes attrs)");
		sblock();
		// Attributes are set before references are deferred, and both read the same SAX Attributes
		// of the element.
		line("attributeSetting(e, attrs);");
		line("referenceSetting(e, attrs);");
		eblock();
	}

	public void generateAssociationGetCollectionKind()
	{
		println();
		line("public int getCollectionKind(Class e, String name)");
		sblock();
		
		// One if per meta association compares the JMI class; inside it the name is matched
		// against both ends, and a name that matches no end falls through to the next association.
		Iterator itAssocs = metaAssociations.iterator();
		while (itAssocs.hasNext())
		{
			Association assoc = (Association)itAssocs.next();
			
			sif("e == " + _jmi.type(assoc) + ".class");
			{
				// Takes the first AssociationEnd among the association's contents; its opposite
				// end is found through JMIUtil, so each association is handled as two ends.
				AssociationEnd end1 = null;
				Iterator itEnds = assoc.getContents().iterator();
				while (itEnds.hasNext())
				{
					Object obEnd = itEnds.next();
					if (!(obEnd instanceof AssociationEnd)) continue;
					end1 = (AssociationEnd)obEnd;
					break;
				}
				if (end1 != null)
				{
					AssociationEnd end2 = JMIUtil.oppositeEnd(end1);
					String end2_name = getName(end2);
					
					sif("\"" + getName(end1) + "\".equals(name)");
					{
						MultiplicityType mt = end1.getMultiplicity(); 
	                    // Upper 1 is checked first, so a single-valued ordered end is still
	                    // REF_KIND; an unordered non-unique end gives COLLECTION_KIND here, unlike
	                    // deferLinkingList in referenceSetting.
	                    if (mt.getUpper() == 1) line("return REF_KIND;");
						else if (mt.isOrdered()) line("return LIST_KIND;");
						else if (mt.isUnique()) line("return SET_KIND;");
	                    else line("return COLLECTION_KIND;");
					}
					eif();
					
					sif("\"" + end2_name + "\".equals(name)");
					{
						MultiplicityType mt = end2.getMultiplicity(); 
	                    if (mt.getUpper() == 1) line("return REF_KIND;");
						else if (mt.isOrdered()) line("return LIST_KIND;");
						else if (mt.isUnique()) line("return SET_KIND;");
	                    else line("return COLLECTION_KIND;");
					}
					eif();
				}
			}
			eif();
		}
		line("throw new RuntimeException(\"<Error>: <-- Unknown kind -->\");");
		eblock();		
	}

	public void generateCreateStateByName()
	{
        println();
		// The per-namespace chunk methods are written before the dispatcher, and the returned map
		// tells the dispatcher how many chunks each namespace has.
		HashMap methodCounters = buildStateByNameMethods();
		println();
		line("public void createStateByName(String uri, String name, Attributes attrs)");
		sblock();
		// "Owner.property": a name without dot throws, as in the reader of the MOF model
		line("int dotPos = name.indexOf('.');");
		line("String clsName = name.substring(0, dotPos);");
		line("String propName = name.substring(dotPos + 1);");
		for (Iterator itNamespaces = xmiNamespaces.iterator(); itNamespaces.hasNext();)
		{
			String namespace = (String)itNamespaces.next();
			sif(namespace + "_NAMESPACE_URI.equals(uri)");
			// At run time chunks are tried in order until one returns true; an unknown namespace
			// or class name leaves createStateByName without creating any state.
			for (int i = 0; i < ((Integer)methodCounters.get(namespace)).intValue(); i++)
			{
				sif("createStateByName_" + namespace + "_" + i + "(clsName, attrs, propName)");
				line("return;");
				eif();
			}
			eif();
		}
		eblock();
	}

    /**
     * Splits the classes of each namespace into chunk methods of at most 51 classes; with 120
     * classes in namespace "UML" the methods are createStateByName_UML_0 to _2 holding 51, 51 and
     * 18 classes, and the map stores 3.
     */
    private HashMap buildStateByNameMethods()
    {
        HashMap methodCounters = new HashMap();
        Iterator itNamespaces = xmiNamespaces.iterator();
        while (itNamespaces.hasNext())
        {
            String namespace = (String)itNamespaces.next();
            int counter = 0;
            List classChunk = new ArrayList();
            for (Iterator itClasses = getGenerator().getAllClasses().iterator(); itClasses.hasNext();)
            {
                MofClass cls = (MofClass)itClasses.next();
                if (!getXMINamespace(cls).equals(namespace))
                    continue;
                classChunk.add(cls);
                // The check runs after the add, so a chunk is flushed when it reaches 51 classes.
                if (classChunk.size() > 50)
                {
                    emitStateByNameChunk(classChunk, counter++, namespace);
                    classChunk.clear();
                }
            }

            // Always flushes the remainder, so a namespace whose classes filled whole chunks, or
            // that has no classes, still gets one final method that only returns false.
            emitStateByNameChunk(classChunk, counter++, namespace);
            methodCounters.put(namespace, new Integer(counter));
        }
        return methodCounters;
    }

    private void emitStateByNameChunk(List classChunk, int i, String namespace)
    {
        println();
        line("public boolean createStateByName_" + namespace + "_" + i + "(String clsName, Attributes attrs, String propName)");
        sblock();
        for (Iterator itClasses = classChunk.iterator(); itClasses.hasNext();)
        {
            MofClass cls = (MofClass)itClasses.next();
            // Reference states come before attribute states, so if an end and an attribute share a
            // name the end wins.
            sif("\"" + getName(cls) + "\".equals(clsName)");
            emitClassReferenceState(cls);
            emitClassAttributeState(cls);
            eif();
        }
        line("return false;");
        eblock();
    }

	public void generateGetStructObject()
	{
        println();
		line("public MDFStruct getStructObject(Class cl, List fields)");
		sblock();
		// Deduplicates by generated type name, since many features across classes can share one
		// struct type.
		Set processed = new HashSet();
		Iterator itClasses = getGenerator().getAllClasses().iterator();
		while (itClasses.hasNext())
		{
			MofClass cls = (MofClass)itClasses.next();
			Iterator itContents = cls.getContents().iterator();
			while (itContents.hasNext())
			{
				Object content = itContents.next();
				if (!(content instanceof StructuralFeature))
					continue;
				
				StructuralFeature sf = (StructuralFeature)content;
				Classifier atType = sf.getType();
				if (!(atType instanceof DataType)) continue;
				// Only structs used as the type of some class feature get a branch; the type is
				// dereferenced, so an alias of a struct type counts too.
				DataType dt = (DataType)JMIUtil.dereference(atType);
				if (!JMIUtil.isStruct(dt)) continue;
				StructureType st = (StructureType)dt;
				String struct_name = _jmi.type(dt);
				if (!processed.add(struct_name)) continue;
				
				sif("cl == " + struct_name + ".class");
				{
					sline("return new " + _jmi.implType(dt) + "(");
					List flds = getFields(st);
					// Fields arrive as strings in field order and are parsed by position; a struct
					// (String name, int size) yields new Impl((String)fields.get(0),
					// Integer.parseInt( (String)fields.get(1))).
					for (int nFld = 0; nFld < flds.size(); ++nFld)
					{
						StructureField field = (StructureField)flds.get(nFld);
						if (JMIUtil.isBoolean(field.getType()))     print("Boolean.valueOf( (String)fields.get(" + nFld + ") ).booleanValue()");
						else if (JMIUtil.isString(field.getType())) print("(String)fields.get(" + nFld + ")");
						else if (JMIUtil.isInteger(field.getType())) print("Integer.parseInt( (String)fields.get(" + nFld + "))");
						else if (JMIUtil.isLong(field.getType())) print("Long.parseLong((String)fields.get(" + nFld + "))");
						else if (JMIUtil.isShort(field.getType())) print("Short.parseShort((String)fields.get(" + nFld + "))");
						else if (JMIUtil.isFloat(field.getType()))  print("Float.parseFloat((String)fields.get( " + nFld + " ))");
						else if (JMIUtil.isDouble(field.getType()))  print("Double.parseDouble((String)fields.get( " + nFld + " ))");

						if (nFld != (flds.size() - 1)) print(", ");
					}
					println(");");
				}
				eif();
			}
		}
		// Reached when cl matches no struct class that some class feature uses.
		line("throw new RuntimeException(\"XMIReaderSAX2:getStructObject(); Unknown struct.\");");
		eblock();
	}

	public void generateAttributeSetting()
	{
        println();
        line("public void attributeSetting(MDFObject e, Attributes attrs)");
        sblock();
        // The per-class if blocks are not chained with else, so an instance of a subclass also
        // enters the blocks of its superclasses and gets the attributes declared there.
        for (MofClass cls : getGenerator().getAllClasses())
        {
            boolean first = true;
            for (Object o : cls.getContents())
            {
                // Multi-valued attributes are excluded because this method only reads XML
                // attributes of the element; written attributes of any multiplicity get element
                // states in emitClassAttributeState.
                if (!GenMMImplXMIWriterSAX2.isWritten(_generator, o) || JMIUtil.isMultiple((Attribute)o)) continue;
                if (first) sif("e instanceof " + _jmi.type(cls));
                first = false;
                emitAttributeSetting((Attribute)o);
            }
            if (!first) eif();
        }
        eblock();
	}

    /**
     * Emits a method whose body only returns false; the loop over attribute types writes no code.
     */
    public void generateGetIsTypeCodeWrapper()
	{
        println();
        line("public boolean getIsTypeCodeWrapper(MDFObject e, String name)");
        sblock();
        Iterator itClasses = getGenerator().getAllClasses().iterator();
		while (itClasses.hasNext())
		{
			MofClass clazz = (MofClass)itClasses.next();
			Iterator itFeatures = clazz.getContents().iterator();
			while (itFeatures.hasNext())
			{
				Object contents = itFeatures.next();
				if (!(contents instanceof Attribute)) continue;
				Attribute attr = (Attribute)contents;
				if (!(attr.getType() instanceof DataType)) continue;
			}
		}
		
		line("return false;");
		eblock();
	}

	/**
	 * One branch per enumeration type maps its JMI class to a forName call with the enum's model
	 * name; an unknown class returns null.
	 */
	public void generateGetEnumValue()
	{
        println();
        line("public final Object getEnumValue(Class cl, String enumValue)");
        sblock();
        Iterator itEnums = getGenerator().getAllEnumerationTypes().iterator();
        while (itEnums.hasNext())
        {
            EnumerationType et = (EnumerationType)itEnums.next();
            String et_name = _jmi.type(et);
            sif("cl == " + et_name + ".class");
            line("return forName(\"" + getName(et) + "\", enumValue);");
            eif();
        }

        line("return null;");
        eblock();
	}

	/**
	 * Lookup order is the "org.omg.xmi.namespace" tag, then the generator property
	 * "org.omg.xmi.namespace.<name>", then the container's namespace, so a class without its own
	 * tag inherits that of its package.
	 */
	public String getXMINamespace(ModelElement el)
	{
		String ns = (String)_jmi.tagValue(el, "org.omg.xmi.namespace");
		if (ns == null) ns = getGenerator().getProperty("org.omg.xmi.namespace." + getName(el));
		if (ns != null)
		{
			xmiNamespaces.add(ns);
			return ns;
		}
		// Walks up containers until a tag or property is found; an element with no container and
		// no namespace falls back to "UML", which is also registered.
		if (el.getContainer() != null) return getXMINamespace(el.getContainer());
		if (el.getContainer() == null)
		{
			// top-level elements without a namespace fall back to UML
			String temp = "UML";
			xmiNamespaces.add(temp);
			return temp;
		}
		throw new RuntimeException("Model is possibly incomplete, no namespace for package: " + 
									getName(el.getContainer()));
	}
	
	/**
	 * Collects the non-derived associations with no primary reference on either end
	 * (metaAssociations).
	 */
	void collectAssociationRoles()
	{
		for (Association assoc : getGenerator().getAllAssociations())
		{
			if (assoc.isDerived()) continue;
			AssociationEnd[] ends = MOF.getAssociationEnds(assoc);
			// Takes the association's ends at indices 0 and 1; when neither has a primary
			// reference, no class owns the link, so the association itself is kept for
			// getAssociationClass and getCollectionKind.
			if (_jmi.primaryReferenceTo(ends[0]) == null && _jmi.primaryReferenceTo(ends[1]) == null)
			{
				metaAssociations.add(assoc);
			}
		}
	}
	
	/**
	 * Must run after every getXMINamespace call, since the constants are written only for
	 * namespaces already in xmiNamespaces.
	 */
	void emitNamespaceConstants()
	{
        println();
		Iterator itNamespaces = xmiNamespaces.iterator();
		while (itNamespaces.hasNext())
		{
			String ns = (String)itNamespaces.next();
			String ns_uri = 
				getGenerator().getProperty(
					"impl.xmi.namespace.map." + ns);
			// Each namespace needs the property "impl.xmi.namespace.map.<ns>"; for ns "UML" a
			// value U yields the constant UML_NAMESPACE_URI = "U", and a missing or empty value
			// stops generation.
			if (ns_uri == null || "".equals(ns_uri))
				throw new RuntimeException(
					"namespace is null or empty: ns = " + ns_uri +
					";\n property = " + "impl.xmi.namespace.map." + ns);
			line("public static final String " + ns + 
				 "_NAMESPACE_URI = " + "\"" + ns_uri + "\";");
		}
	}
	
	/**
	 * Maps a multiplicity to the name of a generated kind constant, in the same order as
	 * getCollectionKind: upper 1, then ordered, then uniqueness.
	 */
	private String collectionKindName(MultiplicityType mt)
	{
		int upper = mt.getUpper();
		boolean unique = mt.isUnique();
		boolean ordered = mt.isOrdered();
		
		if (upper == 1) return "REF_KIND";
		if (ordered) return "LIST_KIND";
		if (!unique && !ordered) return "COLLECTION_KIND";
		if (unique && !ordered) return "SET_KIND";
		throw new RuntimeException("Unknown collectionKind. ReaderGen:getCollectionKind().");
	}
	
	/**
	 * Calls getXMINamespace only for its side effect of registering each class's namespace before
	 * the namespace loops run.
	 */
	private void registerNamespaces()
	{
		Iterator itClasses = getGenerator().getAllClasses().iterator();
		while (itClasses.hasNext())
		{
			MofClass clazz = (MofClass)itClasses.next();
			getXMINamespace(clazz);
		}
	}
	
	/**
	 * Sets a single-valued attribute that the writer wrote as XML attribute of the element
	 * (GenMMImplXMIWriterSAX2.isWritten) through mdfSetValue, when the element holds it (the writer
	 * leaves out a null value); a struct is read from its element.
	 */
	private void emitAttributeSetting(Attribute attr)
	{
		String atName = getName(attr);
		DataType dt = (DataType)JMIUtil.dereference(attr.getType());
		String value;
		// The String case passes the attribute's current value as a third argument to
		// processString; types outside this list return without emitting anything.
		if (JMIUtil.isEnum(dt)) value = "forName(\"" + getName(dt) + "\", processEnum(attrs, \"" + atName + "\"))";
		else if (JMIUtil.isString(dt)) value = "processString(attrs, \"" + atName + "\", (String)e.mdfGetValue(\"" + atName + "\"))";
		else if (JMIUtil.isBoolean(dt)) value = "processBoolean(attrs, \"" + atName + "\")";
		else if (JMIUtil.isInteger(dt)) value = "processInt(attrs, \"" + atName + "\")";
		else if (JMIUtil.isShort(dt)) value = "(short)processInt(attrs, \"" + atName + "\")";
		else if (JMIUtil.isByte(dt)) value = "(byte)processInt(attrs, \"" + atName + "\")";
		else if (JMIUtil.isLong(dt)) value = "processLong(attrs, \"" + atName + "\")";
		else if (JMIUtil.isFloat(dt)) value = "processFloat(attrs, \"" + atName + "\")";
		else if (JMIUtil.isDouble(dt)) value = "processDouble(attrs, \"" + atName + "\")";
		else if (JMIUtil.isDate(dt)) value = "processDate(attrs, \"" + atName + "\")";
		else if (JMIUtil.isSimpleDate(dt)) value = "processSimpleDate(attrs, \"" + atName + "\")";
		else return;
		// The null check on the raw XML attribute leaves the existing value in place when the
		// element does not carry the attribute.
		line("if (attrs.getValue(\"" + atName + "\") != null) e.mdfSetValue(\"" + atName + "\", " + value + ");");
	}
	
	private void emitClassAttributeState(MofClass cls)
	{
        for (Object o : cls.getContents())
        {
            if (!GenMMImplXMIWriterSAX2.isWritten(_generator, o)) continue;
            Attribute ca = (Attribute)o;
            MultiplicityType mt = ca.getMultiplicity();
            DataType dtca = (DataType)JMIUtil.dereference(ca.getType());
            // Unlike attributeSetting, multi-valued written attributes are handled here as element
            // states, and this flag tells the state whether the attribute has upper 1.
            String bToOne = (mt.getUpper() == 1) ? "true" : "false";
            String state;
            if (JMIUtil.isString(dtca)) state = "createSimpleAttrStringState( " + bToOne + ", \"" + getName(ca) + "\", attrs);";
            else if (JMIUtil.isBoolean(dtca)) state = "createSimpleAttrBooleanState( " + bToOne + ", \"" + getName(ca) + "\", attrs);";
            else if (JMIUtil.isInteger(dtca)) state = "createSimpleAttrLongState( " + bToOne + ", \"" + getName(ca) + "\", attrs);";
            else if (JMIUtil.isLong(dtca) || JMIUtil.isShort(dtca)) state = "createSimpleAttrULongState( " + bToOne + ", \"" + getName(ca) + "\", attrs);";
            else if (JMIUtil.isFloat(dtca)) state = "createSimpleAttrFloatState( " + bToOne + ", \"" + getName(ca) + "\", attrs);";
            else if (JMIUtil.isDouble(dtca)) state = "createSimpleAttrDoubleState( " + bToOne + ", \"" + getName(ca) + "\", attrs);";
            else if (JMIUtil.isEnum(dtca)) state = "createEnumState(\"" + getName(ca) + "\", attrs, " + _jmi.type(dtca) + ".class);";
            else if (JMIUtil.isStruct(dtca)) state = "createStructAttrState(\"" + getName(ca) + "\", " + _jmi.type(dtca) + ".class);";
            else continue;
            // Each match returns true so the chunk method stops, and the dispatcher does not try
            // further chunks.
            sif("\"" + getName(ca) + "\".equals(propName)");
            line(state);
            line("return true;");
            eif();
        }
    }
	
	/**
	 * The association ends that the writer keeps at the class (GenMMImplXMIWriterSAX2.storedEnds):
	 * the parts of a composite become composition states with a collection kind, the others
	 * reference-as-element states.
	 */
	private void emitClassReferenceState(MofClass cls)
	{
        for (AssociationEnd ae : GenMMImplXMIWriterSAX2.storedEnds(cls, getGenerator().getAllAssociations()))
        {
            sif("\"" + getName(ae) + "\".equals(propName)");
            // A part of a composite is read with its collection kind from collectionKindName;
            // other stored ends are read as reference elements.
            if (!isComposite(JMIUtil.oppositeEnd(ae))) line("createRefAsElemState(\"" + getName(ae) + "\");");
            else line("createCompositionState(\"" + getName(ae) + "\", " + collectionKindName(ae.getMultiplicity()) + ");");
            line("return true;");
            eif();
        }
	}

	private void emitClassLookupByName()
	{
		// The tree is built from each class's qualified name as a reversed array, so its first
		// level is matched against the last segment of the dotted class name.
		NameTree<MofClass> lookupTree = new NameTree<MofClass>();
		for (MofClass cls : getGenerator().getAllClasses()) lookupTree.add(cls, JMIUtil.getQualifiedNameAsRevertedArray(cls), 0);
		emitClassLookupChunk(0, lookupTree.getChildren().entrySet().iterator());
	}

	/**
	 * Counts emitted cases, nested ones included, within the current chunk method; it is reset at
	 * the start of each chunk.
	 */
	private int classNameCount = 0;
	private void emitClassLookupChunk(int level, Iterator<Map.Entry<String, NameTree<MofClass>>> children)
	{
		if (level == 0)
		{
			line("public Class<? extends " + MDFObject.class.getCanonicalName() + "> internalGetClass4LocalName" + " (String className)");
			sblock();
			line("String[] classNameSplit = className.split(\"\\\\.\");");
		}
		else
		{
			line("public Class<? extends " + MDFObject.class.getCanonicalName() + "> internalGetClass4LocalName_" + level + "(String[] classNameSplit)");
			sblock();
		}
		line("int classNameSplitLength = classNameSplit.length;");

		classNameCount = 0;
		// Switches on the last dotted segment, so "pkg.Foo" and "Foo" both first match the case
		// "Foo".
		sswitch("classNameSplit[classNameSplitLength - 1]");
		while (children.hasNext())
		{
			Map.Entry<String, NameTree<MofClass>> eachEntry = children.next();
			String name = eachEntry.getKey();
			NameTree<MofClass> child = eachEntry.getValue();
			scase("\"" + name + "\"");
			{
				// A simple name shared by several classes turns its case into a nested switch on
				// earlier segments; a unique one returns its class at once.
				if (child.isAmbiguous())
					emitNestedClassLookup(child, 2);
				else
					ecaseReturn(_jmi.type(child.getObject()) + ".class");
			}
			classNameCount++;
			// After 801 cases the switch and method are closed with a call to
			// internalGetClass4LocalName_<level+1>, and the shared iterator continues in that new
			// method.
			if (classNameCount > 800)
			{
				// Continue the lookup in a follow-up method to keep the generated method small.
				eswitch();

				String method = "internalGetClass4LocalName_" + (level + 1);
				line("return " + method + "(classNameSplit);");
				eblock();
				line("");

				emitClassLookupChunk(level + 1, children);
			}
		}
		// Only level 0 writes the closing switch and return null; the recursion drains the shared
		// iterator first, so this tail closes the last follow-up method.
		if (level == 0)
		{
			eswitch();
			line("return null;");
			eblock();
		}
	}

	/**
	 * splitNum is the segment counted from the end that this level matches, 2 for the package part
	 * before the simple name, growing by one per ambiguous level.
	 */
	private void emitNestedClassLookup(NameTree<MofClass> lookupTree, int splitNum)
	{
		// When the name has too few segments to decide, for example a bare "Foo" shared by two
		// packages, the else branch throws the ambiguous name exception.
		sif("classNameSplitLength" + " > " + (splitNum - 1));
		sswitch("classNameSplit[classNameSplitLength - " + splitNum + "]");
		for (Map.Entry<String, NameTree<MofClass>> eachEntry : lookupTree.getChildren().entrySet())
		{
			String name = eachEntry.getKey();
			NameTree<MofClass> child = eachEntry.getValue();
			scase("\"" + name + "\"");
			{
				if (child.isAmbiguous()) emitNestedClassLookup(child, splitNum + 1);
				else ecaseReturn(_jmi.type(child.getObject()) + ".class");
			}
			classNameCount++;
		}
		eswitch();
		pelse();
		line("throwAmbiguousClassNameException(classNameSplit);");
		eif();
		// The two unindents pair with the indentation opened by the enclosing case and switch, so
		// the emitted source stays aligned after the nested block.
		unindent();
		unindent();
	}

	/**
	 * Emits the thrower used by both name lookups; the message includes the split name via
	 * Arrays.deepToString.
	 */
	private void emitAmbiguousNameThrow()
	{
		println();
		line("public void throwAmbiguousClassNameException (String[] classNameSplit)");
		sblock();
		line("throw new com.elredor.generalStore.model.MDFAmbiguousClassNameException(\"The class name is ambiguous. It has to be more qualified. \" + Arrays.deepToString(classNameSplit));");
		eblock();
	}

	/**
	 * Same lookup as emitClassLookupByName, but each case returns the class proxy type, the JMI
	 * type name plus "Class", and counting uses its own counter.
	 */
	private void emitClassClassLookupByName()
	{
		NameTree<MofClass> lookupTree = new NameTree<MofClass>();
		for (MofClass cls : getGenerator().getAllClasses()) lookupTree.add(cls, JMIUtil.getQualifiedNameAsRevertedArray(cls), 0);
		emitClassClassLookupChunk(0, lookupTree.getChildren().entrySet().iterator());
	}

	private int classClassNameCount = 0;
	private void emitClassClassLookupChunk(int level, Iterator<Map.Entry<String, NameTree<MofClass>>> children)
	{
		if (level == 0)
		{
			line("public Class<? extends " + MDFClass.class.getCanonicalName() + "<?>> internalGetClassClass4LocalName" + " (String className)");
			sblock();
			line("String[] classNameSplit = className.split(\"\\\\.\");");
		}
		else
		{
			line("public Class<? extends " + MDFClass.class.getCanonicalName() + "<?>> internalGetClassClass4LocalName_" + level + "(String[] classNameSplit)");
			sblock();
		}
		line("int classNameSplitLength = classNameSplit.length;");

		classClassNameCount = 0;
		sswitch("classNameSplit[classNameSplitLength - 1]");
		while (children.hasNext())
		{
			Map.Entry<String, NameTree<MofClass>> eachEntry = children.next();
			String name = eachEntry.getKey();
			NameTree<MofClass> child = eachEntry.getValue();
			scase("\"" + name + "\"");
			{
				if (child.isAmbiguous())
					emitNestedClassClassLookup(child, 2);
				else
					ecaseReturn(_jmi.type(child.getObject()) + "Class.class");
			}
			classClassNameCount++;
			if (classClassNameCount > 800)
			{
				// Continue the lookup in a follow-up method to keep the generated method small.
				eswitch();

				String method = "internalGetClassClass4LocalName_" + (level + 1);
				line("return " + method + "(classNameSplit);");
				eblock();
				line("");

				emitClassClassLookupChunk(level + 1, children);
			}
		}
		if (level == 0)
		{
			eswitch();
			line("return null;");
			eblock();
		}
	}

	private void emitNestedClassClassLookup(NameTree<MofClass> lookupTree, int splitNum)
	{
		sif("classNameSplitLength" + " > " + (splitNum - 1));
		sswitch("classNameSplit[classNameSplitLength - " + splitNum + "]");
		for (Map.Entry<String, NameTree<MofClass>> eachEntry : lookupTree.getChildren().entrySet())
		{
			String name = eachEntry.getKey();
			NameTree<MofClass> child = eachEntry.getValue();
			scase("\"" + name + "\"");
			{
				if (child.isAmbiguous()) emitNestedClassClassLookup(child, splitNum + 1);
				else ecaseReturn(_jmi.type(child.getObject()) + "Class.class");
			}
			classClassNameCount++;
		}
		eswitch();
		pelse();
		line("throwAmbiguousClassNameException(classNameSplit);");
		eif();
		unindent();
		unindent();
	}

	/**
	 * With namespace support the qualified name is looked up per namespace URI; otherwise one flat
	 * map keyed by short name serves every URI.
	 */
	private void emitQualifiedNameLookup()
	{
		if (_jmi.isNamespaceSupport())
		{
			emitNamespaceShortNameMap();
		}
		else
		{
			emitShortNameMap();
		}
	}

	private void emitShortNameMap()
	{
		println();
		line("private static Map<String, String> _short2QualifiedName;");

		println();
		line("private void initShort2QualifiedName()");
		sblock();
		line("_short2QualifiedName = new HashMap<>();");
		for (MofClass clazz : getGenerator().getAllClasses())
		{
			// Keys are simple class names, so if two classes share a name the later put replaces
			// the earlier in the generated map.
			line("_short2QualifiedName.put(\"" + clazz.getName() + "\",\"" + MDFObjectUtil.getMofPackagePath(clazz) + "\");" );
		}
		eblock();

		println();
		line("public String internalGetQualifiedName(String nsURI, String shortName)");
		sblock();
		// The map is built lazily on the first call and then kept in a static field shared by all
		// reader instances.
		sif("_short2QualifiedName == null");
			line("initShort2QualifiedName();");
		eif();
		line("return _short2QualifiedName.get(shortName);");
		eblock();
	}

	private void emitNamespaceShortNameMap()
	{
		// A TreeMap sorts URIs, so the generated local variables nsURI0, nsURI1 and so on follow
		// URI order and stay stable between runs.
		Map<String, List<MofClass>> allURIs = new TreeMap<String, List<MofClass>>();
		for (MofClass clazz : getGenerator().getAllClasses())
		{
			String nsURI = MDFObjectUtil.getNsURI(clazz);
			List<MofClass> classesSet = allURIs.get(nsURI);
			if (classesSet == null)
			{
				classesSet = new ArrayList<MofClass>();
				allURIs.put(nsURI, classesSet);
			}
			classesSet.add(clazz);
		}

		println();
		line("private static Map<String, Map<String,String>> _nsURI2nsMap;");

		println();
		line("private void initURI2nsMap()");
		sblock();
		line("_nsURI2nsMap = new HashMap<>();");
		int counter = 0;
		for (Map.Entry<String, List<MofClass>> nsuriEntry : allURIs.entrySet())
		{
			String uri = nsuriEntry.getKey();
			// Local variable names only need to be unique within the init method, so a running
			// counter suffices.
			String shortName2FullMap = "nsURI" + (counter++);
			line("Map<String,String> " + shortName2FullMap + " = new HashMap<>();");
			line("_nsURI2nsMap.put(\"" + uri + "\"," + shortName2FullMap + ");" );

			List<MofClass> classesSet = nsuriEntry.getValue();
			for (MofClass clazz : classesSet)
			{
				line(shortName2FullMap + ".put(\"" + clazz.getName() + "\",\"" + MDFObjectUtil.getMofPackagePath(clazz) + "\");" );
			}
		}
		eblock();

		println();
		line("public String internalGetQualifiedName(String nsURI, String shortName)");
		sblock();
		sif("_nsURI2nsMap == null");
			line("initURI2nsMap();");
		eif();
		line("Map<String,String> shortName2Qualified = _nsURI2nsMap.get(nsURI);");
		sif("shortName2Qualified != null");
			line("return shortName2Qualified.get(shortName);");
		eif();
		line("return null;");
		eblock();
	}

	/**
	 * Without namespace support nsURI is ignored and the generated method falls back to the
	 * name-tree lookup by short name, which may throw on an ambiguous name.
	 */
	private void emitClassClassByNamespace()
	{
		if (_jmi.isNamespaceSupport())
		{
			Map<String, List<MofClass>> allURIs = new TreeMap<String, List<MofClass>>();
			for (MofClass clazz : getGenerator().getAllClasses())
			{
				String nsURI = MDFObjectUtil.getNsURI(clazz);
				List<MofClass> classesSet = allURIs.get(nsURI);
				if (classesSet == null)
				{
					classesSet = new ArrayList<MofClass>();
					allURIs.put(nsURI, classesSet);
				}
				classesSet.add(clazz);
			}

			println();
			line("private static Map<String, Map<String,Class<? extends MDFClass<?>>>> _nsURI2ClassClass;");

			println();
			line("private void initNsURI2ClassClass()");
			sblock();
			line("_nsURI2ClassClass = new HashMap<>();");
			int counter = 0;
			for (Map.Entry<String, List<MofClass>> nsuriEntry : allURIs.entrySet())
			{
				String uri = nsuriEntry.getKey();
				String shortName2ClassClassMap = "nsURI" + (counter++);
				line("Map<String,Class<? extends MDFClass<?>>> " + shortName2ClassClassMap + " = new HashMap<>();");
				line("_nsURI2ClassClass.put(\"" + uri + "\"," + shortName2ClassClassMap + ");" );

				List<MofClass> classesSet = nsuriEntry.getValue();
				for (MofClass clazz : classesSet)
				{
					line(shortName2ClassClassMap + ".put(\"" + clazz.getName() + "\"," + _jmi.type(clazz) + "Class.class);" );
				}
			}
			eblock();
		}

		println();
		line("public Class<? extends MDFClass<?>> internalGetClassClass(String nsURI, String shortName)");
		sblock();
		if (_jmi.isNamespaceSupport())
		{
			sif("_nsURI2ClassClass == null");
				line("initNsURI2ClassClass();");
			eif();
			line("Map<String,Class<? extends MDFClass<?>>> shortName2ClassClass = _nsURI2ClassClass.get(nsURI);");
			sif("shortName2ClassClass != null");
				line("return shortName2ClassClass.get(shortName);");
			eif();
			line("return null;");
		}
		else
		{
			line("return internalGetClassClass4LocalName(shortName);");
		}
		eblock();
	}

	/**
	 * Same structure as emitClassClassByNamespace but maps to the JMI object classes; an unknown
	 * URI or short name yields null in the namespace variant.
	 */
	private void emitClassByNamespace()
	{
		if (_jmi.isNamespaceSupport())
		{
			Map<String, List<MofClass>> allURIs = new TreeMap<String, List<MofClass>>();
			for (MofClass clazz : getGenerator().getAllClasses())
			{
				String nsURI = MDFObjectUtil.getNsURI(clazz);
				List<MofClass> classesSet = allURIs.get(nsURI);
				if (classesSet == null)
				{
					classesSet = new ArrayList<MofClass>();
					allURIs.put(nsURI, classesSet);
				}
				classesSet.add(clazz);
			}

			println();
			line("private static Map<String, Map<String,Class<? extends MDFObject>>> _nsURI2Class;");

			println();
			line("private void initNsURI2Class()");
			sblock();
			line("_nsURI2Class = new HashMap<>();");
			int counter = 0;
			for (Map.Entry<String, List<MofClass>> nsuriEntry : allURIs.entrySet())
			{
				String uri = nsuriEntry.getKey();
				String shortName2ClassMap = "nsURI" + (counter++);
				line("Map<String,Class<? extends MDFObject>> " + shortName2ClassMap + " = new HashMap<>();");
				line("_nsURI2Class.put(\"" + uri + "\"," + shortName2ClassMap + ");" );

				List<MofClass> classesSet = nsuriEntry.getValue();
				for (MofClass clazz : classesSet)
				{
					line(shortName2ClassMap + ".put(\"" + clazz.getName() + "\"," + _jmi.type(clazz) + ".class);" );
				}
			}
			eblock();
		}

		println();
		line("public Class<? extends MDFObject> internalGetClass(String nsURI, String shortName)");
		sblock();
		if (_jmi.isNamespaceSupport())
		{
			sif("_nsURI2Class == null");
				line("initNsURI2Class();");
			eif();
			line("Map<String,Class<? extends MDFObject>> shortName2Class = _nsURI2Class.get(nsURI);");
			sif("shortName2Class != null");
				line("return shortName2Class.get(shortName);");
			eif();
			line("return null;");
		}
		else
		{
			line("return internalGetClass4LocalName(shortName);");
		}
		eblock();
	}
}
