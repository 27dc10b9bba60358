package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.SimpleDate;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.datatypes.CommitUUID;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReference;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;

/**
 * Interface for GeneralStore proxies providing access to the wrapped IModelSerializationHandler.
 */
@ReferencedByCodeGenerator(since = "?")
public interface IMDFModelSerializationReader {
    //
    // Binary model read interface definition
    //

    /**
     * reads the serial version of a model.
     *
     * @return serial version of model
     * @throws java.io.IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract long readSerialVersionID() throws IOException;




    /**************
     * MDFObjects  *
     ***************/

    /**
     * reads the artifact count of a model when reading from binary file.
     *
     * @return number of artifacts (classes)
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract int readArtifactCount() throws IOException;



    /***************
     * MDFObjekt  *
     ***************/

    /**
     * reads an artifact of a model when reading from binary file.
     *
     * @param proxyClass  class to read
     * @param objectCount number of objects to read
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract void readInstanceArtifactsOfMDFClass(MDFClassImpl proxyClass, int objectCount) throws IOException;



    /**************
     * Relations *
     **************/

    /**
     * reads the relations of an artifact from file.
     *
     * @param proxyClass  class to read relations for
     * @param objectCount number of objects to read
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract void readRelationsOfArtifactsOfProxyClass(MDFClass proxyClass, int objectCount) throws IOException;



    /******************
     * Object-ID*
     ******************/

    /**
     * reads an objectID from file.
     *
     * @return read object id
     * @throws IOException when any error occurs reading from file
     */
    public abstract int readObjectID() throws IOException;


    /********************
     * String-Attribute*
     ********************/

    /**
     * reads a string attribute from file.
     *
     * @return read string
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract String readStringAttribute() throws IOException;

    /**
     * registers a link of an object attribute to a target object.
     * @param objectId  ID of the modified object.
     * @param attributeName of the modified attribute.
     * @param target of the link
     * @param targetId id of the target object
     * @since 10.5.0
     */
    @ReferencedByCodeGenerator(since = "10.5.0")
    public abstract void registerLinkedWithTarget(String objectId, String attributeName, MDFObjectImpl target, String targetId);

    /******************************
     * LocalizedStringAttribute *
     ******************************/

    /**
     * reads a localized string attribute from file.
     *
     * @return read string
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract Object readLocalizedStringAttribute() throws IOException;

    /**************
     * Byte-Attribute *
     **************/

    /**
     * reads a byte attribute from file.
     *
     * @return read byte attribute value
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract byte readByteAttribute() throws IOException;

    /*************************
     * Integer(Int)-Attribute *
     *************************/

    /**
     * reads an integer attribute from file.
     *
     * @return read integer
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract int readIntAttribute() throws IOException;

    /************************
     * Long(Integer)-Attribute *
     ***************************/

    /**
     * reads a long attribute from file.
     *
     * @return read long value
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract long readLongAttribute() throws IOException;

    /**************************
     * Short(Integer)-Attribute *
     ****************************/

    /**
     * reads a short attribute from file.
     *
     * @return read short value
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract short readShortAttribute() throws IOException;

    /**************************
     * Float(Numbers)-Attribute *
     ****************************/

    /**
     * reads a float attribute from file.
     *
     * @return read float value
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract float readFloatAttribute() throws IOException;

    /**************************
     * Double(Numbers)-Attribute *
     ****************************/

    /**
     * reads a double attribute from file.
     *
     * @return read double value
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract double readDoubleAttribute() throws IOException;

    /**************************
     * Enum-Attribute *
     ****************************/

    /**
     * reads an enumeration attribute from file.
     *
     * @param mdfEnumClass class of which this enumeration-object is a dynamic-Proxy-Instance of
     * @return enumeration object
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract <T extends MDFObject> RefEnum readEnumAttribute(MDFClass<T> mdfEnumClass) throws IOException;

    /******************
     * MDF-Date-Attribute *
     ******************/

    /**
     * reads an MDF date attribute from file.
     *
     * @return byte array representing mdf date
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract byte[] readMDFDateAttribute() throws IOException;

    /**********************
     * SimpleDate-Attribute *
     **********************/

    /**
     * reads a simpleDate attribute from file.
     *
     * @return SimpleDate attribute object
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract SimpleDate readSimpleDateAttribute() throws IOException;

    /********************
     * LazyDate-Attribute *
     ********************/

