/*
 * Reads attributes, status flags and relations of model objects from a binary DataInput, serving
 * as the reader that MDFObjectImpl calls back into through readAttributes and readRelations. Most
 * nullable values are preceded by a boolean presence marker, and a false marker consumes nothing
 * further. Relations are not resolved here: each target arrives as an int XMI id, the ProxyCreator
 * is asked to ensure an invisible proxy and to record a resolving task, and the resulting
 * MDFRamcProxy is queued as a lazy feature. Several interface methods read no bytes and just
 * return 0 or do nothing, so the stream position does not move there.
 */
package ru.jallezo.mdf.impl;

import vellavex.log.Log;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.impl.modelcache.streamreader.ProxyCreator;

import vi.mdf.nodsl.modeling.datatypes.CommitUUID;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReference;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedRichText;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedString;

public class RandomAccessModelCacheDeserializer implements IMDFModelSerializationReader {
    /** OBJECTFLAGS_TO_IGNORE legt fest, welche Bits in ObjectFlags ignoriert werden. Die korrespondierenden Bits
     *  bleiben im gerade bearbeiteten MDFObject unverändert.
     */
    private static final int OBJECTFLAGS_TO_IGNORE = 0xa03421b;

    /**
     * Both locks are static, so registrations into a target's repository are serialized across all
     * instances of this reader.
     */
    private static final Object REFERENCE_ID_CACHE_SYNC = new Object();
    private static final Object LINKED_WITH_CACHE_SYNC = new Object();
    /**
     * Replaceable through setDataInput; every read method uses whichever input is current at the
     * time of the call.
     */
    private DataInput _ois;

    private ProxyCreator _proxyCreator;

    public RandomAccessModelCacheDeserializer(DataInput dis, ProxyCreator proxyCreator) {
        _ois = dis;
        this._proxyCreator = proxyCreator;
    }


    // ---------------------------------------------------------------------------------------------
    public void setDataInput(DataInput di) {
        _ois = di;
    }


    // Interface IMDFModelSerializationReader ------------------------------------------------------
    public void readAttributes(MDFObjectImpl source) throws IOException {
        // The object drives which read methods are called and in what order, and that sequence
        // must match the layout of the stream.
        source.readAttributes(this);
    }

    // ---------------------------------------------------------------------------------------------
    public void readRelations(MDFObjectImpl source) throws IOException {
        source.readRelations(this);
    }

    @Override
    public String readStringAttribute() throws IOException {
        final String s;

        // A true marker is followed by a string in one of the two encodings that readString
        // distinguishes.
        if (_ois.readBoolean()) {
            s = readString();
        } else {
            s = null;
        }
        return s;
    }

    @Override
    public final void registerLinkedWithTarget(String linkSourceType, String linkRole, MDFObjectImpl target, String linkedWithId) {
        // A null id registers nothing.
        if (linkedWithId != null) {
            synchronized (LINKED_WITH_CACHE_SYNC) {
                target.repository.registerLinkedValue(linkSourceType, linkRole, linkedWithId, target);
            }
        }
    }

    @Override
    public SimpleDate readSimpleDateAttribute() throws IOException {
        final SimpleDate date;
        if (_ois.readBoolean()) {
            date = new SimpleDate(_ois.readLong());
        } else {
            date = null;
        }
        return date;

    }

    @Override
    public long readSerialVersionID() throws IOException {
        // Reads no bytes and always returns 0.
        return 0;
    }

