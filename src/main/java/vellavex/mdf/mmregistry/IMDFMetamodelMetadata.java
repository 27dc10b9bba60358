package vellavex.mdf.mmregistry;

import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IRelationCloneCallback;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.creation.IMDFObjectCreatorFactory;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.mmregistry.IMetamodelMetadata;

import com.elredor.generalStore.model.IFeatureChangeCallbackFactory;

import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.jmi.model.ModelPackage;
import javax.jmi.reflect.RefClass;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

/**
 * This is the interface of metadata, that is required for applications and
 * special services working with model objects.
 * 
 */
public interface IMDFMetamodelMetadata extends IMetamodelMetadata {

	/**
	 * Defines the DomainMetaClass types.
	 */
	public enum DomainMetaClassType {

		/**
		 * Indicates a DomainMetaClass represents a nonfunctional requirement
		 * type.
		 */
		NONFUNCTIONAL,

		/**
		 * Indicates a DomainMetaClass represents a functional requirement type.
		 */
		FUNCTIONAL
	}

	/**
	 * Indicates a DomainMetaClass represents a nonfunctional requirement type.
	 */
	String DOMAIN_META_CLASS_TYPE_NONFUNCTIONAL = "nonfunctional";

	/**
	 * Indicates a DomainMetaClass represents a functional requirement type.
	 */
	String DOMAIN_META_CLASS_TYPE_FUNCTIONAL = "functional";

	/**
	 * Key in metaclasses file, which has the value $metamodelName:$version as
	 * content
	 */
	String METAMODEL_NAME_VERSION = "metamodel.nameversion";

	/**
	 * Returns the class of the metamodel with the given class name.
	 * 
	 * @param className
	 *            the name of the class
	 * 
	 * @return the class
	 * 
	 * @throws ClassNotFoundException
	 *             if the metamodel does not have a class with the given name
	 */
	Class<?> getClass(String className) throws ClassNotFoundException;

	/**
	 * Returns the property associated with the given key in this property list.
	 * 
	 * @param key
	 *            the key
	 * @return the property associated with the given key or
	 *         <code>null</code> if no such property exists
	 */
	String getProperty(String key);

	/**
	 * Returns the property associated with the given key in this property list.
	 * <p>
	 * This version has the possibility to not output an error message if the
	 * property is not given.
	 * </p>
	 * 
	 * @param key
	 *            the key
	 * @param errorIfMissing
	 *            determines whether an error message should be put to the
	 *            logging if the key doesn't exist
	 * 
	 * @return the property associated with the given key or
	 *         <code>null</code> if no such property exists
	 */
	String getProperty(String key, boolean errorIfMissing);

	/**
	 * Returns the root Metamodel
	 * 
	 * @return <ModelPackage> root of metamodel MDF objects.
	 */
	ModelPackage getMetamodel();

	/**
	 * Returns the URL to an empty model.
	 * 
	 * @return <URL> of an emtpy model.
	 */
	URL getDefaultModel();

	/**
	 * Returns the resource bundle with locale independent resources.
	 * 
	 * @return the resource bundle
	 */
	ResourceBundle getResourceBundle();

	/**
	 * Returns the resource bundle of this informator for the given locale.
	 * 
	 * @param locale
	 *            <code>Locale</code> for which
	 *            the resource bundle shall be used
	 *            
	 * @return resource bundle
	 */
	ResourceBundle getResourceBundle(Locale locale);

	/**
	 * Returns a map of attribute names to default values of volatile
	 * attributes.
	 * <p>
	 * The method may also return <code>null</code>, if no such attributes
	 * are defined by the metamodel.
	 * </p>
	 * 
	 * @return Map of attribute name as key and default value as value. May be
	 *         null, if no such attributes are defined by the meta model.
	 */
	Map<MDFAttributeInfo, IVolatileConfig> getVolatileAttributesDefaultValues();

	/**
	 * Returns an initial model or <code>null</code>, if metamodel has not a
	 * recommended initial model.
	 * 
	 * @return Initial model as {@link URL} \ or <code>null</code>.
	 */
	URL getInitialModel();

	/**
	 * Return the type of a DomainMetaClass, i.e. whether its a requirement
	 * type.
	 * 
	 * @param metaClassName
	 * @param metamodelID
	 * @return the {@link DomainMetaClassType}
	 */
	DomainMetaClassType getDomainMetaClassType(String metaClassName, IMetamodelIdentifier metamodelID);

	/**
	 * Return the class of a generated RefClass interface. This may be used to
	 * access the generated MetaClass object.
	 * 
	 * @return the RefClass class
	 */
	Class<? extends RefClass> getDomainMetaClassesClass();

	/**
	 * Returns a list of mandatory meta classes of the meta model.
	 * 
	 * @return list of mandatory meta class
	 */
	Collection<String> getMandatoryMetaClasses();

