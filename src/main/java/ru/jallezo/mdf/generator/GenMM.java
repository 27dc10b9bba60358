package ru.jallezo.mdf.generator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.jmi.model.Association;
import javax.jmi.model.Attribute;
import javax.jmi.model.EnumerationType;
import javax.jmi.model.ModelElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofPackage;
import javax.jmi.model.Namespace;
import javax.jmi.model.StructureType;
import javax.jmi.model.Tag;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.generator.impl.GenMMImplAssociation;
import ru.jallezo.mdf.generator.impl.GenMMImplClassProxy;
import ru.jallezo.mdf.generator.impl.GenMMImplObject;
import ru.jallezo.mdf.generator.impl.GenMMImplPackage;
import ru.jallezo.mdf.generator.impl.GenMMImplRepository;
import ru.jallezo.mdf.generator.impl.GenMMImplStruct;
import ru.jallezo.mdf.generator.impl.GenMMImplXMIReaderSAX2;
import ru.jallezo.mdf.generator.impl.GenMMImplXMIWriterSAX2;
import ru.jallezo.mdf.generator.impl.GenStructuredSyncFactory;
import ru.jallezo.mdf.generator.jmi.GenMMAssociation;
import ru.jallezo.mdf.generator.jmi.GenMMClassProxy;
import ru.jallezo.mdf.generator.jmi.GenMMEnum;
import ru.jallezo.mdf.generator.jmi.GenMMObject;
import ru.jallezo.mdf.generator.jmi.GenMMPackage;
import ru.jallezo.mdf.generator.jmi.GenMMStruct;
import ru.jallezo.mdf.generator.jmi.JMIUtil;
import ru.jallezo.mdf.generator.markerattributes.GenMarkerAttributeTag;
import ru.jallezo.mdf.generator.markerattributes.MofMarkerAttributeTagParser;
import ru.jallezo.mdf.impl.XMI11MOF13ReaderDOM;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vellavex.utilities.Pair;

/**
 * The code generator for a metamodel: from the MOF model of a metamodel (an outermost package of
 * the MOF metamodel holding its packages, classes, associations and data types) it writes the
 * Java interfaces (class interfaces, class proxy interfaces, structs, exceptions) and the
 * implementation classes (objects, class proxies, associations, structs, repository, XMI reader
 * and writer, structured sync factory) into an output folder, each file in the folder of its
 * package.
 * <p>
 * The properties configure the names, as read by {@link JMIUtil} and the writers (impl.prefix,
 * impl.suffix, interfaces.prefix, interfaces.suffix, impl.repository.package,
 * impl.repository.name, gen.name.interface.object, gen.name.interface.file ...). Errors in the
 * metamodel that the writers find are collected and reported together at the end.
 */
public class GenMM
{
	/** Property: prefix of the Java packages of the metamodel. */
	public static final String PROPERTY_PACKAGE_PREFIX = "gen.package.prefix";

	/** Property: "false" switches off the time slice code. */
	public static final String PROPERTY_TIME_SLICE = "gen.timeSlice";

	/** Property: file to save the collection ids of the features to. */
	public static final String PROPERTY_COLLECTION_IDS_FILE = "gen.collectionIds.file";

	private final MDFOutermostPackage _repository;
	private final Properties _properties;
	private final File _outputDirectory;
	private final JMIUtil _jmi;
	private final List<String> _errors = new ArrayList<String>();
	/**
	 * For each class, the flag block and bit of each packed boolean attribute, filled through
	 * putBooleanAttributeBlockInfo.
	 */
	private final Map<MofClass, Map<Attribute, Pair<Integer, Integer>>> _booleanAttributeBlocks = new HashMap<MofClass, Map<Attribute, Pair<Integer, Integer>>>();

	/**
	 * These are computed on the first request and kept for the rest of the run, so later changes
	 * to the model are not seen.
	 */
	private Collection<MofPackage> _packages;
	private Collection<MofClass> _classes;
	private Set<Association> _associations;
	private Collection<EnumerationType> _enumerationTypes;
	private Collection<StructureType> _structureTypes;
	private Collection<GenMarkerAttributeTag> _markerAttributeTags;
	private Map<String, Set<String>> _linkedWithAttributeTargets;

