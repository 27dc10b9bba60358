package ru.jallezo.mdf.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashSet;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;

/**
 * Contains different utility methods to calculate sizes of object data types.
 */
@ReferencedByCodeGenerator(since = "?")
public class MDFSizeCalculationUtil
{
    /**
     * Size if there is an Byte type.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final int BYTE_SIZE = 1;

    /**
     * Size if there is an Boolean type.
     */
    public static final int BOOLEAN_SIZE = BYTE_SIZE;

    /**
     * Size if there is a Short type.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final int SHORT_SIZE = 2;

    /**
     * Size if there is an int type.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final int INT_SIZE = 4;

    /**
     * Size if there is a float type.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final int FLOAT_SIZE = 4;

    /**
     * Size if there is a long type.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final int LONG_SIZE = 8;

    /**
     * Size if there is a double type.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final int DOUBLE_SIZE = 8;

    /**
     * size if there is an empty object without any member variables.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final int OBJECT_BASE_SIZE = 16;

    /**
     * size if there is an empty array without any members.
     */
    public static final int ARRAY_BASE_SIZE = 24;

    /**
     * size of basic object pointers to every sub object inside a tree.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static int OBJECT_POINTER_SIZE;

    /**
     * Size of a {@link Time} object.
     */
    public static final int TIME_SIZE = 32;

    /**
     * Size of a {@link Timestamp} object.
     */
    public static final int TIMESTAMP_SIZE = 40;

    /**
     * Size of a {@link Date} object.
     */
    public static final int DATE_SIZE = 32;

    /**
     * Size of a {@link MDFLocale} object.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final int LOCALE_SIZE = 0;

    /**
     * Size of a {@link MDFCommitUUID} object.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final int COMMIT_UUID_SIZE = 0;

    /**
     * Average size of a {@linkplain String}.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final int AVERAGE_STRING_SIZE = 5;

    /**
     * Average size of a {@linkplain MDFRichText}.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final int AVERAGE_RICHTEXT_SIZE = 10;

    /**
     * Simple size of a {@linkplain Date MDF-Core-Date}.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final int SIZE_SIMPLE_DATE = 72;

    /**
     * Average size of a {@link MDFCollection}.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static final int AVERAGE_MDF_COLLECTION_SIZE = 10;

    /**
     * Default size of {@link BigInteger}.
     */
    public static final int DEFAULT_BIG_INTEGER_SIZE = 80;

    /**
     * Default size of {@link String} if there is something unkown.
     */
    public static final int DEFAULT_STRING_SIZE = 56;

    // Pointer size depends on the data model of the running JVM.
    static
    {
        // The value is "32" on a 32-bit JVM. Any other value, or a missing property, is treated as
        // 64-bit.
        String property = System.getProperty("sun.arch.data.model");
        if ("32".equals(property))
        {
            OBJECT_POINTER_SIZE = 4;
        }
        else
        {
            OBJECT_POINTER_SIZE = 8;
        }
    }

    /**
     * Calculates the paddings 8-byte alignment.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static long addPadding(long size)
    {
        // Rounds up to the next multiple of 8. For example, 13 becomes 16, and 16 stays 16.
        long pad = size % 8;
        if (pad > 0)
        {
            return size + 8 - pad;
        }
        else
        {
            return size;
        }
    }

    /**
     * Calculates the size of {@link MDFUnmanagedMap map} with given size.
     */
    public static long calculateSizeOfMap(int mapSize)
    {
        // Each entry is three pointers plus an int: 8*3+4 = 28 bytes on 64-bit, or 4*3+4 = 16 on
        // 32-bit.
        long mapEntryBaseSize = (OBJECT_POINTER_SIZE * 3) + INT_SIZE;
        // On 64-bit, two entries give 24 + 2*28 = 80 bytes. The product is int arithmetic before
        // it is widened.
        long sizeOfArray = ARRAY_BASE_SIZE + (mapSize * mapEntryBaseSize);
        sizeOfArray = addPadding(sizeOfArray);
        // This adds the map object, the padded table, an extra object header, one boolean and one
        // int.
        long sizeOfHashmap = OBJECT_BASE_SIZE + sizeOfArray + OBJECT_BASE_SIZE + BOOLEAN_SIZE + INT_SIZE;
        sizeOfHashmap = addPadding(sizeOfHashmap);
        return sizeOfHashmap;
    }

    /**
     * Calculates the size of an Array of Object with given size.
     */
    public static long calculateSizeOfObjectArray(int sizeOfArray)
    {
        return addPadding(ARRAY_BASE_SIZE + (sizeOfArray * OBJECT_POINTER_SIZE));
    }