    @Override
    public MDFRichText readRichTextAttribute(MDFOutermostPackage outermostPackage) throws IOException {
        // The flag byte controls what follows: bit 1 means a rich text is present (its uuid
        // follows), bit 2 a checksum, bit 4 a file id, bit 8 compressed plain text, and bit 16 a
        // length-prefixed byte array. For example, flags 25 (1+8+16) read uuid, length int, byte
        // count and bytes, then the direct-format boolean. If bit 1 is clear, only the flag byte
        // is consumed and null is returned.
        int richTextFlags = _ois.readByte();

        if (isFlagSet((byte)richTextFlags, (byte) 1)) {
            MDFRichTextImpl richTextToReturn = new MDFRichTextImpl();
            richTextToReturn._uuid = _ois.readUTF();

            if (isFlagSet((byte)richTextFlags, (byte) 2)) {
                richTextToReturn._checkSum = _ois.readUTF();
            }

            if (isFlagSet((byte)richTextFlags, (byte) 4)) {
                richTextToReturn._fileId = _ois.readUTF();
            }

            //Compressed Bit einlesen
            richTextToReturn._plainTextCompressed = isFlagSet((byte)richTextFlags, (byte) 8);
            // The uncompressed length is always read for a present rich text, even when bit 16 is
            // clear and no bytes follow.
            richTextToReturn._plainTextUncompressedLength = _ois.readInt();

            if (isFlagSet((byte)richTextFlags, (byte) 16)) {
                int plainTextByteLength = _ois.readInt();
                byte[] toRead = new byte[plainTextByteLength];
                _ois.readFully(toRead, 0, plainTextByteLength);
                richTextToReturn._plainTextBytes = toRead;
            }

            richTextToReturn.setHasDirectFormats(_ois.readBoolean());
            richTextToReturn.setOutermostPackage(outermostPackage);

            return richTextToReturn;
        } else {
            return null;
        }
    }

    @Override
    public Object readLocalizedRichTextAttribute(MDFOutermostPackage outermostPackage) throws IOException {
        // A non-localized value is a single rich text with its own flag byte. A localized value is
        // a count, then all locale tags, then one rich text for each locale in the same order.
        final boolean isLocalized = _ois.readBoolean();
        if (!isLocalized) {
            return readRichTextAttribute(outermostPackage);
        }
        final int localeCount = _ois.readInt();
        final Locale[] containedLocales = new Locale[localeCount];
        for (int i = 0; i < localeCount; i++) {
            containedLocales[i] = readLocale();
        }

        final Map<Locale, MDFRichText> values = new HashMap<>();
        for (Locale locale : containedLocales) {
            // A locale that appears twice overwrites the earlier map entry, but both rich texts
            // are still consumed, which keeps the stream aligned.
            values.put(locale, readRichTextAttribute(outermostPackage));
        }

        return MDFLocalizedRichText.create(values);
    }

