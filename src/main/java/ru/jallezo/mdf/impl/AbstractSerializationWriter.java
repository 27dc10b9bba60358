/*
 * Writes model attribute values to an ObjectOutputStream in a fixed binary layout, so the order of
 * write calls defines the format. Primitives go straight to the stream, nullable objects get a
 * leading boolean presence marker, and strings and rich text get a leading flag byte that says
 * which optional parts follow. Localized values delegate to the plain string and rich text
 * writers, and the commit UUID and artefact reference writers reuse writeStringAttribute. Proxies
 * and MDF objects are written as a short type, an XMI id and, for type 4, a UUID. Object status
 * flags are chosen from a configuration before being written as one int.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.AbstractUUIDMDFObjectProxy;

import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.SimpleDate;

import vi.mdf.nodsl.modeling.datatypes.CommitUUID;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedString;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReference;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedRichText;
import vi.mdf.nodsl.modeling.internal.proxies.ISerializationProxyTypeProvider;
import vi.mdf.nodsl.modeling.internal.serialization.ISerializationObjectFlagProvider;
import vi.mdf.nodsl.modeling.internal.serialization.ISerializationObjectStatusFlagConfiguration;

/**
 * Abstract implementation of the MDFModelSerializationWriter
 */
public abstract class AbstractSerializationWriter extends AbstractDefaultSerialization implements IMDFModelSerializationWriter {

	/**
	 * Every write method appends to this one stream, so subclasses that write through it share the
	 * same byte sequence and its ordering rules.
	 */
	protected ObjectOutputStream _objectOutputStream;


	/**
	 * The stream is stored unchecked; a null stream only fails, with a NullPointerException, on
	 * the first write.
	 */
	public AbstractSerializationWriter(ObjectOutputStream aObjectOutputStream) {
		super();
		_objectOutputStream = aObjectOutputStream;
	}

	@Override
	public void writeByteAttribute(byte aValue) throws IOException {
		_objectOutputStream.writeByte(aValue);
	}

	@Override
	public void writeIntAttribute(int aValue) throws IOException {
		_objectOutputStream.writeInt(aValue);
	}

	@Override
	public void writeLongAttribute(long aValue) throws IOException {
		_objectOutputStream.writeLong(aValue);
	}

	@Override
	public void writeShortAttribute(short aValue) throws IOException {
		_objectOutputStream.writeShort(aValue);
	}

	@Override
	public void writeFloatAttribute(float aValue) throws IOException {
		_objectOutputStream.writeFloat(aValue);
	}

	@Override
	public void writeDoubleAttribute(double aValue) throws IOException {
		_objectOutputStream.writeDouble(aValue);
	}