	/**
	 * Returns the set of objects of the given database, where a working copy
	 * needs to be created
	 * 
	 * @param database
	 *            the database to be searched for
	 * @param transfientAttributeName
	 *            attribute name where value is set to for later reference
	 * @return the objects of which a corresponding working copy object shall be
	 *         created; may be empty collection; must not be <code>null</code>
	 */
	Collection<MDFObject> getObjectsToCreateWorkingCopies(MDFOutermostPackage database, String transfientAttributeName);

	/**
	 * Returns whether the objects of same meta class shall be stored to the
	 * database of the original artifact, if one or more parts of it (either
	 * the original artifact itself or proxy) is coupled to the third party
	 * artifact.
	 * 
	 * @param part
	 *            part of an artifact (where artifact (or proxy) is coupled to
	 *            the third party artifact)
	 * @param transfientAttributeName
	 *            attribute name where value is set to for later reference
	 * @return value determining whether the objects of same meta class shall be
	 *         stored to the database of the original artifact
	 */
	boolean supportsArtifactAsWorkingCopyArtifact(MDFObject part, String transfientAttributeName);

	/**
	 * Returns whether the given meta model (identified by its id) is needed by
	 * this meta model.
	 * <p>
	 * A meta model is dependent to another, if it uses meta model data from the
	 * other meta model. For example if it has references and has type
	 * constraints to the meta classes of the other meta model.
	 * </p>
	 * 
	 * @param metaModelIdentifier
	 *            the identifier of the other meta model
	 * @return <code>true</code>, if the given meta model is dependent;
	 *         <code>false</code> else
	 */
	boolean isDependentMetamodel(IMetamodelIdentifier metaModelIdentifier);

	/**
	 * The URL to a file that shall be used as translation table for the backend
	 * synchronization.
	 * 
	 * @return the {@link URL} to backend sync translation table; may return
	 *         <code>null</code> if the model doesn't provide such a table
	 */
	URL getBackendSyncTranslationTable();

	/**
	 * Checks whether the given object requires an update of its working copies.
	 * <p>
	 * An update is required, if the given feature-value pairs are relevant for
	 * working copies (e.g. if the name is reflected to the working copy as
	 * well).
	 * </p>
	 * 
	 * @param object
	 *            the object to check
	 * @param featureValuePairs
	 *            the set of features (represented by their
	 *            meta class names) paired with corresponding values which must
	 *            be set to the object
	 * @return the value to check
	 */
	boolean isWorkingCopyUpdateRequired(MDFObject object, Map<String, Object> featureValuePairs);

	/**
	 * Returns the factory, which creates object creators.
	 * 
	 * @return the {@link IMDFObjectCreatorFactory}; must not be
	 *         <code>null</code>
	 */
	IMDFObjectCreatorFactory getMDFObjectCreatorFactory();

	/**
	 * Returns whether the meta model supports authority attributes or not.
	 * 
	 * @return value determining whether the meta model supports authority
	 *         attributes or not
	 */
	boolean supportsAuthority();

	/**
	 * Returns the handler for initializing default values.
	 * 
	 * @param mdfOutermostPackage
	 *            the database to init default objects
	 * 
	 * @return the IDefaultValueHandler for initializing default values for this
	 *         meta model
	 */
	IDefaultValueHandler getDefaultValueHanlder(MDFOutermostPackage mdfOutermostPackage);

	/**
	 * Returns the identifier of the metamodel
	 * 
	 * @return the identifier of the metamodel
	 */
	String getIdentifier();

	/**
	 * @return the URL containing the metamodel declaration
	 */
	URL getMetaModelURL();

	/**
	 * @return the name of the resource containing the metamodel declaration
	 */
	String getMetaModelFileName();

	/**
	 * Returns the evaluator deciding whether model elements may be changed, or null when no
	 * evaluator applies to this metamodel.
	 */
	IsChangeableEvaluator getIsChangeableEvaluator();

	/**
	 * @return a new default value handler for the outermost package
	 */
	IDefaultValueHandler newDefaultValueHandler(MDFOutermostPackage outermostPackage);

	/**
	 * @return the name of the metamodel
	 */
	String getMetaModelName();

	/**
	 * @return the ids of the metamodels this one depends on, and its own
	 */
	Collection<String> getDependentMetamodelIdentifiersInclusive();

	/**
	 * @return the factory of the feature change callbacks of the given strategy, or
	 *         <code>null</code>
	 */
	IFeatureChangeCallbackFactory getCallbackFactoryForStrategyID(String id);

	/**
	 * @return what the metamodel knows about its sub model contexts, or <code>null</code>
	 */
	ISubModelContextKnowledge getSubModelContextKnowledge();

	/**
	 * @return the version of the metamodel from which on transitional modes are supported, or
	 *         <code>null</code>
	 */
	String getTransitionalSupportVersion();

	/**
	 * @return the callback that decides how the relations of a reuse unit are cloned, or
	 *         <code>null</code>; the reuse unit may be <code>null</code>
	 */
	IRelationCloneCallback getReuseUnitRelationCloneCallback(MDFReuseUnit reuseUnit);
}
