package vellavex.mdf.filesupport;

/**
 * What is stored with the content of a resource that is put into the store.
 */
public class FileStoreData
{
	/**
	 * Set once at construction; the constructor does not check it, so it may be null.
	 */
	private final String _checkSum;

	public FileStoreData(final String checkSum)
	{
		_checkSum = checkSum;
	}

	public String getCheckSum()
	{
		return _checkSum;
	}
}
