/*
 * Writes model artifacts as a positional binary stream on a DataOutput. writeAttributes and
 * writeRelations cast the artifact to MDFObjectImpl and pass this writer to it, and it calls back
 * into the typed write methods. No field tags are written. Nullable values get a leading boolean
 * presence flag, and variable-length values get a length prefix, so a reader must make the same
 * calls in the same order. The ID, class-list, container and configuration hooks write nothing,
 * and references to other artifacts are written as int XMI IDs.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.mdf.AbstractMDFObjectProxy;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.SimpleDate;

import vi.mdf.nodsl.modeling.datatypes.CommitUUID;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedSVNString;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedString;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReference;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedRichText;

/**
 * Writes/serializes data using a DataOutput.
 * 
 *
 */
public class RandomAccessModelCacheSerializer implements IMDFModelSerializationWriter {

    /**
     * The only sink: every write method sends its bytes straight here, with no buffering or
     * framing added by this class.
     */
    private DataOutput _oos;

    /**
     * Creates an instance of RandomAccessModelCacheSerializer
     * 
     * @param dos
     *            Output to be used for serialization
     */
    public RandomAccessModelCacheSerializer(DataOutput dos) {
        _oos = dos;
    }

    /**
     * Writes the attributes of the given artifact.
     * 
     * @param artifact
     *            Artifact whose attributes are written
     */
    public void writeAttributes(MDFObject artifact) throws IOException {
        ((MDFObjectImpl) artifact).writeAttributes(this);
    }

