package ru.jallezo.mdf.generator.jmi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.Attribute;
import javax.jmi.model.Classifier;
import javax.jmi.model.DataType;
import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MultiplicityType;
import javax.jmi.model.Namespace;
import javax.jmi.model.Reference;
import javax.jmi.model.ScopeKindEnum;
import javax.jmi.model.StructuralFeature;
import javax.jmi.model.StructureField;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;
import javax.jmi.model.TypedElement;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.generator.GGenException;
import ru.jallezo.mdf.generator.GenMM;
import ru.jallezo.mdf.generator.NameUtil;
import ru.jallezo.mdf.generator.impl.CommonState;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;

/**
 * Base of all writers of the code generator. A writer made for a file collects the code in a
 * buffer and writes it into the file on {@link #close()}; a writer made from a
 * {@link CommonState} writes into the buffer of the writer that made the state, at its current
 * indentation, so that several writers can fill one file. Besides the primitives that write code
 * (lines, blocks, if, for, switch ...) it offers the names and types that the generated code
 * uses for the elements of the metamodel.
 */
public class GenMMInterfaceWriter implements Constants
{
	/** Indentation of one level. */
	private static final String INDENT = "    ";

	/** Line separator of the generated files. */
	private static final String NL = "\n";

	/**
	 * The JMI helper of the current generation run. It is static because some writers need it
	 * before their constructor has run (for their file name).
	 */
	protected static JMIUtil _jmi;

	/** The generator that drives this writer. */
	protected GenMM _generator;

	/** The buffer of the file that is written. */
	protected StringBuilder _charArray;

	/** Counter for names of loop variables, shared by all writers of one file. */
	protected AtomicInteger _iterNum;

	/** Current indentation level, shared by all writers of one file. */
	protected AtomicInteger _indentLevel;

	/** The file the buffer goes to, or null for a writer made from a state. */
	private final File _file;

	/**
	 * Filter for {@link GenMMInterfaceWriter#getAllSuperTypes(MofClass, ITypesFilter)}.
	 */
	public interface ITypesFilter
	{
		/**
		 * @return true if the type belongs to the result
		 */
		boolean shouldAddType(MofClass type);
	}

	/**
	 * A writer for a new file.
	 *
	 * @param generator the generator
	 * @param packageName the Java package of the file; the file goes to the folder of the package
	 *            below the output folder of the generator
	 * @param fileName the name of the file
	 * @param jmi the JMI helper
	 */
	public GenMMInterfaceWriter(GenMM generator, String packageName, String fileName, JMIUtil jmi) throws IOException
	{
		_generator = generator;
		_jmi = jmi;
		_charArray = new StringBuilder();
		_iterNum = new AtomicInteger();
		_indentLevel = new AtomicInteger();
		File folder = generator.getOutputDirectory();
		if (packageName != null && !packageName.isEmpty())
		{
			folder = new File(folder, packageName.replace('.', File.separatorChar));
		}
		if (!folder.isDirectory() && !folder.mkdirs())
		{
			throw new IOException("Could not create folder " + folder);
		}
		_file = new File(folder, fileName);
	}

	/**
	 * A writer that continues the file of the writer that made the state.
	 */
	public GenMMInterfaceWriter(CommonState state)
	{
		_generator = state.getGenerator();
		_jmi = state.getJmi();
		_charArray = state.getCharArray();
		_iterNum = state.getIterNum();
		_indentLevel = state.getIndentLevel();
		_file = null;
	}

	public GenMM getGenerator()
	{
		return _generator;
	}

	// ---------------------------------------------------------------- writing

	private void text(String s)
	{
		_charArray.append(s);
	}

	/**
	 * True while the current line has no text yet. The buffer tells it, so writers that share the
	 * buffer agree.
	 */
	private boolean lineStart()
	{
		return _charArray.length() == 0 || _charArray.charAt(_charArray.length() - 1) == '\n';
	}

	private void indentation()
	{
		if (lineStart())
		{
			for (int i = 0; i < _indentLevel.get(); i++)
			{
				text(INDENT);
			}
		}
	}

	/**
	 * Writes text at the current position of the line.
	 */
	protected void print(Object s)
	{
		text(String.valueOf(s));
	}

	/**
	 * Ends the current line.
	 */
	protected void println()
	{
		text(NL);
	}

	/**
	 * Writes text at the current position and ends the line.
	 */
	protected void println(Object s)
	{
		print(s);
		println();
	}

	/**
	 * Starts a line: writes the indentation.
	 */
	protected void sline()
	{
		indentation();
	}

	/**
	 * Starts a line with the text; the line stays open.
	 */
	protected void sline(Object s)
	{
		indentation();
		print(s);
	}

	/**
	 * Writes a whole line at the current indentation; a StringBuffer printed is emptied for the caller's next line.
	 */
	protected void line(Object s)
	{
		if (!lineStart())
		{
			println();
		}
		sline(s);
		println();
		if (s instanceof StringBuffer)
		{
			((StringBuffer) s).setLength(0);
		}
	}

	/**
	 * Writes a line comment.
	 */
	protected void cline(String s)
	{
		line("// " + s);
	}

