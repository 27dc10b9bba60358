package vellavex.mdf.filesupport;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * Chooses the attached files below an object that are taken along (moved or copied) with it.
 */
public interface IRelatedFileFilter
{
	/**
	 * True takes the file along with its object. False leaves it where it is.
	 */
	boolean accept(MDFFile file);
}
