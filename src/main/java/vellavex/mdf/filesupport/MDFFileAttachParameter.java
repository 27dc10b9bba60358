package vellavex.mdf.filesupport;

import java.io.File;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * What a file manager needs to (re)attach a local file to a file object: the file object, the
 * local file, optionally a new parent and a new name, and whether a file of the same name at the
 * target is deleted (the default) or kept.
 */
public class MDFFileAttachParameter
{
	private final MDFFile _mdfFile;

	private final File _file;

	/**
	 * Null unless withNewParent is called. Null keeps the current parent.
	 */
	private MDFObject _newParent;

	private String _newName;

	/**
	 * False by default, so a file of the same name at the target is deleted unless
	 * keepExistingFile is called.
	 */
	private boolean _keepExistingFile;

	/**
	 * Only create builds an instance. The with-methods change this same instance and return it, so
	 * calls can be chained.
	 */
	private MDFFileAttachParameter(final MDFFile mdfFile, final File file)
	{
		_mdfFile = mdfFile;
		_file = file;
	}

	public static MDFFileAttachParameter create(final MDFFile mdfFile, final File file)
	{
		return new MDFFileAttachParameter(mdfFile, file);
	}

	public MDFFileAttachParameter withNewParent(final MDFObject newParent)
	{
		_newParent = newParent;
		return this;
	}

	public MDFFileAttachParameter withNewName(final String newName)
	{
		_newName = newName;
		return this;
	}

	/**
	 * Keeps a file of the same name at the target instead of deleting it.
	 */
	public MDFFileAttachParameter keepExistingFile()
	{
		_keepExistingFile = true;
		return this;
	}

	public MDFFile getMdfFile()
	{
		return _mdfFile;
	}

	public File getFile()
	{
		return _file;
	}

	/**
	 * @return the new parent, or <code>null</code> to keep the parent
	 */
	public MDFObject getNewParent()
	{
		return _newParent;
	}

	/**
	 * @return the new file name, or <code>null</code> to keep the name
	 */
	public String getNewName()
	{
		return _newName;
	}

	public boolean isKeepExistingFile()
	{
		return _keepExistingFile;
	}
}