	/**
	 * @param repository the outermost package that holds the MOF model of the metamodel
	 * @param properties the configuration
	 * @param outputDirectory the folder to write the sources into
	 */
	public GenMM(MDFOutermostPackage repository, Properties properties, File outputDirectory)
	{
		_repository = repository;
		_properties = properties;
		_outputDirectory = outputDirectory;
		_jmi = new JMIUtil(repository, properties, this);
		String prefix = properties.getProperty(PROPERTY_PACKAGE_PREFIX);
		if (prefix != null)
		{
			_jmi.setPackagePrefix(prefix);
		}
		// Time slice code is on unless the property is exactly "false"; a missing property or
		// "FALSE" leaves it on.
		_jmi.setGenerateTimeSlice(!"false".equals(properties.getProperty(PROPERTY_TIME_SLICE)));
	}

	/**
	 * Generates the sources of a metamodel.
	 *
	 * @param args the metamodel (MOF 1.3 in XMI 1.1), the properties file, the output folder
	 */
	public static void main(String[] args) throws Exception
	{
		// A wrong number of arguments ends the JVM with status 2 before anything is read.
		if (args.length != 3)
		{
			System.err.println("Usage: GenMM <metamodel.xmi> <generator.properties> <output folder>");
			System.exit(2);
		}
		MOFModelPackageImpl metamodel = new MOFModelPackageImpl();
		// The metamodel is read into a fresh MOF model package, which then serves as the
		// repository of the generator.
		new XMI11MOF13ReaderDOM().read(metamodel, new File(args[0]).toURI().toURL());
		Properties properties = new Properties();
		// try-with-resources closes the properties file even when loading fails.
		try (InputStream input = new FileInputStream(args[1]))
		{
			properties.load(input);
		}
		new GenMM(metamodel, properties, new File(args[2])).generate();
	}

	public String getProperty(String key)
	{
		return _properties.getProperty(key);
	}

	public Properties getProperties()
	{
		return _properties;
	}

	/**
	 * @return the folder the sources are written into
	 */
	public File getOutputDirectory()
	{
		return _outputDirectory;
	}

	/**
	 * @return the root elements of the MOF model (its outermost packages)
	 */
	public Collection<?> getRoots()
	{
		return _repository.getRoots();
	}

