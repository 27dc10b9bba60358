package ru.jallezo.mdf.ext;

import java.util.Date;

/**
 * Specialization of {@link MDFFile} which introduces some technical
 * attributes.
 * 
 */
public interface MDFFile2 extends MDFFile
{
	/**
	 * Names of the technical file attributes read and written by the accessors below.
	 */
	static String FILE_ID                   = "fileID";
	static String ORIG_FILE_NAME            = "origFileName";
	static String FILE_SIZE                 = "fileSize";
	static String CHECK_SUM                 = "checkSum";
	static String FILE_CREATION_TIME        = "fileCreationTime";
	static String FILE_LAST_MODIFICATION_TIME = "fileLastModificationTime";
	static String INFERRED_IDENTITY         = "inferredIdentity";

	/**
	 * get file reference attribute (internal technical attribute)
	 * 
	 * @return the value.
	 */
	String getFileID();

	/**
	 * set file reference attribut (internal technical attribute)
	 * 
	 * @param value
	 *            the value of the file reference.
	 */
	void setFileID(String value);

	/**
	 * get original file name attribute (internal technical attribute)
	 * 
	 * @return the original file name.
	 */
	String getOrigFileName();

	/**
	 * Sets the original filename of the file.
	 * 
	 * @param value
	 */
	void setOrigFileName(String value);

	/**
	 * Returns the file size of the file, the artefact is referencing.
	 * 
	 * @return the file size in bytes.
	 */
	long getFileSize();

    /**
     * Returns the file size of the file, the artefact is referencing.
     * 
     * @return the file size in bytes.
     */
    Long getFileSizeObject();

    /**
     * Sets the file size.
	 */
	void setFileSize(long value);

    /**
     * Sets the file size.
	 */
    public void setFileSize(Long value);

    /**
	 * Returns the checksum of the file, specified by the artefact.
	 * 
	 * @return checksum
	 */
	String getCheckSum();

    /**
	 * Sets the checksum of the file, specified by the artefact.
	 * 
	 * @param value
	 *            checksum
	 */
	void setCheckSum(String value);

	/**
	 * Returns the creation time of the file, specified by the artefact.
	 * 
	 * @return the creation time of the file
	 */
	Date getFileCreationTime();

    /**
	 * Sets the creation time of the file, specified by the artefact.
	 * 
	 * @param value
	 *            creation time of the file
	 */
	void setFileCreationTime(Date value);

    /**
	 * Returns the last modification time of the file, specified by the
	 * artefact.
	 * 
	 * @return last modification time
	 */
	Date getFileLastModificationTime();

    /**
	 * Sets the last modification time of the file, specified by the artefact.
	 * 
	 * @param value
	 *            last modification time
	 */
	void setFileLastModificationTime(Date value);

	/**
	 * Returns the inferred identity of the file.
	 * 
	 * @return the inferred identity
	 */
	String getInferredIdentity();

    /**
	 * Sets the inferred identity of the file.
	 * 
	 * @param value
	 */
	void setInferredIdentity(String value);

}
