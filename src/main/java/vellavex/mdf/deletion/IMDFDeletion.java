package vellavex.mdf.deletion;

import java.util.Collection;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;

public interface IMDFDeletion {

	/**
	 * Collect objects for deletion.
	 * <p>
	 * This method collects the object (and composed objects) and the objects that have to be deleted due to
	 * the deletion of the given one.
	 * The methods looks for this elements as well and invokes the involved plugins ({@link IDeletionPropagator}).
	 * @param object the object to collect the deletion propagation for
	 * @param monitor the monitor
	 * @return all objects to be deleted (also because of deletion of the given one)
	 */
	public Set<MDFObject> gatherObjectsToDelete(final MDFObject object, final IProgressMonitor monitor);

	/**
	 * Collection a colection objects for deletion
	 * <p>
	 * This method also propagates the deletion for elements that propagators return as further deletion candidates.
	 * 
	 * @param collection objects to check for further objects to propagate deletion to
	 * @param monitor the monitor
	 * @return	the objects to delete (including the given objects and further propagations)
	 */
	public Set<RefObject> gatherObjectsToDelete(final Collection<? extends RefObject> collection, IProgressMonitor monitor);

	/**
	 * @param config a list of objects switch shall be deleted
	 * @param monitor the progress monitor
	 * @return the deletable and the authority protected objects
	 */
	public DeletionPropagationCollectionResult getDeletePropagationResult(
			Collection<? extends RefObject> config, IProgressMonitor monitor);

}