	/**
	 * Writes all sources of the metamodel.
	 *
	 * @throws GGenException if the metamodel has errors; the message lists them
	 */
	public void generate() throws IOException, GGenException
	{
		_jmi.resolveOutermostPackageName();
		MofPackage outermost = getOutermostPackage();
		// Without an outermost package, _jmi gets none, and the XMI reader and writer are not
		// written below.
		if (outermost != null)
		{
			_jmi.setOutermostPackage(outermost);
		}

		// The writers do their work in their constructors; the instances are not kept.
		for (MofClass cls : getAllClasses())
		{
			new GenMMObject(this, cls, _jmi);
			new GenMMClassProxy(this, cls, _jmi);
			new GenMMImplClassProxy(this, cls, _jmi);
			new GenMMImplObject(this, cls, _jmi);
		}
		for (StructureType struct : getAllStructureTypes())
		{
			// The extra true tells the struct writers that the struct is declared inside a class.
			boolean inClass = struct.getContainer() instanceof MofClass;
			if (inClass)
			{
				new GenMMStruct(this, struct, _jmi, true);
				new GenMMImplStruct(this, struct, _jmi, true);
			}
			else
			{
				new GenMMStruct(this, struct, _jmi);
				new GenMMImplStruct(this, struct, _jmi);
			}
		}
		for (Association association : getAllAssociations())
		{
			new GenMMAssociation(this, association, _jmi);
			new GenMMImplAssociation(this, association, _jmi);
		}
		for (EnumerationType enumeration : getAllEnumerationTypes())
		{
			new GenMMEnum(this, enumeration, _jmi, false);
			new GenMMEnum(this, enumeration, _jmi, true);
		}
		for (MofPackage mofPackage : getModelPackages())
		{
			new GenMMPackage(this, mofPackage, _jmi);
			// Only nested packages get a package implementation; a package without a container
			// gets only its interface.
			if (mofPackage.getContainer() != null)
			{
				new GenMMImplPackage(this, mofPackage, _jmi);
			}
		}
		// The repository implementation is written even when there is no outermost package.
		new GenMMImplRepository(this, _repository, _jmi);
		if (outermost != null)
		{
			new GenMMImplXMIReaderSAX2(this, _jmi, outermost);
			new GenMMImplXMIWriterSAX2(this, _repository, _jmi, outermost);
		}
		// The factory is written only if at least one association carries the structured sync tag.
		if (hasStructuredSync())
		{
			// the factory declares the package vi.mm.factory and the class SWCFactory itself
			new GenStructuredSyncFactory(this, "vi.mm.factory", "SWCFactory.java", _jmi);
		}
		// The path is relative to the output folder; without the property, no collection id file
		// is written.
		String collectionIdsFile = getProperty(PROPERTY_COLLECTION_IDS_FILE);
		if (collectionIdsFile != null)
		{
			_jmi.saveCollectionIds(new File(_outputDirectory, collectionIdsFile).getPath());
		}

		// Errors from addError fail the run only here, after every writer has run, so one run
		// lists all of them.
		if (!_errors.isEmpty())
		{
			throw new GGenException("The metamodel has errors:\n" + String.join("\n", _errors));
		}
	}

	/**
	 * @return the outermost package of the metamodel (not the primitive types), or null
	 */
	public MofPackage getOutermostPackage()
	{
		// The first model package with no container and no importers. Packages are ordered by
		// qualified name, so among several such packages the smallest name wins.
		for (MofPackage pkg : getModelPackages())
		{
			if (pkg.getContainer() == null && (pkg.getImporter() == null || pkg.getImporter().isEmpty()))
			{
				return pkg;
			}
		}
		return null;
	}

	/**
	 * @return the packages of the metamodel, without the package of the primitive types (which
	 *         are Java types)
	 */
	public Collection<MofPackage> getModelPackages()
	{
		List<MofPackage> result = new ArrayList<MofPackage>();
		for (MofPackage pkg : getAllPackages())
		{
			// The match ignores case, so "primitiveTypes" is dropped too.
			if (!"PrimitiveTypes".equalsIgnoreCase(pkg.getName()))
			{
				result.add(pkg);
			}
		}
		return result;
	}