    /**
     * Writes the relations of the given artifact.
     * 
     * @param artifact
     *            Artifact whose relations are written
     */
    public void writeRelations(MDFObject artifact) throws IOException {
        ((MDFObjectImpl) artifact).writeRelations(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeSerialVersionID(long serialVersionID) throws IOException {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeInstanceArtifactsOfMDFClass(MDFClass mdfClass) throws IOException {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeRelationsOfArtifactsOfProxyClass(MDFClass mdfClass) throws IOException {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeObjectID(Object object) throws IOException {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeStringAttribute(String value) throws IOException {
        // A non-null string gets two booleans before its text: this presence flag, then the
        // long/short flag from writeString.
        _oos.writeBoolean(value != null);
        if (value != null) {
            writeString(value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeByteAttribute(byte value) throws IOException {
        _oos.writeByte(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeIntAttribute(int value) throws IOException {
        _oos.writeInt(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeLongAttribute(long value) throws IOException {
        _oos.writeLong(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeShortAttribute(short value) throws IOException {
        _oos.writeShort(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeFloatAttribute(float value) throws IOException {
        _oos.writeFloat(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeDoubleAttribute(double value) throws IOException {
        _oos.writeDouble(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeEnumAttribute(RefEnum value) throws IOException {
        if (value != null) {
            _oos.writeBoolean(true);
            // Writes the second element of the qualified type name, so refTypeName() must return
            // at least two elements. Then it writes the literal through toString().
            _oos.writeUTF((String) value.refTypeName().get(1));
            _oos.writeUTF(value.toString());
        } else {
            _oos.writeBoolean(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeMDFDateAttribute(byte part1, byte part2, byte part3, byte part4, byte part5) throws IOException {
        // Five fixed bytes with no presence flag, so this field always takes exactly five bytes.
        _oos.writeByte(part1);
        _oos.writeByte(part2);
        _oos.writeByte(part3);
        _oos.writeByte(part4);
        _oos.writeByte(part5);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeLazyDateAttribute(Date date) throws IOException {
        if (date != null) {
            _oos.writeBoolean(true);
            // Milliseconds since the epoch, as Date.getTime() returns them.
            _oos.writeLong(date.getTime());
        } else {
            _oos.writeBoolean(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeSimpleDateAttribute(SimpleDate date) throws IOException {
        if (date != null) {
            _oos.writeBoolean(true);
            _oos.writeLong(date.getTime());
        } else {
            _oos.writeBoolean(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeRichTextAttribute(MDFRichText richText) throws IOException {
        MDFRichTextImpl richTextImpl = (MDFRichTextImpl) richText;
        // Bit layout of the flags byte: 1 means present, 2 checksum, 4 file id, 8 compressed, 16
        // plain-text bytes. For example, a rich text with a checksum and plain text but no file
        // id, not compressed, gives 1|2|16 = 19.
        byte richTextFlags = 0;
        if (richTextImpl != null) { // Flag: richtext present
            richTextFlags |= 1;

            if (richTextImpl._checkSum != null) { // Flag: checksum
                richTextFlags |= 2;
            }
            if (richTextImpl._fileId != null) { // Flag: file id
                richTextFlags |= 4;
            }
            if (richTextImpl._plainTextCompressed) { // Flag: is compressed
                richTextFlags |= 8;
            }
            if (richTextImpl._plainTextBytes != null) { // Exists plaintext
                richTextFlags |= 16;
            }
            // The flags come before the optional fields because a reader can only tell which of
            // them follow by testing these bits.
            _oos.writeByte(richTextFlags);

            _oos.writeUTF(richTextImpl._uuid);

            if (richTextImpl._checkSum != null) {
                _oos.writeUTF(richTextImpl._checkSum);
            }
            if (richTextImpl._fileId != null) {
                _oos.writeUTF(richTextImpl._fileId);
            }
            // The uncompressed length is written for every present rich text, even when no
            // plain-text bytes follow.
            _oos.writeInt(richTextImpl._plainTextUncompressedLength);
            if (richTextImpl._plainTextBytes != null) {
                _oos.writeInt(richTextImpl._plainTextBytes.length);
                _oos.write(richTextImpl._plainTextBytes);
            }
            _oos.writeBoolean(richText.hasDirectFormats());
        } else {
            // A null rich text takes one zero byte.
            _oos.writeByte(richTextFlags);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeLocalizedRichTextAttribute(Object value) throws IOException {
        // A null value fails this test and falls through to the neutral branch, which writes false
        // and then a single zero flags byte.
        if (value instanceof MDFLocalizedRichText) {
            // Multi value representation
            _oos.writeBoolean(true);
            MDFLocalizedRichText localizedRichText = (MDFLocalizedRichText) value;
            // The locales are copied to an array once, so both loops below use the same order. A
            // reader first gets all locales, then the rich texts in matching order.
            Locale[] containedLocales = localizedRichText.containedLocales().toArray(new Locale[0]);
            _oos.writeInt(containedLocales.length);
            // Write all Locales
            for (Locale locale : containedLocales) {
                writeLocale(locale);
            }
            // Write all RichTextValues using the locales
            for (Locale locale : containedLocales) {
                this.writeRichTextAttribute(localizedRichText.getValue(locale));
            }
            return;
        }
        // Neutral representation
        _oos.writeBoolean(false);
        this.writeRichTextAttribute((MDFRichText) value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeBigIntegerAttribute(BigInteger value) throws IOException {
        if (value != null) {
            _oos.writeBoolean(true);
            // Two's-complement big-endian bytes with an int length prefix. For example, 1234 gives
            // [0x04, 0xD2] and length 2.
            byte[] byteArray = value.toByteArray();
            _oos.writeInt(byteArray.length);
            _oos.write(byteArray);
        } else {
            _oos.writeBoolean(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeBigDecimalAttribute(BigDecimal value) throws IOException {
        if (value != null) {
            _oos.writeBoolean(true);
            // A decimal is stored as its unscaled integer plus its scale. For example, 12.34 has
            // unscaled value 1234 and scale 2.
            BigInteger unscaledValue = value.unscaledValue();
            byte[] byteArray = unscaledValue.toByteArray();
            _oos.writeInt(byteArray.length);
            _oos.write(byteArray);
            _oos.writeInt(value.scale());
        } else {
            _oos.writeBoolean(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeBoxedValueAttribute(Object value) throws IOException {
        if (value != null) {
            _oos.writeBoolean(true);
            // Java serialization goes into a memory buffer first, so its byte count is known and
            // can be written as a prefix.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(value);
            byte[] byteArray = baos.toByteArray();
            _oos.writeInt(byteArray.length);
            _oos.write(byteArray);
        } else {
            _oos.writeBoolean(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeSingleRelation(MDFObjectImpl sourceObject, Object targetObject) throws IOException {
        if (targetObject != null) {
            _oos.writeBoolean(true);
            // A target is stored as its numeric XMI ID, not as object data.
            _oos.writeInt(getXmiId(targetObject));
        } else {
            _oos.writeBoolean(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeMultiRelation(Collection<?> collection) throws IOException {
        if (collection != null) {
            // A null collection and an empty one both produce a count of 0, so a reader cannot
            // tell them apart. The collection must be an MDFListImpl.
            _oos.writeInt(((MDFListImpl) collection).internalGetList().size());
            for (Object innerObject : ((MDFListImpl) collection).internalGetList()) {
                _oos.writeInt(getXmiId(innerObject));
            }
        } else {
            _oos.writeInt(0);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeParentRelation(Object parent, MDFRelationInfo parentRelationInfo) throws IOException {
        if (parent != null) {
            _oos.writeBoolean(true);
            _oos.writeInt(getXmiId(parent));
            // After the parent's ID comes the name of the relation that holds the child, taken
            // from parentRelationInfo.
            _oos.writeUTF(parentRelationInfo.getName());
        } else {
            _oos.writeBoolean(false);
        }
    }

    /**
     * Both accepted kinds keep their XMI ID as a string, and it is parsed to an int. A non-numeric
     * ID makes Integer.parseInt throw NumberFormatException. Any other object type throws
     * MDFRuntimeException.
     */
    private int getXmiId(Object object) {
        if (object instanceof MDFObject) {
            return Integer.parseInt(((MDFObject) object).getXMIID());
        }
        if (object instanceof AbstractMDFObjectProxy) {
            return Integer.parseInt(((AbstractMDFObjectProxy) object).getXmiid());
        }
        throw new MDFRuntimeException("Artifact to serialize is invalid");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeMDFContainer(MContainer<?> container, boolean isRoot) throws IOException {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeObjectStatusFlags(final MDFObject mdfObject, final int objectStatusFlags) throws IOException {
        int objectStatusFlagsToWrite = objectStatusFlags;
        // Two status flags are cleared before the flags are written to the cache

        objectStatusFlagsToWrite = ObjectStatusFlagsUtil.clearFlags(objectStatusFlagsToWrite, 134217728);
        objectStatusFlagsToWrite = ObjectStatusFlagsUtil.clearFlags(objectStatusFlagsToWrite, 2);

        // Only the masked int reaches the stream, so the two cleared flags never appear in the
        // cache.
        _oos.writeInt(objectStatusFlagsToWrite);
    }

    @Override
    public void writeWriterConfiguration() throws IOException {
        // nothing to do
    }

    @Override
    public void writeLocaleAttribute(Locale value) throws IOException {
        if (value != null) {
            _oos.writeBoolean(true);
            writeLocale(value);
        } else {
            _oos.writeBoolean(false);
        }
    }

    /**
     * Layouts: null gives false. A plain String gives true, true, then writeString. A localized
     * object gives true, false, count, then tag and value for each locale, then an SVN flag and,
     * when it is set, one more tag.
     */
    @Override
    public void writeLocalizedStringAttribute(Object value) throws IOException {
        if (value != null) {
            AbstractSerializationReader.ensureLocalizedStringType(value);
            // We have a valid type, it may either be a String or an object implementing the IMDFLocalizedString interface
            _oos.writeBoolean(true);

            if (!(value instanceof String)) {
                _oos.writeBoolean(false);
                IMDFLocalizedString localizedString = (IMDFLocalizedString) value;
                // Multi value
                // We first write the number of contained localizations
                Collection<Locale> containedLocales = localizedString.containedLocales();
                _oos.writeInt(containedLocales.size());
                // We then write each locale with its localization value, iterating over the locales collection
                for (Locale locale : containedLocales) {
                    writeLocale(locale);
                    // Each localized value goes through writeUTF directly, so it is bounded to
                    // 65535 encoded bytes. The neutral branch has no such bound because it uses
                    // writeString.
                    _oos.writeUTF(localizedString.getValue(locale));
                }
                // The SVN locale is written only for IMDFLocalizedSVNString values, and the flag
                // before it tells the reader whether it follows.
                if (localizedString instanceof IMDFLocalizedSVNString) {
                    _oos.writeBoolean(true);
                    writeLocale(((IMDFLocalizedSVNString) localizedString).getSvnLocale());
                } else {
                    _oos.writeBoolean(false);
                }
            } else {
                // Neutral representation
                this._oos.writeBoolean(true);
                writeString((String) value);
            }

        } else {
            // Writing a null value a flag indicator
            this._oos.writeBoolean(false);
        }
    }

    private void writeLocale(Locale value) throws IOException {
        // Locales are stored as BCP 47 language tags. For example, Locale.GERMANY becomes "de-DE".
        _oos.writeUTF(value.toLanguageTag());
    }

    /**
     * The boolean written first tells a reader which of the two encodings follows. True means an
     * int byte count and standard UTF-8 bytes. False means writeUTF's own 2-byte length and
     * modified UTF-8.
     */
    private void writeString(String value) throws IOException {
        // The limit is checked in chars and in encoded bytes, since writeUTF limits encoded bytes
        // to 65535.
        if (value.length() > 32767 || modifiedUtf8Length(value) > 65535) { // Values too long for writeUTF() due to restrictions of DataOutput
            // Write a flag to indicate that a longer string needs to be written
            this._oos.writeBoolean(true);

            // The long form uses standard UTF-8, not modified UTF-8, so it does not match what
            // writeUTF would produce for the same text.
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            _oos.writeInt(bytes.length);
            _oos.write(bytes);
        } else {
            // Write a flag to indicate that a short string needs to be written
            this._oos.writeBoolean(false);
            _oos.writeUTF(value);
        }
    }

    /**
     * This mirrors the writeUTF byte count without encoding the string. For example, "aé€" gives 1
     * + 2 + 3 = 6.
     */
    private static int modifiedUtf8Length(String value) {
        // Byte count of the modified UTF-8 form that writeUTF() produces
        int length = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // U+0000 fails this range and is counted as 2 bytes, which matches how modified UTF-8
            // encodes NUL. Each surrogate char counts as 3 bytes.
            if (c >= 0x0001 && c <= 0x007F) {
                length += 1;
            } else if (c <= 0x07FF) {
                length += 2;
            } else {
                length += 3;
            }
        }
        return length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeCommitUUIDAttribute(CommitUUID value) throws IOException {
        if (value != null) {
            _oos.writeBoolean(true);
            // The outer flag is followed by writeStringAttribute's own flags. For example, a UUID
            // with a short ID writes true, true, false, then the UTF text.
            this.writeStringAttribute(value.getUUID());
        } else {
            _oos.writeBoolean(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeModelArtefactReferenceIDAttribute(ModelArtefactReferenceID value) throws IOException {
        if (value != null) {
            _oos.writeBoolean(true);
            // The layout is the same as for CommitUUID: an outer presence flag, then a nullable
            // string attribute for the ID.
            this.writeStringAttribute(value.getID());
        } else {
            _oos.writeBoolean(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeModelArtefactReferenceAttribute(ModelArtefactReference value) throws IOException {
        if (value != null) {
            _oos.writeBoolean(true);
            // Only the referenced ID string is kept, under the same double-flag layout as the two
            // methods above.
            this.writeStringAttribute(value.getReferencedID());
        } else {
            _oos.writeBoolean(false);
        }
    }
}