	/**
	 * Writes a line one level less indented and stays there (e.g. the end of an initializer).
	 */
	protected void uline(String s)
	{
		unindent();
		line(s);
	}

	protected void indent()
	{
		_indentLevel.incrementAndGet();
	}

	protected void unindent()
	{
		if (_indentLevel.get() > 0)
		{
			_indentLevel.decrementAndGet();
		}
	}

	/** Opens a block. */
	protected void sblock()
	{
		line("{");
		indent();
	}

	/** Closes a block. */
	protected void eblock()
	{
		unindent();
		line("}");
	}

	/** Writes an empty block (body of a method that does nothing). */
	protected void block()
	{
		line("{");
		line("}");
	}

	/** Opens an if block. */
	protected void sif(String condition)
	{
		line("if (" + condition + ")");
		sblock();
	}

	/** Closes an if (or else) block. */
	protected void eif()
	{
		eblock();
	}

	/** Closes the if block and opens an else-if block. */
	protected void selseIf(String condition)
	{
		eblock();
		line("else if (" + condition + ")");
		sblock();
	}

	/**
	 * Writes an if at the current position of the line (after an "else " started with
	 * {@link #sline(Object)}) and opens its block.
	 */
	protected void pelseIf(String condition)
	{
		println("if (" + condition + ")");
		sblock();
	}

	/** Closes the if block and opens the else block. */
	protected void pelse()
	{
		eblock();
		line("else");
		sblock();
	}

	/** Opens a for block. */
	protected void sfor(String head)
	{
		line("for (" + head + ")");
		sblock();
	}

	protected void efor()
	{
		eblock();
	}

	/** Opens a for-each loop over a collection. */
	protected void sforeach(String collection, String elementType, String variable)
	{
		sfor(elementType + " " + variable + " : " + collection);
	}

	protected void eforeach()
	{
		eblock();
	}

	/** Opens a switch. */
	protected void sswitch(String expression)
	{
		line("switch (" + expression + ")");
		sblock();
	}

	protected void eswitch()
	{
		eblock();
	}

	/** Opens a case of a switch. */
	protected void scase(String label)
	{
		line("case " + label + ":");
		indent();
	}

	/** Ends a case with a break. */
	protected void ecase()
	{
		line("break;");
		unindent();
	}

	/** Ends a case by returning the value. */
	protected void ecaseReturn(String value)
	{
		line("return " + value + ";");
		unindent();
	}

	protected void sDefaultCase()
	{
		line("default:");
		indent();
	}

	/** Ends the default case, the last of a switch. */
	protected void eDefaultCase()
	{
		unindent();
	}

	/** Marks the next method as overriding. */
	protected void override()
	{
		line("@Override");
	}

	/** Empties a buffer for the next piece of code. */
	protected void clearBuf(StringBuffer buf)
	{
		buf.setLength(0);
	}

	/** Writes the head of a generated file. */
	protected void prolog()
	{
		line("// Generated by the MDF code generator from the metamodel. Do not edit: changes are lost on the next run.");
		println();
	}

	/**
	 * Writes the annotation of the element as Javadoc (nothing if it has none).
	 */
	protected void writeComment(ModelElement element)
	{
		String annotation = element.getAnnotation();
		if (annotation == null || annotation.trim().isEmpty())
		{
			return;
		}
		line("/**");
		for (String l : annotation.replace("*/", "* /").split("\r?\n"))
		{
			line(" * " + l);
		}
		line(" */");
	}