	@Override
	public void writeEnumAttribute(RefEnum aValue) throws IOException {
		// A true marker is followed by the serialized enum object, and a lone false marker stands
		// for null, so the reader always consumes exactly one boolean first.
		if (aValue != null) {
			_objectOutputStream.writeBoolean(true);

			_objectOutputStream.writeObject(aValue);
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	@Override
	public void writeMDFDateAttribute(byte aDay, byte aMonth, byte aYear, byte aHour, byte aMinute) throws IOException {
		// Five raw bytes in the order day, month, year, hour, minute, with no presence marker, so
		// every call takes exactly five bytes.
		_objectOutputStream.writeByte(aDay);
		_objectOutputStream.writeByte(aMonth);
		_objectOutputStream.writeByte(aYear);
		_objectOutputStream.writeByte(aHour);
		_objectOutputStream.writeByte(aMinute);
	}

	@Override
	public void writeSimpleDateAttribute(SimpleDate aValue) throws IOException {
		if (aValue != null) {
			_objectOutputStream.writeBoolean(true);
			// Only the long returned by getTime is written, not the object itself.
			_objectOutputStream.writeLong(aValue.getTime());
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	@Override
	public void writeLazyDateAttribute(Date aValue) throws IOException {
		if (aValue != null) {
			_objectOutputStream.writeBoolean(true);
			// Only the Date's epoch milliseconds are stored, so any Date subclass type is lost on
			// the way out.
			_objectOutputStream.writeLong(aValue.getTime());
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	@Override
	public void writeRichTextAttribute(MDFRichText aValue) throws IOException {
		// Any non-null value must be an MDFRichTextImpl, or this cast throws ClassCastException;
		// null passes the cast and takes the single-byte branch.
		MDFRichTextImpl richText = (MDFRichTextImpl)aValue;
		byte richTextFlags = 0;

		// Flag bits are 1 present, 2 checksum, 4 file id, 8 compressed, 0x10 plain text; for
		// example a value with a checksum and plain text but no file id and no compression gives
		// 1|2|0x10 = 0x13.
		if (richText != null) {
			// main flag
			richTextFlags |= 1;

			// checksum flag
			if (null != richText._checkSum) {
				richTextFlags |= 2;
			}

			// file id flag
			if (null != richText._fileId) {

				richTextFlags |= 4;
			}

			// compressed flag
			if (richText._plainTextCompressed)
				richTextFlags |= 8;

			// plain text flag
			if (richText._plainTextBytes != null) {
				richTextFlags |= 0x10;
			}
			
			// write flags
			_objectOutputStream.writeByte(richTextFlags);

			// write uuid
			_objectOutputStream.writeUTF(richText._uuid);

			// write checksum
			if (null != richText._checkSum) {
				_objectOutputStream.writeUTF(richText._checkSum);
			}

			// write fileId if available
			if (null != richText._fileId) {
				_objectOutputStream.writeUTF(richText._fileId);
			}
			
			// The uncompressed length is written for every non-null rich text, even when no plain
			// text bytes follow.
			_objectOutputStream.writeInt(richText._plainTextUncompressedLength);

			// write plain text if available
			if (richText._plainTextBytes != null) {
				// The byte count prefix is needed because write(byte[]) emits the raw bytes
				// without any length.
				_objectOutputStream.writeInt(richText._plainTextBytes.length);

				_objectOutputStream.write(richText._plainTextBytes);
			}
			
			// The direct-format boolean is always the last item of a non-null rich text block.
			boolean containsDirectFormat = aValue.hasDirectFormats();
			_objectOutputStream.writeBoolean(containsDirectFormat);

		} else {
			// Null rich text is encoded as the single flag byte 0.
			_objectOutputStream.writeByte(richTextFlags);
		}
	}
	
    @Override
	public void writeLocalizedRichTextAttribute(Object aValue) throws IOException {
		if(aValue instanceof MDFLocalizedRichText) {
			_objectOutputStream.writeBoolean(true);
			MDFLocalizedRichText locRichText = (MDFLocalizedRichText)aValue;
			// One array snapshot feeds both the serialized locale list and the loop, so the number
			// and order of rich text blocks match the locales the reader gets back.
			Locale[] locales = locRichText.containedLocales().toArray(new Locale[0]);
			_objectOutputStream.writeObject(locales);
			for(Locale l : locales) {
				writeRichTextAttribute(locRichText.getValue(l));
			}
		} else {
			// Non-localized values must be MDFRichText or null; the false marker tells the reader
			// that a single rich text block follows.
			_objectOutputStream.writeBoolean(false);
			writeRichTextAttribute((MDFRichText)aValue);
		}
	}
	
	@Override
	public void writeStringAttribute(String aValue) throws IOException {
		byte stringFlags = 0;
		// Null and empty strings both produce only the flag byte 0, so a reader cannot tell them
		// apart.
		if (aValue != null && !aValue.isEmpty()) {
			stringFlags |= 1;
			// writeUTF rejects text over 65535 encoded bytes, and a char takes at most 3 bytes, so
			// 20000 chars use at most 60000 bytes; longer strings set flag 2 (flags 3) and go
			// through writeObject.
			if (aValue.length() > 20000) {
				stringFlags |= 2;

				// need to write the flags before
				_objectOutputStream.writeByte(stringFlags);

				// write a very long string
				_objectOutputStream.writeObject(aValue);
			} else {

				// need to write the flags before
				_objectOutputStream.writeByte(stringFlags);

				// write a normal string
				_objectOutputStream.writeUTF(aValue);
			}
		} else {

			// need to write the flags before
			_objectOutputStream.writeByte(stringFlags);
		}
	}
	
	@Override
	public void writeLocalizedStringAttribute(Object aValue) throws IOException {
		if(aValue instanceof IMDFLocalizedString) {
			byte stringFlags = 0;
			// localized string flag
			stringFlags |= 3;
			
			// Flag value 3 equals the long-string flags of writeStringAttribute, so both cases are
			// followed by a single writeObject payload.
			_objectOutputStream.writeByte(stringFlags);
			_objectOutputStream.writeObject(aValue);

		} else {
			// A non-localized value must be a String or null, otherwise this cast throws
			// ClassCastException.
			writeStringAttribute((String)aValue);
		}
	}

	@Override
	public void writeBigIntegerAttribute(BigInteger aValue) throws IOException {
		if (aValue != null) {
			_objectOutputStream.writeBoolean(true);
			_objectOutputStream.writeObject(aValue);
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	@Override
	public void writeLocaleAttribute(Locale aValue) throws IOException {
		if (aValue != null) {
			_objectOutputStream.writeBoolean(true);
			_objectOutputStream.writeObject(aValue);
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	@Override
	public void writeBigDecimalAttribute(BigDecimal aValue) throws IOException {
		if (aValue != null) {
			_objectOutputStream.writeBoolean(true);
			_objectOutputStream.writeObject(aValue);
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	@Override
	public void writeBoxedValueAttribute(Object aValue) throws IOException {
		// The same presence-marker pattern as the other nullable writers; writeObject throws
		// NotSerializableException if the value is not Serializable.
		if (aValue != null) {
			_objectOutputStream.writeBoolean(true);
			_objectOutputStream.writeObject(aValue);
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	protected void writeProxy(AbstractMDFObjectProxy aProxy) throws IOException {
		// Layout is short type, XMI id, then a UUID only for type 4, which assumes every type-4
		// proxy is an AbstractUUIDMDFObjectProxy.
		short proxyType = aProxy.getSerializationIdentifier();
		
		_objectOutputStream.writeShort(proxyType);
		_objectOutputStream.writeUTF(aProxy.getXmiid());
		//if uuid based proxy
		if(4 == proxyType) {
			_objectOutputStream.writeUTF(((AbstractUUIDMDFObjectProxy) aProxy).getUuid());
		}
	}

	/**
	 * Writes the MDFObject as proxy based on the given type provider.
	 */
	protected void writeAsProxy(MDFObject aMDFObject, ISerializationProxyTypeProvider aSerializationProxyTypeProvider ) throws IOException {
		// The type comes from the provider rather than from the object, but the layout matches
		// writeProxy, so both encodings can be read the same way.
		short proxyType = aSerializationProxyTypeProvider.getProxyType(aMDFObject);
		_objectOutputStream.writeShort(proxyType);
		_objectOutputStream.writeUTF(aMDFObject.getXMIID());
		//if uuid based proxy
		if(4 == proxyType) {
			_objectOutputStream.writeUTF(aMDFObject.getUUID());
		}
	}

	/**
	 * Writes the content of the commit UUID.
	 */
	@Override
	public void writeCommitUUIDAttribute(CommitUUID aValue) throws IOException {
		if (aValue != null) {
			_objectOutputStream.writeBoolean(true);
			// A present value whose UUID is null or empty is written as true followed by string
			// flag byte 0.
			writeStringAttribute(aValue.getUUID());
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	/**
	 * @see IMDFModelSerializationWriter#writeModelArtefactReferenceIDAttribute(ModelArtefactReferenceID)
	 */
	@Override
	public void writeModelArtefactReferenceIDAttribute(ModelArtefactReferenceID aValue) throws IOException {
		if (aValue != null) {
			_objectOutputStream.writeBoolean(true);
			writeStringAttribute(aValue.getID());
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	/**
	 * @see IMDFModelSerializationWriter#writeModelArtefactReferenceAttribute(ModelArtefactReference)
	 */
	@Override
	public void writeModelArtefactReferenceAttribute(ModelArtefactReference aValue) throws IOException {
		if (aValue != null) {
			_objectOutputStream.writeBoolean(true);
			writeStringAttribute(aValue.getReferencedID());
		} else {
			_objectOutputStream.writeBoolean(false);
		}
	}

	/**
	 * Writes the object status flags in a way that is based on the given
	 * configuration.
	 */
	protected void writeObjectStatusFlags(MDFObject aMDFObject, int aObjectStatusFlags, ISerializationObjectStatusFlagConfiguration aConfig ) throws IOException {
		// In default-only mode the passed flags are ignored: the int starts at 96 and only the two
		// GMDObject-derived bits can be added, which requires the object to be a GMDObject.
		if (aConfig.isSaveOnlyDefaultStatusFlags()) {
			int defaultflags = 96;
			if(((GMDObject)aMDFObject).hasHiddenChildrenChanged()) {
				defaultflags = ObjectStatusFlagsUtil.setFlags(defaultflags, 67108864);
			}
			// legend artefact flag
			if(((GMDObject)aMDFObject).isLegendArtefact()) {
				defaultflags = ObjectStatusFlagsUtil.setFlags(defaultflags, 4096);
			}
			
			_objectOutputStream.writeInt(defaultflags );
		} else {
			// Otherwise the caller's flags are kept, and if a provider exists the invisible-reuse
			// bit is forced to its answer, set or cleared.
			int objectStatusFlagsToWrite = aObjectStatusFlags;
			ISerializationObjectFlagProvider objectFlagProvider = aConfig
					.getSerializationObjectFlagProvider();
			if (objectFlagProvider != null) {
				boolean invisibleReuseFlag = objectFlagProvider
						.getInvisibleReuseFlag(aMDFObject);
				// invisible reuse flag
				objectStatusFlagsToWrite = ObjectStatusFlagsUtil.setFlag(
						objectStatusFlagsToWrite,
						2097152,
						invisibleReuseFlag);
			}

			// Bit 0x8000000 is always cleared along with the configured ones, and because clearing
			// runs after the provider step, an ignored bit wins over the provider's answer.
			int objectFlagsToIgnore = 0x8000000 | aConfig.getObjectFlagsToIgnore();
			objectStatusFlagsToWrite = ObjectStatusFlagsUtil.clearFlags(
					objectStatusFlagsToWrite, objectFlagsToIgnore);

			_objectOutputStream.writeInt(objectStatusFlagsToWrite);
		}
	}

}
