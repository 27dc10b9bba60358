package ru.jallezo.mdf.ext;

import vellavex.mdf.filesupport.IMDFResource;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Interface of MDFFile artefacts. MDFFile artefacts are responsible
 * for physical file storage.
 * 
 * MDFFile artefacs can manage different file extensions.
 */
public interface MDFFile extends MDFObject
{
	/**
	 *  Returns the artefacts attached file.
	 * @see getFileAndUpdateAttributes
	 * 
	 * @return physically attached file
	 */
	IMDFResource getFile();
	
	/**
	 *  Returns the artefacts attached file also updating the
     *  attributes of the artefact.
	 * 
	 * @return physically attached file
	 */
	IMDFResource getFileAndUpdateAttributes();

    /**
     * Returns the {@link MDFFileExtension}s describing possible file extensions
     * for the current artefact.
     * 
     * @return
     */
	List<MDFFileExtension> mdfGetFileExtensions();

	/**
	 *	set file reference attribut (internal technical attribute)
	 *
	 *	@param aValue the value of the file reference.
	 */
	void mdfSetFileID(String aValue, Object context);

	/**
	 *	get file reference attribute (internal technical attribute)
	 *
	 *	@return the value.
	 */
	String mdfGetFileID();

	/**
	 *	set original file name attribute (internal technical attribute)
	 *
	 *	@param aValue the original name of the file.
	 */
	void mdfSetOrigFileName(String aValue, Object context);

	/**
	 *	get original file name attribute (internal technical attribute)
	 *
	 *	@return the original file name.
	 */
	String mdfGetOrigFileName();

    /**
     * Sets the file size.
     */
	void mdfSetFileSize(long aValue, Object context);

    /**
     * Returns the file size of the file, the artefact is referencing.
     * 
     * @return the file size in bytes.
     */
    long mdfGetFileSize();

    /**
     * Sets the creation time of the file, specified by the artefact.
     */
	void mdfSetFileCreationTime(Date aValue, Object context);

    /**
     * Returns the creation time of the file, specified by the artefact.
     * 
     * @return
     */
	Date mdfGetFileCreationTime();

    /**
     * Sets the last modification time of the file, specified by the artefact.
     */
	void mdfSetFileLastModificationTime(Date aValue, Object context);

    /**
     * Returns the last modification time of the file, specified by the artefact.
     */
	Date mdfGetFileLastModificationTime();
	
    /**
     * Sets the checksum of the file, specified by the artefact.
     */
	void mdfSetCheckSum(String aValue, Object context);
	
    /**
     * Returns the checksum of the file, specified by the artefact.
     */
    String mdfGetCheckSum();

    /**
     * Plain accessors of the technical file attributes (see {@link MDFFile2} for their names).
     */
    String getFileID();

    void setFileID(String value);

    String getOrigFileName();

    long getFileSize();

    void setFileSize(long value);

    String getCheckSum();

    void setCheckSum(String value);

    Date getFileCreationTime();

    void setFileCreationTime(Date value);

    Date getFileLastModificationTime();

    void setFileLastModificationTime(Date value);

    String getInferredIdentity();

    void setInferredIdentity(String value);

    /**
     * Reattach/restore a deleted file.
     *
     * @param file - file to reattach/restore
     * @return status indicating success or failure
     */
    IStatus mdfReattachFile(File file);

	/**
	 * @return true, if transfer to central repository is in progress
	 */
	boolean isInTransfer();
	
	/**
	 * Sets, that the transfer to central repository is in progress.
	 */
	boolean setInTransfer();
	
	/**
	 * Resets, that the transfer to central repository is in progress.
	 */
	boolean resetInTransfer();
	

	/**
	 * @return true, when there is a newer version of this file in the central storage
	 */
	boolean hasNewerVersion();
	
	/**
	 * Sets, that there is an update waiting in the central storage
	 */
	boolean setHasNewVersion();
	
	/**
	 * Resets, that there is an update waiting in the central storage
	 */
	boolean resetHasNewerVersion();

	/**
	 * Moves the existing local MDF binaries associated with this artifact according to
	 * the mapping in map.
	 * 
	 * @param map maps: old uuid -> new uuid
	 * 
	 * @return true if binaries moved, false otherwise
	 */
	boolean moveFileOnUUIDChange(Map<String, String> map);
	
    /**
     * This represents a file extension together with its mime type.
     */
    public static final class MDFFileExtension
    {
    	
    	/**
    	 * Creates a new instance of the <code>MDFFileExtension</code> class.
    	 * 
    	 * @param extension file extension
		 * @param mimeType the mime type
    	 */
    	public MDFFileExtension(String extension, String mimeType)
    	{
    		// Both values are stored as given; null is allowed.
    		this.extension = extension;
    		this.mimeType  = mimeType;
    	}
    	
        private String extension;
        private String mimeType;
        
        /**
         * @return file extension
         */
        public String getExtension()
        {
            return extension;
        }
        
        /**
         * @return the mime type
    	 */
        public String getMimeType()
        {
            return mimeType;
        }
    }


}