    /**
     * Gibt zurueck, ob das gegebene Flag in der gegebenen Flag-Bitfolge gesetzt ist.
     *
     * @param currentFlags
     *            Flags zur Pruefung
     * @param flag
     *            zugehoeriges Flag
     * @return True, wenn Flag gesetzt, ansonsten False.
     */
    private static boolean isFlagSet(byte currentFlags, byte flag) {
        boolean result = false;
        // All bits of flag must be set; for the single-bit flags used here, this is the same as
        // testing that one bit.
        if ((currentFlags & flag) == flag) {
            result = true;
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void readRelationsOfArtifactsOfProxyClass(MDFClass mdfClass, int artifactCount) throws IOException {
        // Diese Methode ist da, wenn man es braucht.
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void readReaderConfiguration() throws IOException, MDFIncorrectSerializationException {
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void readProxies() throws IOException {

    }

    @Override
    public int readObjectStatusFlags(int currentObjectStatusFlags) throws IOException {
        // Bits inside OBJECTFLAGS_TO_IGNORE come from the current flags and all other bits come
        // from the stream. For example, with a mask of 0b0011, stream value 0b0101 and current
        // value 0b1010, the result is 0b0100 | 0b0010 = 0b0110, and then the read marker is ORed
        // in.
        int objectFlags = 0;

        //ObjectFlags einlesen
        objectFlags = _ois.readInt();

        //Ignorierte Bits erhalten
        objectFlags &= ~OBJECTFLAGS_TO_IGNORE;
        currentObjectStatusFlags &= OBJECTFLAGS_TO_IGNORE;
        objectFlags |= currentObjectStatusFlags;

        //Objekt wurde gelesen
        objectFlags |= 0x40000;

        return objectFlags;
    }

    @Override
    public int readObjectID() throws IOException {
        return 0;
    }

    @Override
    public MDFRamcProxy readSingleRelation(MDFObject source, MDFRelationInfo relationInfo) throws IOException {
        MDFRamcProxy proxy = null;

        // A false marker means no target, and null is returned. Otherwise the invisible proxy is
        // ensured and a resolving task is recorded before the proxy is fetched by the same id.
        if (_ois.readBoolean()) {
            int xmiId = readXmiIdAsInt();
            //Proxy sicherstellen dass es da ist der auch angezogen werden muss!!!
            _proxyCreator.createInvisibleProxyIfNecessary(  xmiId);
            //Den ProxyResolvingTask hinzufügen
            _proxyCreator.addProxyResolvingTask(xmiId, relationInfo);

            proxy = _proxyCreator.getProxy(xmiId);
        }
        return proxy;
    }

    private int readXmiIdAsInt() throws IOException {
        return  _ois.readInt();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void readParentRelation(MDFObjectImpl source) throws IOException {
        // The owner is read as an XMI id and a UTF role name, and the role is looked up on the
        // source's own class. Unlike readSingleRelation, no invisible proxy is created here; the
        // owner is whatever proxy the creator already holds for that id.
        if (_ois.readBoolean()) {
            //Parent einlesen
            int xmiId = readXmiIdAsInt();

            //Roll Name des Parents analog
            String relationName = _ois.readUTF();

            //Parent setzen
            source._mdfElementOwner = _proxyCreator.getProxy(xmiId);
            MDFRelationInfo relationInfo = source.mdfGetClass().mdfGetRelationInfo(relationName);
            _proxyCreator.addProxyResolvingTask( xmiId, relationInfo);
            source._mdfElementOwnerRelationInfo = relationInfo;
        }
    }

    @Override
    public MDFRamcProxy readMultiRelation(MDFObjectImpl source, MDFRelationInfo relationInfo) throws IOException {
        // A zero or negative count returns null and consumes nothing more.
        int numberOfRelatedArtifacts = _ois.readInt();
        if (numberOfRelatedArtifacts > 0) {
            return internalReadLazyMultiRelation(numberOfRelatedArtifacts, relationInfo);
        } else {
            return null;
        }
    }

    @Override
    public MDFRestrictedFeatureListWrapper readMultiRelation(MDFObjectImpl source, MDFRelationInfo relationInfo, int collectionId, int oppositeCollectionId) throws IOException {
        // Always throws; the collection-id variant is not supported by this reader.
        throw new UnsupportedOperationException("MM must be regenerated for RAMC support");
    }


    // ---------------------------------------------------------------------------------------------

    private MDFRamcProxy internalReadLazyMultiRelation(int numberOfRelatedArtifacts, MDFRelationInfo relationInfo) throws IOException {
        // Ids are read in stream order, and each one gets a proxy and a resolving task. A count of
        // 1 uses the single-element factory with targets[0]; a count of 3 passes all three ids to
        // forToManyRelation.
        int[] targets = new int[numberOfRelatedArtifacts];
        //alle in die Liste einlesen
        for (int i = 0; i < numberOfRelatedArtifacts; i++) {
            //XmiId der Verbundeten Relationen einlesen
            final int relatedArtifactXmiId = _ois.readInt();
            targets[i] = relatedArtifactXmiId;
            //Proxy sicherstellen
            _proxyCreator.createInvisibleProxyIfNecessary(relatedArtifactXmiId);
            //Den ProxyResolvingTask hinzufügen
            _proxyCreator.addProxyResolvingTask(relatedArtifactXmiId, relationInfo);

        }

        if (numberOfRelatedArtifacts == 1) {
            return MDFRamcProxy.forToManyRelationWithSingleElement(targets[0]);
        } else {
            return MDFRamcProxy.forToManyRelation(targets);
        }
    }




    // ---------------------------------------------------------------------------------------------
    @Override
    public byte[] readMDFDateAttribute() throws IOException {
        // Always exactly five raw bytes, with no presence marker, returned without interpretation.
        byte[] dateAsBytes = new byte[5];
        dateAsBytes[0] = _ois.readByte();
        dateAsBytes[1] = _ois.readByte();
        dateAsBytes[2] = _ois.readByte();
        dateAsBytes[3] = _ois.readByte();
        dateAsBytes[4] = _ois.readByte();

        return dateAsBytes;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void readMDFContainer(MDFObjectImpl container) throws IOException{
    }

    @Override
    public Date readLazyDateAttribute() throws IOException {
        final Date date;
        if (_ois.readBoolean()) {
            // The long is passed to Date as milliseconds since the epoch.
            date = new Date(_ois.readLong());
        } else {
            date = null;
        }
        return date;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public void readInstanceArtifactsOfMDFClass(MDFClassImpl mdfClass, int artifactCount) throws IOException {
        // Diese Methode ist da, wenn man es braucht.
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public <T extends MDFObject> RefEnum readEnumAttribute(MDFClass<T> mdfClass) throws IOException {
        RefEnum refEnum = null;
        if (_ois.readBoolean()) {
            // The enum is stored as two UTF strings, class name then literal, and is resolved
            // through the outermost package's forName.
            String refEnumClassName = _ois.readUTF();
            String refEnumValue = _ois.readUTF();

            refEnum = mdfClass.mdfGetOutermostPackage().forName(refEnumClassName, refEnumValue);
        }
        return refEnum;

    }

    @Override
    public byte readByteAttribute() throws IOException {
        return _ois.readByte();
    }

    @Override
    public int readIntAttribute() throws IOException {
        return _ois.readInt();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public long readLongAttribute() throws IOException {
        return _ois.readLong();
    }

    @Override
    public short readShortAttribute() throws IOException {
        return _ois.readShort();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public float readFloatAttribute() throws IOException {
        return _ois.readFloat();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public double readDoubleAttribute() throws IOException {
        return _ois.readDouble();
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public Object readBoxedValueAttribute() throws IOException {
        final Object result;
        if (_ois.readBoolean()) {
            // A present value is an int length followed by that many bytes, which are turned back
            // into an object with Java serialization. A missing class is logged and rethrown
            // unchecked.
            int length = _ois.readInt();
            byte[] bytes = new byte[length];
            _ois.readFully(bytes);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                result = ois.readObject();
            } catch (ClassNotFoundException e) {
                Log.logException("", e, new Object[0]);
                throw new RuntimeException(e);
            }
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public BigInteger readBigIntegerAttribute() throws IOException {
        final BigInteger result;
        if (_ois.readBoolean()) {
            // The bytes are read as a big-endian two's-complement number; for example, bytes 0x01
            // 0x00 give 256.
            result = new BigInteger(readByteArray(_ois));
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public BigDecimal readBigDecimalAttribute() throws IOException {
        final BigDecimal result;
        if (_ois.readBoolean()) {
            // The unscaled bytes come first, then the scale; unscaled 12345 with scale 2 gives
            // 123.45.
            BigInteger unscaledValue = new BigInteger(readByteArray(_ois));
            int scale = _ois.readInt();

            result = new BigDecimal(unscaledValue, scale);
        } else {
            result = null;
        }

        return result;
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public int readArtifactCount() throws IOException {
        return 0;
    }

    @Override
    public Locale readLocaleAttribute() throws IOException {
        if (_ois.readBoolean()) {
            return readLocale();
        } else {
            return null;
        }
    }

    @Override
    public Object readLocalizedStringAttribute() throws IOException {
        // The outer marker means present or null. The inner marker chooses a single plain string
        // over a map, which is a count followed by locale tag and UTF value pairs, and then an
        // optional selected locale.
        if (_ois.readBoolean()) {
            if (_ois.readBoolean()) {
                return readString();
            } else {
                int size = _ois.readInt();
                Map<Locale, String> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    Locale locale = readLocale();
                    String value = _ois.readUTF();
                    map.put(locale, value);
                }

                MDFLocalizedString localizedString = MDFLocalizedString.create(map);

                if (_ois.readBoolean()) {
                    Locale selectedLocale = readLocale();
                    return localizedString.withSvnLocale(selectedLocale);
                } else {
                    return localizedString;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Locales are stored as language tags in modified UTF-8.
     */
    private Locale readLocale() throws IOException {
        String languageTag = _ois.readUTF();

        return Locale.forLanguageTag(languageTag);
    }

    private String readString() throws IOException {
        // A true marker means a length-prefixed UTF-8 byte array, which has an int length and so
        // avoids readUTF's limit of 65535 encoded bytes. A false marker means readUTF, and that
        // result is interned so equal strings share one instance.
        if (_ois.readBoolean())
        {
            return new String(readByteArray(_ois), StandardCharsets.UTF_8);
        }
        else
        {
            return _ois.readUTF().intern();
        }
    }

    /**
     * Static and given its input as a parameter. A negative length fails when the array is
     * created, and a short stream makes readFully throw EOFException.
     */
    private static byte[] readByteArray(DataInput _ois) throws IOException {
        int length = _ois.readInt();
        byte[] in = new byte[length];
        _ois.readFully(in);

        return in;
    }

    @Override
    public CommitUUID readCommitUUIDAttribute() throws IOException {
        // Two presence markers are consumed for a present value: this one and the one inside
        // readStringAttribute.
        return _ois.readBoolean() ? new CommitUUID(readStringAttribute()) : null;
    }

    @Override
    public ModelArtefactReferenceID readModelArtefactReferenceIDAttribute() throws IOException {
        return _ois.readBoolean() ? new ModelArtefactReferenceID(readStringAttribute()) : null;
    }

    @Override
    public ModelArtefactReferenceID readModelArtefactReferenceIDAttribute(MDFObjectImpl target) throws IOException {
        // Same layout as the overload above, but a present id is also registered for the target
        // under the static lock.
        if (!_ois.readBoolean()) {
            return null;
        }

        //Attribut einlesen
        ModelArtefactReferenceID id = new ModelArtefactReferenceID(readStringAttribute());

        //MDFObject registrieren
        synchronized (REFERENCE_ID_CACHE_SYNC) {
            target.repository.registerArtefactForModelReferenceID(id, target);
        }

        return id;
    }

    @Override
    public ModelArtefactReference readModelArtefactReferenceAttribute() throws IOException {
        return _ois.readBoolean() ? (ModelArtefactReference.getModelArtefactReference(readStringAttribute())) : null;
    }

    @Override
    public void readLazyMultiRelation(MDFObjectImpl source, MDFRelationInfo relationInfo, int collectionId, int oppositeCollectionId) throws IOException {
        // Collection ids are ignored here; a relation with no targets queues nothing.
        MDFRamcProxy targetsProxy = readMultiRelation(source, relationInfo);
        if (targetsProxy != null) {
            _proxyCreator.queueLazyMultiRelation( relationInfo, source, targetsProxy);
        }
    }

    @Override
    public final void setLazyFeature(MDFObjectImpl source, MDFAttributeInfo relationInfo, Object val, Object defaultValue) {
        // The comparison is by reference, so a value that equals the default but is a different
        // instance is still queued.
        if (val != defaultValue) {
            _proxyCreator.queueLazyAttribute(relationInfo, source, val);
        }
    }

    @Override
    public final void setLazyFeature(MDFObjectImpl source, MDFRelationInfo relationInfo, Object targetProxy) {
        // A null target means the relation was absent in the stream, and nothing is queued.
        if (targetProxy != null) {
            _proxyCreator.queueLazySingleRelation(relationInfo, source, ((MDFRamcProxy)targetProxy));
        }
    }

    @Override
    public void readLazySingleRelation(MDFObjectImpl source, MDFRelationInfo relationInfo) throws IOException {
        // Reads through readSingleRelation, so the proxy and its resolving task already exist
        // before the lazy relation is queued.
        MDFRamcProxy targetProxy = readSingleRelation(source, relationInfo);
        if (targetProxy != null) {
            _proxyCreator.queueLazySingleRelation(relationInfo, source, targetProxy);
        }
    }
}