    /**
     * Calculates the size of an Array of Bytes for the given byteArray.
     */
    public static long calculateSizeOfByteArray(byte[] array)
    {
        // The array must not be null. Each byte counts 1, so a 5-byte array gives 24+5 = 29,
        // padded to 32.
        return addPadding(ARRAY_BASE_SIZE + array.length);
    }

    /**
     * Calculates the size of the passed in localizedString-object. If the object is a string.
     */
    @ReferencedByCodeGenerator(since = "9.0.2")
    public static long calculateSizeOfLocalizedString(Object obj)
    {
        // Any value other than a String counts as zero.
        if (obj instanceof String)
        {
            return calculateSizeOfString((String) obj);
        }
        return 0;
    }

    /**
     * Calculates the size of the passed in localizedRichText-object. If the object is a rich text.
     */
    @ReferencedByCodeGenerator(since = "9.0.3")
    public static long calculateSizeOfLocalizedRichText(Object obj)
    {
        // Any value other than an MDFRichText counts as zero. Rich text reports its own size.
        if (obj instanceof MDFRichText)
        {
            return ((MDFRichText) obj).calculateMemorySize();
        }
        return 0;
    }

    /**
     * Calculates the size of {@link String} for the given string. The cost for the String object and its value is calculated here.
     */
    public static long calculateSizeOfString(String string)
    {
        int objectSizeOfString = 32;
        // Each char counts 2 bytes. For "abc", 24+6 = 30, padded to 32, and adding the 32-byte
        // object gives 64.
        long charArraySize = ARRAY_BASE_SIZE + (string.length() * 2);
        charArraySize = addPadding(charArraySize);
        long sizeOfStringObject = objectSizeOfString + charArraySize;
        sizeOfStringObject = addPadding(sizeOfStringObject);
        return sizeOfStringObject;
    }

    /**
     * Calculates the size of {@link Date}. The time can be omitted because it is already included in the long value referred to a {@link Date}. The size of a {@link Time} matches to a {@link Date}, so
     * use this method for time objects too.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static long calculateSizeOfDate()
    {
        // On 64-bit, 24+8 = 32. The 36 bytes pad to 40, so the result is 72.
        long dateObject = ARRAY_BASE_SIZE + OBJECT_POINTER_SIZE;
        dateObject = addPadding(dateObject);
        long cdateObject = 36;
        cdateObject = addPadding(cdateObject);
        return dateObject + cdateObject;
    }

    /**
     * Calculates the {@linkplain BigInteger} size.
     * 
     * @param bigInteger
     *        the BigInteger to calculate the size for.
     * @return always zero.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static long calcualteSizeOfBigInteger(BigInteger bigInteger)
    {
        return 0;

    }

    /**
     * Calculates the {@linkplain BigDecimal} size.
     * 
     * @param bigDecimal
     *        the BigDecimal to calculate the size for.
     * @return always zero.
     */
    @ReferencedByCodeGenerator(since = "?")
    public static long calcualteSizeOfBigDecimal(BigDecimal bigDecimal)
    {
        return 0;
    }

    /**
     * Calculates the size of the {@linkplain MDFObject} recursively.
     * 
     * @param root
     *        the MDFObject to calculate the size for.
     * @param statistic
     *        the statistic of the MDFObject to customize the result.
     * @return the size of the {@linkplain MDFObject}.
     */
    public static long calculateSizeOfSubTree(MDFObject root, MDFSizeCalculationStatistic statistic)
    {
        // The root must be an MDFObjectImpl, or the cast throws ClassCastException. The statistic
        // may be null.
        long result = MDFObjectImpl.class.cast(root).calculateMemoryUsageOfObject(statistic);
        // Only composite children are followed, so the recursion descends the containment tree.
        // Each object is counted once per appearance as a child.
        for (MDFReference next : root.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN_ENUM_SET))
        {
            for (MDFObject nextObject : next)
            {
                result += calculateSizeOfSubTree(nextObject, statistic);
            }
        }
        return result;
    }

    /**
     * Calculates size of subtree of the given MDFObject. The object itself is included into the calculation.
     */
    public static long calculateSizeOfSubTree(MDFObject root)
    {
        // No statistic is collected on this path.
        return calculateSizeOfSubTree(root, null);
    }

    /**
     * Calculates size of a {@link HashSet} with given size. References are aggregated.
     */
    public static long calculateSizeOfHashSet(HashSet< ? > set)
    {
        // This adds one object header on top of the backing map's size.
        return OBJECT_BASE_SIZE + calculateSizeOfMap(set.size());
    }
}
