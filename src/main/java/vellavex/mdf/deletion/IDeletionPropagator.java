package vellavex.mdf.deletion;

import java.util.Collection;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Service that adds objects to a deletion, e.g. objects of another metamodel that make no sense
 * without the deleted ones.
 */
public interface IDeletionPropagator
{
	/**
	 * @param current the object that is visited during the deletion
	 * @param deletionRoot the object whose deletion was asked for
	 * @return the further objects to delete with it; never <code>null</code>
	 */
	Set<MDFObject> propagateDeletion(MDFObject current, MDFObject deletionRoot, IProgressMonitor monitor);

	/**
	 * @return further objects to delete with the given ones; never <code>null</code>
	 */
	Collection<? extends RefObject> getAdditionalElementsToDelete(Collection<? extends RefObject> objectsToDelete);
}
