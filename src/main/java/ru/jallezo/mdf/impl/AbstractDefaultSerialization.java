package ru.jallezo.mdf.impl;

/**
 * Each group below is a bit mask held in one byte. The values are powers of two, so flags combine
 * by addition. For example, STRING_SET plus STRING_AS_OBJECT gives 3. Readers test each bit with
 * (flags & flag) == flag.
 */
public abstract class AbstractDefaultSerialization
{
	//
	//Object CommitUUID
	//  | 	| 		| 			| 			| 			| 			| 			|
	//0x01	0x02	0x04		0x08		0x10		0x20		0x40		0x80
	protected final static byte UUID_CONTEXT_CACHED  = 1;
	protected final static byte UUID_OBJECT_CACHED   = 2;
	protected final static byte UUID_BRANCH_SET      = 4;
	protected final static byte UUID_BRANCH_CACHED   = 8;
	protected final static byte UUID_REVISION_SET    = 16;
	protected final static byte UUID_LRS_SET         = 32;
	protected final static byte UUID_IS_ROOT         = 64;
	
	//
	// String with cached handling and wrapper as object (else write direct)
    //  | 	| 		
	//0x01	0x02		
	protected final static byte STRING_SET 		= 1;
	protected final static byte STRING_AS_OBJECT = 2;
	protected final static byte STRING_CACHED = 4;
	
	//
	//RichText
	//  |	| 			| 			| 			| 			| 
	//0x01	0x02		0x04		0x08		0x10
	protected final static byte RICHTEXT_SET        				= 1;
	protected final static byte RICHTEXT_HAS_CHECKSUM		   		= 2;
	protected final static byte RICHTEXT_HAS_FILE_ID				= 4;
	protected final static byte RICHTEXT_PLAINTEXT_COMPRESSED		= 8;
	protected final static byte RICHTEXT_PLAINTEXT_AS_BYTES			= 16;
	
	
	protected static final int VERSION = 1;
	
}
