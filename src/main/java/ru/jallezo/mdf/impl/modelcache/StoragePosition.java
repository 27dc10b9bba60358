package ru.jallezo.mdf.impl.modelcache;

import java.io.Serializable;

/**
 * Represents a storage position and its length.
 * 
 * The position and length is encoded into a single long value with a very compact layout. As result,
 * the position is limited to 36 bits, so it can be as large as 64GB.
 * The length is limited to 28 Bits.
 * 
 */
public class StoragePosition implements Serializable
{
    private static final long serialVersionUID = 7794640214264562825L;
    
    /**
     * These fields are public; setting them directly skips the range check that toLong applies.
     */
    public long _position;
    public int _length;
    

    public StoragePosition(long position, int length)
    {
        super();
        this._position = position;
        this._length = length;
    }
    
    public StoragePosition()
    {
    }

    public void set(long position, int length)
    {
        this._position = position;
        this._length = length;
    }

    public static int size()
    {
        //The class itself contains only primatives. As a result the object size is the size of its fields.
        return 12;
    }

    /**
     * Converts this StoragePosition into a long value. 
     * @return The long value that is encoded from this StoragePosition.
     */
    public long toLong()
    {
        return toLong(_position, _length);
    }
    
    public long endPosition()
    {
        return _position + _length;
    }
    
    /**
     * A zero length counts as unset, whatever the position.
     */
    public boolean isSet()
    {
        if(_length > 0)
            return true;
        else
            return false;
    }

    /**
     * Position must be below 2^36 (2l<<35) and length below 2^28 (2l<<27). Example: position 5 and
     * length 100 give 5 * 2^28 + 100 = 1342177380.
     */
    public static long toLong(long position, int length)
    {
        //The reason for this restriction is simply that a larger value would not fit into the available bits.
        if(position >= (2l<<35) || length >=(2l<<27))
            throw new IllegalArgumentException("argument out of range");
        
        //The lower 28 bits hold the length
        return (position << (32 - 4)) | (length & 0xfffffffL);
    }
    
    public static StoragePosition fromLong(long value)
    {
        // The unsigned shift keeps a position that uses all 36 bits from coming back negative.
        final long position = value >>> 28;
        final int length = (int)(value & 0xfffffffL);
        return new StoragePosition(position, length);
    }

    /**
     * Extracts the value for the position parameter from the provided long value.
     * @param value The value to extract the position from.
     * @return The position parameter encoded in the passed long value.
     */
    public static long positionFromLong(long value)
    {
        return value >>> 28;
    }
    
    /**
     * Extracts the value for the length parameter from the provided long value.
     * @param value The value to extract the length from.
     * @return The length parameter encoded in the passed long value.
     */
    public static int lengthFromLong(long value)
    {
        return (int)(value & 0xfffffffL);
    }
    
    /**
     * Checks if the given range is contained by this StoragePosition.
     * @param postition The start of the range to check.
     * @param length The length of the range to check.
     * @return True if the range is contained by this object, false otherwise.
     */
    public boolean contains(long postition, int length)
    {
        // A zero-length range at the end counts as contained: position 10 with length 5 contains
        // (15, 0).
        if(postition >= _position && postition + length <= _position + _length)
            return true;
        else
            return false;
    }
    
    /**
     * Checks if another StoragePotision is contained by this StoragePosition.
     * @param storagePosition The StoragePosition to check.
     * @return True if the other object is contained by this object, false otherwise.
     */
    public boolean contains(StoragePosition storagePosition)
    {
        return contains(storagePosition._position, storagePosition._length);
        
    }
    
    public StoragePosition copy()
    {
        return new StoragePosition(_position, _length);
    }

    /** translates this position by a certain amount of bytes.
     * @param translateBytes The amount this position gets translated by.*/
    public void translate(long translateBytes)
    {
        // There is no range check here; toLong throws if the position is moved to 2^36 or beyond.
        _position += translateBytes;
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + _length;
        // Both halves of the position go into the hash, consistent with equals comparing both
        // fields.
        result = prime * result + (int)(_position ^ (_position >>> 32));
        return result;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        StoragePosition other = (StoragePosition)obj;
        if(_length != other._length)
            return false;
        if(_position != other._position)
            return false;
        return true;
    }
    
    @Override
    public String toString()
    {
        return new StringBuilder().append(_length).append("B @ ").append(_position).toString();
    }
}