    /**
     * reads a lazyDate attribute from file.
     *
     * @return LazyDate attribute object
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract Date readLazyDateAttribute() throws IOException;

    /**************************
     * RichText-Attribute *
     **************************/
    @ReferencedByCodeGenerator(since = "10.5.0")
    public abstract MDFRichText readRichTextAttribute(MDFOutermostPackage outermostPackage) throws IOException;

    /**
     * Reads a localized rich text attribute using the given outermost package, like
     * readRichTextAttribute. The result is typed Object, so callers cast it to the localized form
     * they expect. IOException is thrown when reading fails.
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract Object readLocalizedRichTextAttribute(MDFOutermostPackage outermostPackage) throws IOException;

    /****************************
     * BigInteger-Attribute *
     ****************************/

    /**
     * reads a BigInteger attribute from file.
     *
     * @return read biginteger attribute object
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract BigInteger readBigIntegerAttribute() throws IOException;

    /****************************
     * BigDecimal-Attribute *
     ****************************/

    /**
     * reads a BigDecimal attribute from file.
     *
     * @return read bigdecimal attribute object
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract BigDecimal readBigDecimalAttribute() throws IOException;

    /**************************
     * Locale-Attribute *
     **************************/

    /**
     * reads a locale attribute from file.
     *
     * @return read locale attribute object
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract Locale readLocaleAttribute() throws IOException;


    /********************************
    * BoxedValue-Attribute *
    ********************************/

    /**
     * Reads a BoxedValue-Attribute from File.
     *
     * @return read Value
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract Object readBoxedValueAttribute() throws IOException;


    /**************************
     * read: Single-Relation *
     **************************/

    /**
     * reads a single relation from file.
     *
     * @param sourceObject object to read relation for
     * @param relationInfo infos about relation to read
     * @return read single object relation representing generated or read-in proxy
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract Object readSingleRelation(MDFObject sourceObject, MDFRelationInfo relationInfo) throws IOException;


    /*******************************************
     * read: Multi-Relation                   *
     * (Multipleclass, um Startwert zu safen)*
     *******************************************/

    /**
     * reads a multi relation from file.
     *
     * @param sourceObject object to read relation for
     * @param relationInfo infos about relation to read
     * @param orgStart multivalued roles start index due to omitted header, when new results are inserted into an existing list of existing proxies
     *                 (reduces iteration of already read proxies -> saves time)
     * @param absStart absolute start index of read multivalued role is necessary for switching generated multivalued role startindex which
     *                 was manipulated by orgstart and is needed, to receive correct results from multivalued proxy access (like saveAndRevert)
     * @return array of supplied objects (already known or generated proxies)
     * @throws IOException when any error occurs reading from file
     * @deprecated since 10.5.0
     */
    @Deprecated
    @ReferencedByCodeGenerator(since = "?", deprecatedSince = "10.5.0")
    public abstract MDFRestrictedFeatureListWrapper readMultiRelation(MDFObjectImpl sourceObject, MDFRelationInfo relationInfo, int orgStart, int absStart) throws IOException;

    /**
     * reads a multi relation from file.
     * 
     * @param sourceObject object to read relation for
     * @param relationInfo infos about relation to read
     * @return array of supplied objects (already known or generated proxies)
     * @since 10.5.0
     * @throws IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "10.5.0")
    public abstract Object readMultiRelation(MDFObjectImpl sourceObject, MDFRelationInfo relationInfo) throws IOException;


    /*********************************
     * read: MDFContainer Medienobjekt  *
     *********************************/

    /**
     * reads the account of mdf artifacts a model containers is composed of.
     *
     * @param pLocalProxy image container
     * @throws IOException when any error occurs reading from file
     */
    public abstract void readMDFContainer(MDFObjectImpl pLocalProxy) throws IOException;



    /******************************
     * Object-Status-Flag-Lesen *
     ******************************/

    /**
     * reads status flags for all known objects from file.
     *
     * @param atLeastObjectStatusBits define bits that should be set for all read objects
     * @return read status bits
     * @throws IOException when any error occurs reading from file
     */
    public abstract int readObjectStatusFlags(int atLeastObjectStatusBits) throws IOException;


    /*******************************
     * Parent-Relation auslesen    *
     *******************************/

