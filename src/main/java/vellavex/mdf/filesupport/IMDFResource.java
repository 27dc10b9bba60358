package vellavex.mdf.filesupport;

import vellavex.utilities.status.IResultStatus;

import java.io.File;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * The stored content of an attached file (or rich text) as the file manager keeps it: its id and
 * checksum in the store and its local copy.
 */
public interface IMDFResource
{
	/**
	 * @return the model object the resource belongs to
	 */
	MDFFile getMDFFile();

	/**
	 * @return the id of the content in the store
	 */
	String getFileId();

	/**
	 * The checksum the store holds for the content. Exports compare it with the checksum of the
	 * local file to decide whether the local copy must be fetched again, and a null or empty value
	 * makes storing compute it from the local file.
	 */
	String getCheckSum();

	/**
	 * @return the size of the content in bytes
	 */
	long getSize();

	/**
	 * @return the location of the local copy (a path)
	 */
	String getLocation();

	/**
	 * @return the local copy, whether it exists or not
	 */
	File getFile();

	/**
	 * True when the local copy is present on disk. getLocalCopy is the call that fetches it when
	 * it is not.
	 */
	boolean hasLocalCopy();

	/**
	 * Makes sure there is a local copy, fetching the content if needed.
	 * 
	 * @return the local copy, or a status telling why there is none
	 */
	IResultStatus<File> getLocalCopy();
}
