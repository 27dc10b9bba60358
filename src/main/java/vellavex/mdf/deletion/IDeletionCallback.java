package vellavex.mdf.deletion;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * To be used in the deletion methods of IMDFDeletion.
 */
public interface IDeletionCallback {
	/**
	 * Called when containing deletion methods do the deletion, specify which
	 * objects shall be deleted.
	 * @param objects	Objects to delete.
	 * @return	<code>true</code> if all objects shall be deleted,
	 * 			<code>false</code> if no objects shall be deleted.
	 */
	public boolean isDeleteObjects(Collection<MDFObject> objects);
}
