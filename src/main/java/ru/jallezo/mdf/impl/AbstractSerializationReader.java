/*
 * Decodes model attribute values from an ObjectInputStream in the order and format the matching
 * writer produced. Nullable values are framed by a leading boolean or a flag byte, and the bit
 * constants from AbstractDefaultSerialization select which optional parts follow.
 * ClassNotFoundException from object reads is rewrapped as IOException, so callers handle one
 * checked exception. The relation and lazy-feature helpers pass decoded values on to the owning
 * object's repository. All methods share one stream cursor, so they must be called in the order
 * the values were written.
 */
package ru.jallezo.mdf.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jmi.reflect.RefEnum;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.SimpleDate;

import vi.mdf.nodsl.modeling.datatypes.CommitUUID;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalizedString;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReference;
import vi.mdf.nodsl.modeling.datatypes.ModelArtefactReferenceID;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedRichText;

public abstract class AbstractSerializationReader
	extends AbstractDefaultSerialization
	implements IMDFModelSerializationReader
{
	/**
	 * The stream is only stored here; every read method advances this one shared cursor.
	 */
	public AbstractSerializationReader(ObjectInputStream objectInputStream)
	{
		_objectInputStream = objectInputStream;
	}

	/**
	 * Format: one flag byte, then nothing when STRING_SET is clear, a serialized object when
	 * STRING_AS_OBJECT is also set, or a modified-UTF string otherwise. Example: flags 0 gives
	 * null, 1 reads with readUTF, 3 reads with readObject.
	 */
	@Override
	public String readStringAttribute()
		throws IOException
	{
		byte stringFlags = readByteAttribute();
		if (isFlagSet(stringFlags,STRING_SET))
		{
			boolean isString = isFlagSet(stringFlags,STRING_AS_OBJECT); 
			
			if ( isString )
			{
				try
				{
					// A stored object that is not a String fails this cast with
					// ClassCastException; a stored null comes back as null.
					final String result = (String) _objectInputStream.readObject();
					
	                if (result==null)
	                {
	                    return null;
	                }
	
	                // Interning lets equal values read many times share one String instance.
	                return result.intern();
				}
				catch (ClassNotFoundException e)
				{
					throw new IOException(e);
				}
			}
			else
			{
				return _objectInputStream.readUTF().intern();
			}
		}
		return null;
	}
	

    /**
     * A null value is skipped, so nothing is registered in the owner's repository for an absent
     * attribute.
     */
    public final void registerLinkedWithTarget (final String classname,
                                                  final String attributeName,
                                                  final MDFObjectImpl owner,
                                                  final String attributeValue)
    {
        if (attributeValue != null)
        {
            owner.repository.registerLinkedValue(classname,
                                                 attributeName,
                                                 attributeValue,
                                                 owner);
        }
    }

    /**
     * Unlike readStringAttribute, the raw flag byte is tested only for zero: any non-zero byte
     * means a value follows. For example, 4 reads a UTF string and 2 reads an object that is
     * returned uncast.
     */
    public Object readLocalizedStringAttribute()
    	throws IOException
    {
    	final byte flags = _objectInputStream.readByte();
    	if ( flags == (byte)0 )
    		return null;
    	
    	
    	try
    	{
    		return(isFlagSet(flags,STRING_AS_OBJECT)?
    				_objectInputStream.readObject():
    				_objectInputStream.readUTF().intern());
    	}
    	catch(ClassNotFoundException e)
    	{
    		throw new IOException(e);
    	}
    }
    
    public byte readByteAttribute()
        throws IOException
    {
        return _objectInputStream.readByte();
    }

    public int readIntAttribute()
        throws IOException
    {
        return _objectInputStream.readInt();
    }

    public long readLongAttribute()
        throws IOException
    {
        return _objectInputStream.readLong();
    }

    public short readShortAttribute()
        throws IOException
    {
        return _objectInputStream.readShort();
    }

    public float readFloatAttribute()
    	throws IOException
	{
		return _objectInputStream.readFloat();
	}

	public double readDoubleAttribute()
		throws IOException
	{
		return _objectInputStream.readDouble();
	}

    /**
     * A false presence marker returns null; otherwise decoding is left to the class, which must be
     * an MDFClassImpl or the cast throws ClassCastException.
     */
    @Override
    public <T extends MDFObject> RefEnum readEnumAttribute(MDFClass<T> mdfClass)
        throws IOException
    {
        if(_objectInputStream.readBoolean())
        {
	        try
	        {
	        	return (RefEnum) ((MDFClassImpl) mdfClass).readObject(_objectInputStream);
	        }
	        catch (ClassNotFoundException e)
	        {
	            throw new IOException(e);
	        }
        }
        return null;
    }


    /**
     * Exactly five raw bytes are consumed with no null marker, so this field always takes five
     * bytes in the stream.
     */
    public byte[] readMDFDateAttribute()
        throws IOException
    {
        byte[] data = new byte[5];

        data[0]=_objectInputStream.readByte();
        data[1]=_objectInputStream.readByte();
        data[2]=_objectInputStream.readByte();
        data[3]=_objectInputStream.readByte();
        data[4]=_objectInputStream.readByte();

        return data;
    }

    /**
     * Framed as a presence boolean followed by a long, the same as readLazyDateAttribute.
     */
    public SimpleDate readSimpleDateAttribute()
        throws IOException
    {
        if(_objectInputStream.readBoolean())
            return new SimpleDate(_objectInputStream.readLong());

        return null;

    }

    public Date readLazyDateAttribute()
        throws IOException
    {
    	if ( _objectInputStream.readBoolean() )
            return new Date(_objectInputStream.readLong());
        
        return null;
    }

    /**
     * Fields must be read in this order: flag byte, UUID, optional checksum, optional file id,
     * uncompressed length (always present), optional length-prefixed plain-text bytes, then the
     * direct-formats boolean.
     */
    public MDFRichText readRichTextAttribute(MDFOutermostPackage outermostPackage)
        throws IOException
    {
    	byte richTextFlags = _objectInputStream.readByte();
    	
    	if ( isFlagSet(richTextFlags,RICHTEXT_SET) )
    	{
            MDFRichTextImpl result = new MDFRichTextImpl();

            result._uuid = _objectInputStream.readUTF().intern();
            if ( isFlagSet(richTextFlags,RICHTEXT_HAS_CHECKSUM) )
            	result._checkSum = _objectInputStream.readUTF().intern();
            
            if ( isFlagSet(richTextFlags,RICHTEXT_HAS_FILE_ID) )
            	result._fileId = _objectInputStream.readUTF().intern();
            
            // The compressed state comes only from the flag bit; no stream data is read for it.
            result._plainTextCompressed = isFlagSet(richTextFlags,RICHTEXT_PLAINTEXT_COMPRESSED); 
            
            result._plainTextUncompressedLength = _objectInputStream.readInt();

            if ( isFlagSet(richTextFlags,RICHTEXT_PLAINTEXT_AS_BYTES) )
            {
            	// readFully blocks until all lengthCompressed bytes arrive or throws EOFException;
            	// a negative length throws NegativeArraySizeException.
            	final int lengthCompressed = _objectInputStream.readInt();
                byte[] plainText = new byte[lengthCompressed];
                _objectInputStream.readFully(plainText, 0, lengthCompressed);
                result._plainTextBytes = plainText;
            }

            result.setHasDirectFormats(_objectInputStream.readBoolean());

            result.setOutermostPackage(outermostPackage);
            
            return result;
    	}
    	return null;
    }

    /**
     * A false first boolean means a single rich text follows and is returned as it is. Otherwise a
     * Locale array follows, then one rich text per locale in array order.
     */
    public Object readLocalizedRichTextAttribute(MDFOutermostPackage outermostPackage)
        throws IOException
    {
        boolean isLocalized = _objectInputStream.readBoolean();
        if(!isLocalized)
            return readRichTextAttribute(outermostPackage);

        Map<Locale, MDFRichText> values = new HashMap<Locale, MDFRichText>();

        try
        {
            // A locale listed twice keeps the later value, and an entry whose flags lack
            // RICHTEXT_SET maps to null.
            for ( Locale locale : (Locale[]) _objectInputStream.readObject() )
                values.put(locale, readRichTextAttribute(outermostPackage));
        }
        catch(ClassNotFoundException e)
        {
            throw new IOException(e);
        }


        return MDFLocalizedRichText.create(values);
    }

    /**
     * BigInteger, BigDecimal and Locale values share this framing: a presence boolean, then a
     * serialized object. A different stored type fails the cast with ClassCastException.
     */
    public BigInteger readBigIntegerAttribute()
        throws IOException
    {
        if(_objectInputStream.readBoolean())
        {
	        try
	        {
	            return (BigInteger) _objectInputStream.readObject();
	        }
	        catch (ClassNotFoundException e)
	        {
	            throw new IOException(e);
	        }
        }
        return null;
    }

    public BigDecimal readBigDecimalAttribute()
        throws IOException
    {
       if(_objectInputStream.readBoolean())
       {
	       try
	       {
	           return (BigDecimal) _objectInputStream.readObject();
	       }
	       catch (ClassNotFoundException e)
	       {
	           throw new IOException(e);
	       }
       }
       return null;
    }

    public Locale readLocaleAttribute()
        throws IOException
    {
        if(_objectInputStream.readBoolean())
        {
	        try
	        {
	            return (Locale) _objectInputStream.readObject();
	        }
	        catch (ClassNotFoundException e)
	        {
	            throw new IOException(e);
	        }
        }
        return null;
    }

    /**
     * The object is returned uncast, so any serializable type may come back.
     */
    public Object readBoxedValueAttribute()
        throws IOException
    {
        if(_objectInputStream.readBoolean())
        {
	        try
	        {
	            return _objectInputStream.readObject();
	        }
	        catch (ClassNotFoundException e)
	        {
	            throw new IOException(e);
	        }
        }
        return null;

    }
    
    /**
     * The UUID text is read with readStringAttribute, so its own flag byte follows the boolean
     * marker.
     */
    public CommitUUID readCommitUUIDAttribute() throws IOException
    {
		final boolean isCommitUUID = _objectInputStream.readBoolean();
		
		if ( isCommitUUID)
		{
			final String uuidString = readStringAttribute();	
            return new CommitUUID(uuidString);
		}
		return null;
    }

    /**
     * For any other identifier nothing is consumed from the stream and null is returned.
     */
    protected String readProxyUUID(short identifier)
        throws IOException
    {
        String uuid = null;

        // identifier 4: the proxy is stored as its UUID string
        if (identifier == 4)
        {
            uuid = _objectInputStream.readUTF();
        }

        return uuid;
    }

    /**
     * True only when every bit of flag is set in currentFlags; for the single-bit constants used
     * here this tests one bit. For example, flags 3 with flag 2 gives true and flags 1 with flag 2
     * gives false.
     */
    private static boolean isFlagSet(byte currentFlags, byte flag)
    {
    	if ((currentFlags & flag) == flag)
    		return true;
    	return false;
    }
    
    /**
     * Accepts a String or an IMDFLocalizedString; any other type raises an IOException naming its
     * class.
     */
    protected static void ensureLocalizedStringType(Object object) throws IOException
    {
        if (!isLocalizedStringType(object))
            throw new IOException("Wrong type: " + object.getClass());
    }

    private static boolean isLocalizedStringType(Object object)
    {
        return object instanceof String || object instanceof IMDFLocalizedString;
    }


    /**
     * Protected so subclasses read from the same stream position as these helpers.
     */
    protected ObjectInputStream _objectInputStream;
    
    /**
     * A boolean marker comes before a full string attribute with its own flag byte; the
     * owner-registering overload and readModelArtefactReferenceAttribute use the same framing.
     */
    public final ModelArtefactReferenceID readModelArtefactReferenceIDAttribute()
    	throws IOException
    {
    	final boolean isNotNull = _objectInputStream.readBoolean();
    	if ( isNotNull )
    	{
    		final String string = readStringAttribute();
    		return new ModelArtefactReferenceID(string);
    	}
    	return null;
    }

    /**
     * Besides decoding, this registers the new id with owner in the owner's repository; a false
     * marker returns before anything is registered.
     */
    public final ModelArtefactReferenceID readModelArtefactReferenceIDAttribute(final MDFObjectImpl owner)
        throws IOException
    {
        final boolean isNotNull = _objectInputStream.readBoolean();
        if (!isNotNull)
        {
            return null;
        }

        final String string = readStringAttribute();
        final ModelArtefactReferenceID id = new ModelArtefactReferenceID(string);
        owner.repository.registerArtefactForModelReferenceID(id, owner);
        return id;
    }

    public ModelArtefactReference readModelArtefactReferenceAttribute()
            throws IOException {
    	final boolean isNotNull = _objectInputStream.readBoolean();
    	if ( isNotNull )
    	{
    		final String string = readStringAttribute();
    		return ModelArtefactReference.getModelArtefactReference(string);
    	}
    	return null;
        
    }

    /**
     * A null relation leaves source untouched; otherwise the relation is stored on source under
     * collectionID.
     */
    public void readLazyMultiRelation(final MDFObjectImpl source, final MDFRelationInfo relationInfo,
    		                             final int collectionID, final int oppositeCollectionID)
    	throws IOException
	{
    	final MDFRestrictedFeatureListWrapper relation = readMultiRelation(source, relationInfo, collectionID, oppositeCollectionID);
    	if ( relation != null )
    		source.mdfSetValueByID(collectionID, relation);
	}
    
    public final MDFRestrictedFeatureListWrapper readMultiRelation (final MDFObjectImpl source, final MDFRelationInfo relationInfo,
    		                                                            final int collectionID, final int oppositeCollectionID) throws IOException
	{
		// Delegates to readMultiRelation(source, relationInfo) and casts its result to
		// MDFRestrictedFeatureListWrapper.
		return(MDFRestrictedFeatureListWrapper)readMultiRelation(source, relationInfo);
	}

    /**
     * Both setLazyFeature overloads forward straight to the owner's repository; this one carries
     * an attribute's decoded value together with its initial value.
     */
    public final void setLazyFeature(final MDFObjectImpl owner,
                                        final MDFAttributeInfo attributeInfo,
                                        final Object value,
                                        final Object initialValue)
    {
        owner.repository.setLazyFeature(attributeInfo, owner, value, initialValue);
    }

	// ----------------------------------------------------------------------
	// Lazy Features
	// ----------------------------------------------------------------------

	public final void setLazyFeature(final MDFObjectImpl source, final MDFRelationInfo relationInfo, final Object target)
	{
		source.repository.setLazyFeature(relationInfo, source, target);
	}

	public final void readLazySingleRelation(final MDFObjectImpl source, final MDFRelationInfo relationInfo)
	  throws IOException
	{
		// Only a non-null target is passed on, so an absent relation leaves the repository
		// untouched.
		final Object target = readSingleRelation(source, relationInfo);
		if(target != null)
		{
			source.repository.setLazyFeature(relationInfo, source, target);
		}
	}
}
