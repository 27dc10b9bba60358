/*
 * Reports the deletion of a root artifact, carrying two fixed flags set at construction, to the
 * visitor's root-deletion handler.
 */
package vellavex.core.mm.container;

/** A root artifact (with its container) was deleted. */
public class MDFRootDeleteChange<T> extends AbstractMDFModelChange<T> {

	public final boolean _reuse;
	public final boolean _differentSharedFile;

	public MDFRootDeleteChange(boolean reuse, boolean differentSharedFile) {
		_reuse = reuse;
		_differentSharedFile = differentSharedFile;
	}

	@Override
	public void accept(T callID, IModelChangeVisitor<T> visitor) {
		// Visitors that do not override handleRootDelete ignore this change.
		visitor.handleRootDelete(callID, this);
	}
}