    /**
     * reads parents containment for given local proxy.
     *
     * @param pLocalProxy proxy object to read parents for
     * @throws IOException when any error occurs reading from file
     */
    public abstract void readParentRelation(MDFObjectImpl pLocalProxy) throws IOException;


    /*************************************
     * Laden                           *
     * Now read reader configuration    *
     *************************************/

    /**
     * reads the reader configuration.
     *
     * @throws java.io.IOException                       when any error occurs reading from file
     * @throws com.elredor.generalStore.model.MDFIncorrectSerializationException
     *                              when model is invalid
     */
    public abstract void readReaderConfiguration() throws IOException, MDFIncorrectSerializationException;


    /************************************
     * Hole einen Proxy aus dem File     *
     ***********************************/

    /**
     * reads proxies.
     *
     * @throws java.io.IOException when any error occurs reading from file
     */
    public abstract void readProxies() throws IOException;


    /**
     * Reads a CommitUUID attribute value from file. Like the other attribute readers, it throws
     * IOException when any error occurs while reading.
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract CommitUUID readCommitUUIDAttribute() throws IOException;

    /**
     * constructs proxy of model artifact reference id from file data.
     *
     * @return read model artifact reference id data object.
     * @throws java.io.IOException when any error occurs reading from file
     * @deprecated since 10.5.0
     */
    @Deprecated
    @ReferencedByCodeGenerator(since = "?", deprecatedSince = "10.5.0")
    public abstract ModelArtefactReferenceID readModelArtefactReferenceIDAttribute() throws IOException;

    /**
     * constructs proxy of model artifact reference id from file data.
     *
     * @param referencedObject The object the id is referencing.
     * @return read model artifact reference id data object.
     * @throws java.io.IOException when any error occurs reading from file
     * @since 10.5.0
     */
    @ReferencedByCodeGenerator(since = "10.5.0")
    public abstract ModelArtefactReferenceID readModelArtefactReferenceIDAttribute(MDFObjectImpl referencedObject) throws IOException;

    /**
     * constructs data of model artifact reference.
     *
     * @return read model artifact reference data object.
     * @throws java.io.IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "?")
    public abstract ModelArtefactReference readModelArtefactReferenceAttribute() throws IOException;

    /**
     * reads proxies for given handler.
     *
     * @param owner owner of the to be retrieved proxies
     * @param relationInfo describes the single valued relation to be read
     * @since 10.5.0
     * @throws java.io.IOException when any error occurs reading from file
     */
    @ReferencedByCodeGenerator(since = "10.5.0")
    public abstract void readLazySingleRelation(MDFObjectImpl owner, MDFRelationInfo relationInfo) throws IOException;

    /**
     * setzt das Lazy-Objekt.
     * 
     * @param source MDFObject containing the feature that is to be lazy initialized.
     * @param info information about the feature.
     * @param lazy the lazy initialized value.
     * @param value the value that is already present in source.
     * @since 10.5.0
     */
    @ReferencedByCodeGenerator(since = "10.5.0")
    public abstract void setLazyFeature(MDFObjectImpl source, MDFAttributeInfo info, Object lazy, Object value);

    /**
     * reads proxies for given handler.
     * 
     * @param owner owner of the to be retrieved proxies
     * @param relationInfo describes the multi-valued relation to be read
     * @param start start index of list of retrieved objects
     * @param count number of retrieved objects
     * @throws java.io.IOException when any error occurs reading from file
     * @since 9.0.9
     */
    @ReferencedByCodeGenerator(since = "9.0.9")
    public abstract void readLazyMultiRelation(MDFObjectImpl owner, MDFRelationInfo relationInfo, int start, int count) throws IOException;

    /**
     * Setzt das Lazy-Objekt.
     * 
     * @param source die Source
     * @param lazy die Lazy-Collection, die vor dem Setzen möglicherweise gespeicherte Daten enthalten kann.
     * @param relationInfo Die Beschreibung der Relation.
     * @deprecated use {@code #setLazyFeature(MDFObjectImpl, MDFAttributeInfo, Object, Object)} instead.
     */
    @Deprecated
    @ReferencedByCodeGenerator(since  = "10.5.0", deprecatedSince = "10.5.0")
    public abstract void setLazyFeature(MDFObjectImpl source, MDFRelationInfo relationInfo, Object lazy);
}