	/**
	 * Fails generation if the condition does not hold.
	 */
	protected void assertTrue(String message, boolean condition)
	{
		if (!condition)
		{
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Writes the buffer into the file of this writer. A writer made from a state has no file of
	 * its own; its code goes out with the writer that made the state.
	 */
	public void close() throws IOException
	{
		if (_file == null)
		{
			return;
		}
		if (!lineStart())
		{
			println();
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(_file), StandardCharsets.UTF_8))
		{
			out.append(_charArray);
		}
	}

	// ---------------------------------------------------------------- names and types

	/**
	 * The name of the element in the generated code (the javax.jmi.substituteName tag overrides
	 * the model name).
	 */
	protected static String getName(ModelElement element)
	{
		return JMIUtil.getName(element);
	}

	/**
	 * The name from which the implementation class of the element is named.
	 */
	protected static String getName(JMIUtil jmi, ModelElement element)
	{
		return JMIUtil.getName(element);
	}

	protected static String name(ModelElement element)
	{
		return JMIUtil.getName(element);
	}

	/** The namespace that contains the element. */
	protected static Namespace container(ModelElement element)
	{
		return element.getContainer();
	}

	/** The namespace that contains the container of the element. */
	protected static Namespace outerOfContainer(ModelElement element)
	{
		return element.getContainer().getContainer();
	}

	/** The Java type (interface) of a classifier. */
	protected String type(Classifier classifier)
	{
		return _jmi.type(classifier);
	}

	/** The Java type of an attribute. */
	protected String type(Attribute attribute)
	{
		return _jmi.type(attribute);
	}

	/** The Java type of a field of a struct. */
	protected String type(StructureField field)
	{
		return _jmi.type(field.getType());
	}

	/** The primitive Java type of a field of a struct. */
	protected static String scalarType(StructureField field)
	{
		return JMIUtil.scalarType(field.getType());
	}

	/**
	 * The type of a single value of the feature: the primitive type for a single (1..1) attribute
	 * of a primitive data type, else the Java type.
	 */
	protected String scalarOrDualType(TypedElement element)
	{
		Classifier type = JMIUtil.dereference(element.getType());
		if (element instanceof Attribute && JMIUtil.isSingle((Attribute) element) && JMIUtil.isDualType(type))
		{
			return JMIUtil.scalarType(type);
		}
		return _jmi.type(type);
	}

	/**
	 * The type that a value of the feature is cast to in the generated code to reach the
	 * generated internal methods: the implementation class for a class, else the Java type.
	 */
	protected String castedType(TypedElement element)
	{
		Classifier type = JMIUtil.dereference(element.getType());
		if (type instanceof MofClass)
		{
			return _jmi.implType(type);
		}
		return _jmi.type(type);
	}

	/** The collection interface of a multi-valued feature. */
	protected String colType(TypedElement element)
	{
		return JMIUtil.javaCollectionInterface(_jmi.type(element.getType()), multiplicity(element));
	}

	private static MultiplicityType multiplicity(TypedElement element)
	{
		if (element instanceof AssociationEnd)
		{
			return ((AssociationEnd) element).getMultiplicity();
		}
		return ((StructuralFeature) element).getMultiplicity();
	}

	/** An expression cast to the Java type of the classifier. */
	protected String cast(Classifier type, String expression)
	{
		return "((" + _jmi.type(type) + ") " + expression + ")";
	}

	/** Upper bound of the multiplicity (-1 for unbounded). */
	protected static int upper(TypedElement element)
	{
		return JMIUtil.upper(element);
	}

	protected static boolean isOrdered(TypedElement element)
	{
		return JMIUtil.isOrdered(element);
	}

	protected static boolean isUnique(TypedElement element)
	{
		return JMIUtil.isUnique(element);
	}

	/**
	 * True if the values of the feature are parts of the object: for an association end, if it is
	 * the composite end; for a reference, if the end of its own class is composite; for an
	 * attribute, if its type is a class.
	 */
	protected static boolean isComposite(ModelElement feature)
	{
		if (feature instanceof AssociationEnd)
		{
			return AggregationKindEnum.COMPOSITE == ((AssociationEnd) feature).getAggregation();
		}
		if (feature instanceof Reference)
		{
			AssociationEnd exposed = JMIUtil.oppositeEnd(((Reference) feature).getReferencedEnd());
			return exposed != null && AggregationKindEnum.COMPOSITE == exposed.getAggregation();
		}
		if (feature instanceof Attribute)
		{
			return JMIUtil.dereference(((Attribute) feature).getType()) instanceof MofClass;
		}
		return false;
	}

	/** True if the data type of the attribute is declared in the class of the attribute. */
	protected static boolean isInnerDataType(Attribute attribute)
	{
		Classifier type = JMIUtil.dereference(attribute.getType());
		return type instanceof DataType && type.getContainer() == attribute.getContainer();
	}

	/** True if the data type is declared in a class (not in a package). */
	protected static boolean isDataTypeInner(ModelElement dataType)
	{
		return dataType.getContainer() instanceof MofClass;
	}

	/** The field of the generated class that holds the value of the element. */
	protected String vname(ModelElement element)
	{
		return "_" + _jmi.genName(element);
	}

	/** The field of the generated class for a name. */
	protected static String vname(String name)
	{
		return "_" + name;
	}

	/** The expression that reads the stored value of the element. */
	protected String vnameValue(ModelElement element)
	{
		return vname(element);
	}

	/** The expression that reads the stored value of a relation end without resolving proxies. */
	protected String vnameInternalValue(ModelElement element)
	{
		return vname(element);
	}

	/**
	 * The statement (without semicolon) that stores a value in the field of the element.
	 *
	 * @param replacesProxy true where the stored value may be a proxy that the new value replaces
	 */
	protected String vnameAssignment(ModelElement element, String value, boolean replacesProxy)
	{
		return vname(element) + " = " + value;
	}

	/** The qualified role name of an association end in the generated feature switches. */
	protected static String getRefName(AssociationEnd end)
	{
		return JMIUtil.getName(end);
	}

	/**
	 * The fully qualified name of an association end ("association interface.end") under which it
	 * is reached reflectively, or null if no reference exposes it.
	 */
	protected String getRefNameFullyQualified(AssociationEnd end)
	{
		if (JMIUtil.referenceTo(end) == null)
		{
			return null;
		}
		return _jmi.type((javax.jmi.model.Association) end.getContainer()) + "." + getName(end);
	}

	// ---------------------------------------------------------------- type hierarchy

	/** The direct supertypes. */
	protected static List superTypes(GeneralizableElement element)
	{
		return element.getSupertypes();
	}

	/**
	 * The class and all its supertypes (direct and indirect) that the filter accepts (all without
	 * filter), the class first.
	 */
	public static Set<MofClass> getAllSuperTypes(MofClass cls, ITypesFilter filter)
	{
		Set<MofClass> visited = new LinkedHashSet<MofClass>();
		collectSuperTypes(cls, visited);
		Set<MofClass> result = new LinkedHashSet<MofClass>();
		for (MofClass type : visited)
		{
			if (filter == null || filter.shouldAddType(type))
			{
				result.add(type);
			}
		}
		return result;
	}

	private static void collectSuperTypes(MofClass cls, Set<MofClass> result)
	{
		if (!result.add(cls))
		{
			return;
		}
		for (Object superType : cls.getSupertypes())
		{
			collectSuperTypes((MofClass) superType, result);
		}
	}

	/**
	 * The class and all classes of the metamodel that have it as supertype (direct or indirect)
	 * and that the filter accepts (all without filter).
	 */
	protected Set<MofClass> getAllSubTypes(MofClass cls, ITypesFilter filter)
	{
		Set<MofClass> result = new LinkedHashSet<MofClass>();
		for (MofClass candidate : _generator.getAllClasses())
		{
			if (getAllSuperTypes(candidate, null).contains(cls) && (filter == null || filter.shouldAddType(candidate)))
			{
				result.add(candidate);
			}
		}
		return result;
	}

	/**
	 * The classes whose features the implementation class that the class's implementation extends
	 * already implements: the first supertype with all its supertypes (empty without supertype or
	 * without implementation hierarchy).
	 */
	protected Set<MofClass> extendedClass(MofClass cls)
	{
		List<?> supertypes = cls.getSupertypes();
		if (supertypes.isEmpty() || !_jmi.isImplHierarchieEnabled())
		{
			return new LinkedHashSet<MofClass>();
		}
		return getAllSuperTypes((MofClass) supertypes.get(0), null);
	}

	/**
	 * The class and its supertypes whose features the implementation of the class must implement
	 * itself: all but the already implemented ones.
	 */
	protected Set<MofClass> utilNotImpl(MofClass cls, Set<MofClass> implemented)
	{
		Set<MofClass> result = getAllSuperTypes(cls, null);
		result.removeAll(implemented);
		return result;
	}

	/** The count of stored (not volatile, not derived) boolean attributes of the class and its supertypes on the scope. */
	protected int getAllNonVolatileBooleanAttributesCount(MofClass cls, ScopeKindEnum scope)
	{
		int count = 0;
		for (MofClass type : getAllSuperTypes(cls, null))
		{
			for (Object element : type.getContents())
			{
				if (element instanceof Attribute)
				{
					Attribute attr = (Attribute) element;
					if (attr.getScope() == scope && !attr.isDerived() && !attr.isVolatile() && JMIUtil.isBoolean(attr.getType())
							&& JMIUtil.isSingle(attr) && !_generator.isLazyFeature(attr))
					{
						count++;
					}
				}
			}
		}
		return count;
	}

	// ---------------------------------------------------------------- structs

	/** The fields of a struct (empty for other data types). */
	protected static List getFields(Namespace structure)
	{
		List<StructureField> fields = new ArrayList<StructureField>();
		for (Object element : structure.getContents())
		{
			if (element instanceof StructureField)
			{
				fields.add((StructureField) element);
			}
		}
		return fields;
	}

	protected static List fields(StructureType structure)
	{
		return getFields(structure);
	}

	/** "type1 name1, type2 name2 ..." for the fields of a struct. */
	protected String fieldsParamList(ModelElement structure)
	{
		StringBuilder b = new StringBuilder();
		for (Object field : getFields((Namespace) structure))
		{
			if (b.length() > 0)
			{
				b.append(", ");
			}
			b.append(_jmi.scalarOrObjectType(((StructureField) field).getType())).append(' ').append(getName((StructureField) field));
		}
		return b.toString();
	}

	/** "name1, name2 ..." for the fields of a struct. */
	protected String fieldsParamInvokeList(StructureType structure)
	{
		StringBuilder b = new StringBuilder();
		for (Object field : getFields(structure))
		{
			if (b.length() > 0)
			{
				b.append(", ");
			}
			b.append(getName((StructureField) field));
		}
		return b.toString();
	}

	/** Writes a check that throws a NullPointerException for a null variable. */
	protected void nullPointerExceptionControl(String variable)
	{
		sif(variable + " == null");
		line("throw new NullPointerException();");
		eif();
	}

	// ---------------------------------------------------------------- conversions

	private static String boxed(Classifier type)
	{
		return JMIUtil.objectPrimitiveType(type);
	}

	/**
	 * An Object expression turned into a value of the feature's type: unboxed for a single
	 * primitive attribute, else cast.
	 */
	protected String convertObjectToExpression(Attribute attribute, String expression)
	{
		Classifier type = JMIUtil.dereference(attribute.getType());
		if (JMIUtil.isSingle(attribute) && JMIUtil.isDualType(type))
		{
			return "((" + boxed(type) + ") " + expression + ")." + JMIUtil.scalarType(type) + "Value()";
		}
		return "((" + _jmi.type(type) + ") " + expression + ")";
	}

	/**
	 * An Object expression turned into a value of the type: unboxed for a primitive type, else
	 * cast.
	 */
	protected String convertObjectToExpression(Classifier type, String expression)
	{
		type = JMIUtil.dereference(type);
		if (JMIUtil.isDualType(type))
		{
			return "((" + boxed(type) + ") " + expression + ")." + JMIUtil.scalarType(type) + "Value()";
		}
		return "((" + _jmi.type(type) + ") " + expression + ")";
	}

	/**
	 * Like {@link #convertObjectToExpression(Classifier, String)}; a lazily stored value is read
	 * through the lazy feature first.
	 */
	protected String expandedConvertObjectToExpression(Classifier type, String expression, boolean lazy)
	{
		return convertObjectToExpression(type, lazy ? "resolveLazyFeature(" + expression + ")" : expression);
	}

	/** A value of the type turned into an Object: boxed for a primitive type. */
	protected String convertExpressionToObject(Classifier type, String expression)
	{
		type = JMIUtil.dereference(type);
		if (JMIUtil.isDualType(type))
		{
			return boxed(type) + ".valueOf(" + expression + ")";
		}
		return expression;
	}

	/** A value of the type as Object expression, left to autoboxing. */
	protected String convertExpressionToAutoBoxedObject(Classifier type, String expression)
	{
		return "((Object) " + expression + ")";
	}

	// ---------------------------------------------------------------- generated members

	/**
	 * Writes the members for an attribute: accessor and mutator by
	 * {@link #generateAttrAccessor(Attribute, MultiplicityType, String)} and
	 * {@link #generateAttrMutator(Attribute, MultiplicityType, String)}.
	 */
	protected void generateAttribute(Attribute attribute) throws GGenException
	{
		String type = isInnerDataType(attribute) ? _jmi.typeInnerDataType((DataType) JMIUtil.dereference(attribute.getType()))
				: _jmi.type(attribute.getType());
		generateAttrAccessor(attribute, attribute.getMultiplicity(), type);
		generateAttrMutator(attribute, attribute.getMultiplicity(), type);
	}

	/** Writes the declaration of the accessor of an attribute. */
	protected void generateAttrAccessor(Attribute attribute, MultiplicityType multiplicity, String type)
	{
		if (JMIUtil.isMultiple(multiplicity))
		{
			line("public " + JMIUtil.javaCollectionInterface(type, multiplicity) + " " + JMIUtil.accessor(attribute) + ";");
		}
		else
		{
			line("public " + (JMIUtil.isSingle(attribute) && JMIUtil.isDualType(attribute.getType()) ? scalarOrDualType(attribute) : type) + " "
					+ JMIUtil.accessor(attribute) + ";");
		}
	}

	/** Writes the declaration of the mutator of a single-valued changeable attribute. */
	protected void generateAttrMutator(Attribute attribute, MultiplicityType multiplicity, String type)
	{
		if (!JMIUtil.isMultiple(multiplicity) && attribute.isChangeable())
		{
			String paramType = JMIUtil.isSingle(attribute) && JMIUtil.isDualType(attribute.getType()) ? scalarOrDualType(attribute) : type;
			line("public void " + JMIUtil.mutator(attribute, paramType + " newValue") + ";");
		}
	}

	/**
	 * Writes the declarations for a reference: accessor, and the mutator of a single-valued
	 * changeable reference.
	 */
	protected void generateReference(Reference reference)
	{
		String type = _jmi.type(reference.getType());
		if (JMIUtil.isMultiple(reference))
		{
			line("public " + JMIUtil.javaCollectionInterface(type, reference) + " " + JMIUtil.accessor(reference) + ";");
		}
		else
		{
			line("public " + type + " " + JMIUtil.accessor(reference) + ";");
			if (reference.isChangeable())
			{
				line("public void " + JMIUtil.setter(JMIUtil.getName(reference), type + " newValue") + ";");
			}
		}
	}

	/**
	 * Writes the constructor of an implementation class, taking the outermost package.
	 *
	 * @param suffix the suffix of the class name ("Class" for class proxies)
	 */
	protected void generateConstructors(ModelElement element, String suffix)
	{
		line("public " + _jmi.nameOfClass(name(element), suffix) + "(" + ru.jallezo.mdf.impl.MDFOutermostPackageImpl.class.getCanonicalName()
				+ " repository)");
		sblock();
		line("super(repository);");
		eblock();
	}

	/** Writes mdfGetInterfaceClass, returning the interface of the element. */
	protected void mdfGetInterfaceClass(ModelElement element)
	{
		line("public Class mdfGetInterfaceClass()");
		sblock();
		line("return " + _jmi.javaInterfacePackage(container(element)) + "." + _jmi.nameOfInterface(element) + ".class;");
		eblock();
	}

	/** Writes the reflective base methods that the runtime classes leave to the generated class. */
	protected void refBaseObjectMethods(ModelElement element)
	{
		line("public java.util.Collection refVerify(boolean deepVerify)");
		sblock();
		line("return java.util.Collections.EMPTY_LIST;");
		eblock();
		line("public String mdfGetMofName()");
		sblock();
		line("return \"" + element.getName() + "\";");
		eblock();
		line("public javax.jmi.reflect.RefPackage refOutermostPackage()");
		sblock();
		line("return repository;");
		eblock();
		// the package object of the container (the repository for the outermost package)
		line("public javax.jmi.reflect.RefPackage refImmediatePackage()");
		sblock();
		line("return (javax.jmi.reflect.RefPackage) repository.getMetaObject(" + _jmi.type((javax.jmi.model.MofPackage) element.getContainer())
				+ "Package.class);");
		eblock();
	}

	/** Writes the operation invocation (class proxies write their own access by feature name). */
	protected void refFeaturedMethods(MofClass cls)
	{
		line("public Object refInvokeOperation(" + REF_OBJECT + " requestedOperation, java.util.List args)");
		sblock();
		line("return mdfInvokeOperation(((javax.jmi.model.ModelElement) requestedOperation).getName(), args);");
		eblock();
		line("public Object refInvokeOperation(String requestedOperation, java.util.List args)");
		sblock();
		line("return mdfInvokeOperation(requestedOperation, args);");
		eblock();
	}

	/**
	 * Opens the guarded change of an attribute: the change runs only if the runtime allows it and
	 * ends with {@link #emodifierAttribute()}.
	 */
	protected void smodifierAttribute(String attributeInfo, String oldValue, String newValue)
	{
		sif("operationStarted4Attribute(" + attributeInfo + ", " + oldValue + ", " + newValue + ")");
		line("try");
		sblock();
	}

	protected void emodifierAttribute()
	{
		eblock();
		line("finally");
		sblock();
		line("operationFinished();");
		eblock();
		eif();
	}

	/**
	 * Opens the guarded change of a relation (the runtime checks the access and throws if it is
	 * not allowed); ends with {@link #emodifierRelation()}.
	 */
	protected void smodifierRelation(String roleName, int index, String oldValue, String newValue)
	{
		line("operationStarted4Relation(" + roleName + ", " + index + ", " + oldValue + ", " + newValue + ");");
		line("try");
		sblock();
	}

	protected void emodifierRelation()
	{
		eblock();
		line("finally");
		sblock();
		line("operationFinished();");
		eblock();
	}

	/** The expression of the object that stands for the given one in the current time slice. */
	protected String genGetReferenceObjectForTimeSlice(String expression)
	{
		return "getReferenceObjectForTimeSlice(" + expression + ")";
	}

	/**
	 * Writes the linking of a new partner back to this object.
	 *
	 * @param elName the generated name of this object's end on the partner, or null if the
	 *            partner keeps no link back
	 * @param element the expression of the partner, cast to its implementation
	 * @param composite whether this object is the composite of the partner
	 * @param roleName the role constant of the relation
	 * @param checkNull whether the partner may be null
	 * @param prepareStatement a statement to run before the link, or null
	 * @param relationInfo the relation info through which this object owns the partner, or null
	 * @param thisEnd this object's end (null for an attribute)
	 * @param otherEnd the partner's end (null for an attribute)
	 * @param variable the variable that holds the partner
	 */
	protected void genRefThis(String elName, String element, boolean composite, String roleName, boolean checkNull,
			String prepareStatement, String relationInfo, AssociationEnd thisEnd, AssociationEnd otherEnd, String variable)
	{
		if (elName == null && !composite)
		{
			return;
		}
		if (checkNull)
		{
			sif(variable + " != null");
		}
		if (prepareStatement != null)
		{
			line(prepareStatement);
		}
		if (elName != null)
		{
			line(element + "." + JMIUtil.ref(elName, genGetReferenceObjectForTimeSlice("this")) + ";");
		}
		if (composite)
		{
			line(element + ".mdfSetElementOwner(" + genGetReferenceObjectForTimeSlice("this") + ", ("
					+ ru.jallezo.mdf.impl.MDFRelationInfo.class.getCanonicalName() + ") " + relationInfo + ");");
		}
		if (checkNull)
		{
			eif();
		}
	}

	/**
	 * Like
	 * {@link #genRefThis(String, String, boolean, String, boolean, String, String, AssociationEnd, AssociationEnd, String)}
	 * for a partner that is never null and needs no preparation.
	 */
	protected void genRefThis(String elName, String element, boolean composite, String roleName, String relationInfo, AssociationEnd thisEnd,
			AssociationEnd otherEnd, String variable)
	{
		genRefThis(elName, element, composite, roleName, false, null, relationInfo, thisEnd, otherEnd, variable);
	}

	/** Like {@link #genUnrefThis(String, String, boolean, String, boolean)} without null check. */
	protected void genUnrefThis(String elName, String element, boolean composite, String roleName)
	{
		genUnrefThis(elName, element, composite, roleName, false);
	}

	/**
	 * Writes the unlinking of an old partner from this object.
	 *
	 * @param elName the generated name of this object's end on the partner, or null
	 * @param element the expression of the partner, cast to its implementation
	 * @param composite whether this object was the composite of the partner
	 * @param roleName the role constant of the relation
	 * @param checkNull whether the partner may be null
	 */
	protected void genUnrefThis(String elName, String element, boolean composite, String roleName, boolean checkNull)
	{
		if (elName == null && !composite)
		{
			return;
		}
		if (checkNull)
		{
			sif(element + " != null");
		}
		if (elName != null)
		{
			line(element + "." + JMIUtil.unref(elName, genGetReferenceObjectForTimeSlice("this")) + ";");
		}
		if (composite)
		{
			// only while this object owns the partner
			sif(element + ".mdfGetElementOwnerInternal() == " + genGetReferenceObjectForTimeSlice("this"));
			line(element + ".mdfSetElementOwner(null, (" + ru.jallezo.mdf.impl.MDFRelationInfo.class.getCanonicalName() + ") null);");
			eif();
		}
		if (checkNull)
		{
			eif();
		}
	}

	/**
	 * Writes the change documentation: the attributes of the class (and its supertypes) tagged as
	 * last-modification auto values are set after a change.
	 */
	protected void generateModificationDocumentation(MofClass cls)
	{
		for (MofClass type : getAllSuperTypes(cls, null))
		{
			for (Object element : type.getContents())
			{
				if (element instanceof Attribute && _generator.hasTag((Attribute) element, MDFTag.AUTO_VALUE_LAST_MODIFICATION))
				{
					Tag tag = _generator.getTag((Attribute) element, MDFTag.AUTO_VALUE_LAST_MODIFICATION);
					String value = tag.getValues().isEmpty() ? "" : String.valueOf(tag.getValues().get(0));
					sif("mdfNeedChangeDocumentation()");
					line("mdfSetAutoValueLastModification(\"" + getName((Attribute) element) + "\", \"" + value + "\");");
					eif();
				}
			}
		}
	}

	/**
	 * Writes the setting of the marker attributes after a change of the feature: each marker
	 * (e.g. "changed since") that the feature has gets set.
	 */
	protected void generateSetMarkerAttributes(ModelElement feature)
	{
		if (_generator.hasTag(feature, MDFTag.MARKER_ATTRIBUTE))
		{
			return;
		}
		for (GenMarkerAttributeTag tag : _generator.getMarkerAttributeTags())
		{
			if (getMarkerAttribute(feature, tag) != null)
			{
				line("mdfInternalSetMarkerAttributeForTagWithPropagation(\"" + getName(feature) + "\", "
						+ _jmi.getMarkerAttributeTagConstanfFullyQualified(tag) + ");");
			}
		}
	}

	/**
	 * Writes the propagation of a change of a marker attribute to the parent.
	 *
	 * @param value the expression of the new value of the marker
	 */
	protected void generatePropagateChangeMarkerChangeToParent(Attribute attribute, String value)
	{
		if (!_generator.hasTag(attribute, MDFTag.MARKER_ATTRIBUTE) || _generator.hasTag(attribute, MDFTag.STOP_PROPAGATE_MARKER_TO_PARENT))
		{
			return;
		}
		MarkerAttributeTag tag = ru.jallezo.mdf.generator.markerattributes.MofMarkerAttributeTagParser
				.parseTag(_generator.getTag(attribute, MDFTag.MARKER_ATTRIBUTE));
		line("mdfInternalPropagateMarkerAttributeChangeToParent(" + _jmi.getMarkerAttributeTagConstanfFullyQualified(tag) + ", " + value + ");");
	}

	/**
	 * The marker attribute that belongs to the feature for the tag: the attribute of the feature's
	 * class named after the feature followed by the marker, or null.
	 */
	protected Attribute getMarkerAttribute(ModelElement feature, MarkerAttributeTag tag)
	{
		MofClass owner;
		if (feature instanceof AssociationEnd)
		{
			owner = (MofClass) JMIUtil.oppositeEnd((AssociationEnd) feature).getType();
		}
		else
		{
			owner = (MofClass) feature.getContainer();
		}
		String markerName = getName(feature) + tag.getMarker();
		for (MofClass type : getAllSuperTypes(owner, null))
		{
			for (Object element : type.getContents())
			{
				if (element instanceof Attribute && getName((Attribute) element).equals(markerName)
						&& _generator.hasTag((Attribute) element, MDFTag.MARKER_ATTRIBUTE))
				{
					return (Attribute) element;
				}
			}
		}
		return null;
	}

	/**
	 * The marker tag of the metamodel with the marker (e.g. "DefaultMarker") if the attribute has
	 * a marker attribute for it, else null.
	 */
	protected GenMarkerAttributeTag getMarkerTagByMarker(Attribute attribute, String marker)
	{
		for (GenMarkerAttributeTag tag : _generator.getMarkerAttributeTags())
		{
			if (marker.equals(tag.getMarker()) && getMarkerAttribute(attribute, tag) != null)
			{
				return tag;
			}
		}
		return null;
	}

	/**
	 * Writes " = value;" for the initial value of the attribute into the buffer (the default of
	 * the type if the model gives none).
	 */
	protected void processInitValue(Attribute attribute, String initValue, StringBuffer buffer)
	{
		buffer.append(" = ").append(initialValueExpression(attribute, initValue)).append(';');
	}

	/** The initial value of the attribute as Object expression. */
	protected String getInitValueAsObject(Attribute attribute)
	{
		Classifier type = JMIUtil.dereference(attribute.getType());
		String expression = initialValueExpression(attribute, attribute.getInitialValue());
		return JMIUtil.isDualType(type) && JMIUtil.isSingle(attribute) ? convertExpressionToObject(type, expression) : expression;
	}

	private String initialValueExpression(Attribute attribute, String initValue)
	{
		Classifier type = JMIUtil.dereference(attribute.getType());
		boolean primitive = JMIUtil.isSingle(attribute) && JMIUtil.isDualType(type);
		if (JMIUtil.isMultiple(attribute))
		{
			return "null";
		}
		if (initValue == null || initValue.isEmpty())
		{
			if (!primitive)
			{
				return "null";
			}
			if (JMIUtil.isBoolean(type))
			{
				return "false";
			}
			return "(" + JMIUtil.scalarType(type) + ") 0";
		}
		if (JMIUtil.isString(type))
		{
			return "\"" + initValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
		}
		if (type instanceof javax.jmi.model.EnumerationType)
		{
			return _jmi.typeInnerDataType((DataType) type) + "." + NameUtil.getId3(JMIUtil.unprefixEnumLabel((DataType) type, initValue));
		}
		if (primitive)
		{
			if (JMIUtil.isLong(type))
			{
				return initValue + "L";
			}
			if (JMIUtil.isFloat(type))
			{
				return initValue + "F";
			}
			if (JMIUtil.isBoolean(type) || JMIUtil.isDouble(type) || JMIUtil.isInteger(type))
			{
				return initValue;
			}
			return "(" + JMIUtil.scalarType(type) + ") " + initValue;
		}
		return initValue;
	}

	/**
	 * The type whose instance the generated code creates for a value of the attribute: the
	 * implementation class of a class type, else the Java type.
	 */
	protected String attributeTypeCreationType(Attribute attribute)
	{
		return castedType(attribute);
	}

	/**
	 * Writes the start of an accessor in time slice mode: outside a shadow the value of the shadow
	 * (if there is one) is returned; the rest of the accessor runs under the time slice read lock
	 * and ends with {@link #generateRelaseTimeSliceLock()}.
	 */
	protected void generateShadowArtifactAccessor(Attribute attribute)
	{
		if (_jmi.isGenerateTimeSlice())
		{
			generateShadowArtifactAccessor(_jmi.type((MofClass) attribute.getContainer()), JMIUtil.accessor(attribute));
		}
	}

	/**
	 * The start of an accessor in time slice mode, as {@link #generateShadowArtifactAccessor(Attribute)}.
	 *
	 * @param type the type of the shadow
	 * @param call the call on the shadow that gives the value
	 */
	protected void generateShadowArtifactAccessor(String type, String call)
	{
		if (!_jmi.isGenerateTimeSlice())
		{
			return;
		}
		sif("repository.isTimeSliceActive()");
		line("checkTimeSliceTransaction(false);");
		sif("!isShadowObject()");
		line("aquireTimeSliceReadLock();");
		line(type + " shadow = (" + type + ") getShadowArtifact(this, false);");
		sif("shadow != null");
		line("releaseTimeSliceReadLock();");
		line("return shadow." + call + ";");
		eif();
		eif();
		eif();
		line("try");
		sblock();
	}

	/** Ends an accessor started with {@link #generateShadowArtifactAccessor(Attribute)}. */
	protected void generateRelaseTimeSliceLock()
	{
		if (!_jmi.isGenerateTimeSlice())
		{
			return;
		}
		eblock();
		line("finally");
		sblock();
		line("releaseTimeSliceReadLock();");
		eblock();
	}

	/**
	 * Writes the start of a mutator in time slice mode: outside a shadow the change goes to the
	 * shadow.
	 */
	protected void generateShadowArtifactAttributeMutator(Attribute attribute, String value)
	{
		if (!_jmi.isGenerateTimeSlice())
		{
			return;
		}
		String type = _jmi.type((MofClass) attribute.getContainer());
		sif("repository.isTimeSliceActive() && !isShadowObject()");
		line("checkTimeSliceTransaction(true);");
		line("((" + type + ") getShadowArtifact(this, true))." + JMIUtil.mutator(attribute, value) + ";");
		line("return;");
		eif();
	}

	/**
	 * Writes the start of a method in time slice mode: outside a shadow the call goes to the
	 * shadow.
	 *
	 * @param type the type of the shadow
	 * @param call the call on the shadow
	 */
	protected void generateShadowArtifactDelegator(String type, String call)
	{
		if (!_jmi.isGenerateTimeSlice())
		{
			return;
		}
		sif("repository.isTimeSliceActive() && !isShadowObject()");
		line("checkTimeSliceTransaction(true);");
		line("((" + type + ") getShadowArtifact(this, true))." + call + ";");
		line("return;");
		eif();
	}
}