	private boolean hasStructuredSync()
	{
		for (Association association : getAllAssociations())
		{
			if (hasTag(association, MDFTag.STRUCTURED_SYNC))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Records an error in the metamodel; generation goes on and fails at the end.
	 *
	 * @param pattern message in {@link MessageFormat} form
	 * @param arguments its arguments
	 */
	public void addError(String pattern, Object... arguments)
	{
		// The pattern follows MessageFormat: {n} refers to argument n, and a single quote must be
		// doubled to appear.
		_errors.add(MessageFormat.format(pattern, arguments));
	}

	// ---------------------------------------------------------------- elements of the model

	private void collect(Namespace namespace, Set<ModelElement> visited)
	{
		// visited doubles as the guard against cycles and shared namespaces: a namespace already
		// seen is not descended again.
		if (!visited.add(namespace))
		{
			return;
		}
		for (Object element : namespace.getContents())
		{
			if (element instanceof Namespace)
			{
				collect((Namespace) element, visited);
			}
			else if (element instanceof ModelElement)
			{
				// Leaf elements are recorded but not descended into.
				visited.add((ModelElement) element);
			}
		}
	}

	private Set<ModelElement> allElements()
	{
		// The comparator treats equal qualified names as equal, so of several elements with the
		// same name only the first one visited is kept.
		Set<ModelElement> elements = new TreeSet<ModelElement>(new ModelElementComparator());
		// A separate set by identity is used for visiting, because a name-ordered visited set
		// would skip a second namespace that has an already seen qualified name.
		Set<ModelElement> visited = new LinkedHashSet<ModelElement>();
		for (Object root : getRoots())
		{
			if (root instanceof Namespace)
			{
				collect((Namespace) root, visited);
			}
		}
		elements.addAll(visited);
		return elements;
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> elementsOf(Class<T> type)
	{
		List<T> result = new ArrayList<T>();
		// allElements walks the whole model on each call, so the getAll methods cache their
		// results.
		for (ModelElement element : allElements())
		{
			if (type.isInstance(element))
			{
				result.add((T) element);
			}
		}
		return result;
	}

	/**
	 * @return all packages of the model, ordered by qualified name
	 */
	public Collection<MofPackage> getAllPackages()
	{
		if (_packages == null)
		{
			_packages = elementsOf(MofPackage.class);
		}
		return _packages;
	}

	/**
	 * @return all classes of the model, ordered by qualified name
	 */
	public Collection<MofClass> getAllClasses()
	{
		if (_classes == null)
		{
			_classes = elementsOf(MofClass.class);
		}
		return _classes;
	}

	/**
	 * @return all associations of the model, ordered by qualified name
	 */
	public Set<Association> getAllAssociations()
	{
		if (_associations == null)
		{
			// A LinkedHashSet keeps the qualified-name order and gives fast membership tests.
			_associations = new LinkedHashSet<Association>(elementsOf(Association.class));
		}
		return _associations;
	}

	/**
	 * @return all enumeration types of the model, ordered by qualified name
	 */
	public Collection<EnumerationType> getAllEnumerationTypes()
	{
		if (_enumerationTypes == null)
		{
			_enumerationTypes = elementsOf(EnumerationType.class);
		}
		return _enumerationTypes;
	}

	/**
	 * @return all struct types of the model, ordered by qualified name
	 */
	public Collection<StructureType> getAllStructureTypes()
	{
		if (_structureTypes == null)
		{
			_structureTypes = elementsOf(StructureType.class);
		}
		return _structureTypes;
	}

	/**
	 * Adds all supertypes of the class (direct and indirect) to the set.
	 */
	public static void getAllSupertypes(MofClass cls, Set supertypes)
	{
		// Set.add returning false stops the recursion at a supertype already collected, so shared
		// supertypes are walked once and a cycle ends. The class itself is not added.
		for (Object superType : cls.getSupertypes())
		{
			if (supertypes.add(superType))
			{
				getAllSupertypes((MofClass) superType, supertypes);
			}
		}
	}

	// ---------------------------------------------------------------- tags

	/**
	 * @return the tags of the element that are MDF tags, by tag
	 */
	public Map<MDFTag, Tag> getTags(ModelElement element)
	{
		Map<MDFTag, Tag> result = new LinkedHashMap<MDFTag, Tag>();
		for (Object object : element.getTag())
		{
			Tag tag = (Tag) object;
			MDFTag mdfTag = MDFTag.valueOfTagId(tag.getTagId());
			// Tags with an unknown id are skipped; for a repeated MDF tag the first one wins.
			if (mdfTag != null && !result.containsKey(mdfTag))
			{
				result.put(mdfTag, tag);
			}
		}
		return result;
	}

	/**
	 * @return the tag of the element, or null
	 */
	public Tag getTag(ModelElement element, MDFTag mdfTag)
	{
		// When a tag repeats, the first match is returned.
		for (Object object : element.getTag())
		{
			Tag tag = (Tag) object;
			if (mdfTag.getTagName().equals(tag.getTagId()))
			{
				return tag;
			}
		}
		return null;
	}

	public boolean hasTag(ModelElement element, MDFTag mdfTag)
	{
		return getTag(element, mdfTag) != null;
	}

	/**
	 * @return true if the element has the tag with the boolean value (a tag without value counts
	 *         as true)
	 */
	public boolean hasTag(ModelElement element, MDFTag mdfTag, boolean value)
	{
		Tag tag = getTag(element, mdfTag);
		if (tag == null)
		{
			return false;
		}
		List<?> values = tag.getValues();
		// Only the first value counts, trimmed, with case ignored. Example: " TRUE " is true, and
		// "yes" is false.
		boolean tagValue = values.isEmpty() || Boolean.parseBoolean(String.valueOf(values.get(0)).trim());
		return tagValue == value;
	}

	/**
	 * @return true if the values of the feature are loaded on demand: it is tagged as lazy
	 *         feature, or all features are lazy by configuration
	 */
	public boolean isLazyFeature(ModelElement feature)
	{
		// The lazy-by-default configuration makes every feature lazy, whether it is tagged or not.
		return hasTag(feature, MDFTag.LAZY_FEATURE) || _jmi.isLazyFeaturesAsDefault();
	}

	/**
	 * @return the marker attribute tags of the metamodel (one per marker), in the order found
	 */
	public Collection<GenMarkerAttributeTag> getMarkerAttributeTags()
	{
		if (_markerAttributeTags == null)
		{
			// Keyed by marker; when several attributes use one marker, the first tag found in
			// class name order is kept.
			Map<String, GenMarkerAttributeTag> tags = new LinkedHashMap<String, GenMarkerAttributeTag>();
			for (MofClass cls : getAllClasses())
			{
				for (Object element : cls.getContents())
				{
					if (element instanceof Attribute)
					{
						Tag tag = getTag((Attribute) element, MDFTag.MARKER_ATTRIBUTE);
						if (tag != null)
						{
							GenMarkerAttributeTag markerTag = MofMarkerAttributeTagParser.parseTag(tag);
							if (!tags.containsKey(markerTag.getMarker()))
							{
								tags.put(markerTag.getMarker(), markerTag);
							}
						}
					}
				}
			}
			_markerAttributeTags = new ArrayList<GenMarkerAttributeTag>(tags.values());
		}
		return _markerAttributeTags;
	}

	/**
	 * @return the attributes that attributes tagged as linked with refer to: class name to the
	 *         names of its attributes (tag value "Class.attribute")
	 */
	public Map<String, Set<String>> getLinkedWithAttributeTargets()
	{
		if (_linkedWithAttributeTargets == null)
		{
			_linkedWithAttributeTargets = new HashMap<String, Set<String>>();
			for (MofClass cls : getAllClasses())
			{
				for (Object element : cls.getContents())
				{
					if (element instanceof Attribute)
					{
						Tag tag = getTag((Attribute) element, MDFTag.LINKED_WITH);
						if (tag != null)
						{
							for (Object value : tag.getValues())
							{
								// Only values with exactly one dot count. Example: "Unit.name"
								// adds "name" under "Unit", while "a.b.c" and "name" add nothing.
								String[] parts = String.valueOf(value).split("\\.");
								if (parts.length == 2)
								{
									_linkedWithAttributeTargets.computeIfAbsent(parts[0].trim(), k -> new LinkedHashSet<String>())
											.add(parts[1].trim());
								}
							}
						}
					}
				}
			}
		}
		return _linkedWithAttributeTargets;
	}

	/**
	 * Records in which flag block and at which bit a boolean attribute of the class is stored.
	 */
	public void putBooleanAttributeBlockInfo(MofClass cls, Attribute attribute, Pair<Integer, Integer> blockAndBit)
	{
		// A repeated call for the same class and attribute replaces the earlier block and bit.
		_booleanAttributeBlocks.computeIfAbsent(cls, k -> new HashMap<Attribute, Pair<Integer, Integer>>()).put(attribute, blockAndBit);
	}

	/**
	 * @return true if the implementation of the class gets a hand written helper subclass (the
	 *         business hook), configured by the property generateBuisinessHook
	 */
	public boolean needGenerateHelper(MofClass cls)
	{
		// The class is not consulted: the property applies to all classes alike, and only the
		// exact value "true" turns it on.
		return "true".equals(getProperty("generateBuisinessHook"));
	}
}
