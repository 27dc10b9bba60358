package vellavex.mdf.filesupport;

/**
 * The resource of an attached file.
 */
public interface IFileResource extends IMDFResource
{
	/**
	 * @return the name of the file
	 */
	String getFileName();
}
